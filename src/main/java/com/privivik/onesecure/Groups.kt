/*
 * Keeps up to MAX_GROUPS named channel groups as one JSON array string under the key "list" in the
 * "groups" preferences file. There is no in-memory cache: every public call reloads the whole list
 * through all, and every change writes the whole list back through save. When the key is missing,
 * migrate builds groups from the older view slots and saves them, which writes the key so seeding
 * happens only once.
 */
package com.privivik.onesecure

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named camera groups, stored as JSON in shared preferences. On first load
 * they are seeded from the old view1..view4 slots in the "cms" preferences.
 */
object Groups {
    const val MAX_GROUPS = 10
    const val MAX_CHANNELS = 10
    class Channel(val conn: String, val id: Int, val name: String, val kind: String, val token: String)
    class Group(val id: Long, val name: String, val channels: List<Channel>)

    private const val FILE = "groups"
    /**
     * Channels are packed into an array, then wrapped with id and name. These field names must
     * match the ones fromJson and migrate read.
     */
    private fun toJson(g: Group) = JSONArray().apply {
        g.channels.forEach { put(JSONObject().put("conn", it.conn).put("id", it.id).put("name", it.name).put("kind", it.kind).put("token", it.token)) }
    }.let { JSONObject().put("id", g.id).put("name", g.name).put("channels", it) }

    /**
     * Parsing is lenient. A missing channels array gives no channels, non-object entries are
     * dropped, a missing id reads as 0 and a missing name as empty.
     */
    private fun fromJson(o: JSONObject): Group {
        val a = o.optJSONArray("channels") ?: JSONArray()
        return Group(o.optLong("id"), o.optString("name"), (0 until a.length()).mapNotNull { i ->
            val c = a.optJSONObject(i) ?: return@mapNotNull null
            Channel(c.optString("conn"), c.optInt("id"), c.optString("name"), c.optString("kind", "nvr"), c.optString("token"))
        })
    }

    fun all(c: Context): List<Group> {
        val raw = c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("list", null)
            ?: return migrate(c)
        // Malformed stored JSON yields an empty list without re-running migration, since the key
        // exists. The next save then overwrites it.
        return try { JSONArray(raw).let { a -> (0 until a.length()).map { fromJson(a.getJSONObject(it)) } } } catch (e: Exception) { emptyList() }
    }

    private fun save(c: Context, list: List<Group>) {
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("list", JSONArray().apply { list.forEach { put(toJson(it)) } }.toString()).apply()
    }

    private fun migrate(c: Context): List<Group> {
        val cms = c.getSharedPreferences("cms", Context.MODE_PRIVATE)
        val out = ArrayList<Group>()
        for (m in 1..4) {
            // Each of slots 1 to 4 is skipped if it is absent or is not a JSON array.
            val raw = cms.getString("view$m", null) ?: continue
            val a = try { JSONArray(raw) } catch (e: Exception) { continue }
            val ch = (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                Channel(o.optString("conn"), o.optInt("id"), o.optString("name"), o.optString("kind", "nvr"), o.optString("token"))
            }.take(MAX_CHANNELS)
            // Adding the slot number to the clock keeps ids distinct within this loop. A slot with
            // no usable channels creates no group.
            if (ch.isNotEmpty()) out.add(Group(System.currentTimeMillis() + m, cms.getString("name$m", null) ?: L.t(R.string.custom_n, m), ch))
        }
        // An empty result is still saved, so later loads find the key and skip migration.
        save(c, out)
        return out
    }

    fun get(c: Context, id: Long) = all(c).firstOrNull { it.id == id }
    fun add(c: Context, name: String): Group? {
        val list = all(c)
        // Returns null once ten groups exist. Names are not checked for blanks or duplicates.
        if (list.size >= MAX_GROUPS) return null
        val g = Group(System.currentTimeMillis(), name, emptyList())
        save(c, list + g)
        return g
    }
    /**
     * An unknown id leaves every group as it was, yet the list is still rewritten.
     */
    fun rename(c: Context, id: Long, name: String) = save(c, all(c).map { if (it.id == id) Group(it.id, name, it.channels) else it })
    fun delete(c: Context, id: Long) = save(c, all(c).filter { it.id != id })
    /**
     * Extra channels are dropped silently, so passing 12 keeps the first 10.
     */
    fun setChannels(c: Context, id: Long, channels: List<Channel>) = save(c, all(c).map { if (it.id == id) Group(it.id, it.name, channels.take(MAX_CHANNELS)) else it })
}
