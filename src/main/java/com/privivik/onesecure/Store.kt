/*
 * Keeps a list of camera connections as one JSON array string in private shared preferences, along
 * with the index of the active connection. Every read goes through all(). On first use, all()
 * moves a single connection from the older preference file into the list. Every write reads the
 * whole list, changes it and rewrites it through saveAll. The indexes taken by update, remove,
 * setActive and forIntent are positions in that list.
 */
package com.privivik.onesecure

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

object Store {
    private const val FILE = "connections"
    private const val OLD_FILE = "server"

    private fun toJson(s: Server) = JSONObject()
        .put("name", s.name).put("host", s.host).put("httpPort", s.httpPort).put("rtspPort", s.rtspPort)
        .put("user", s.user).put("password", s.password).put("https", s.https).put("kind", s.kind).put("folder", s.folder)
        .put("rtspMain", s.rtspMain).put("rtspSub", s.rtspSub)

    /**
     * If a field is missing, it falls back to the same default the migration uses, so an entry
     * without that field still loads.
     */
    private fun fromJson(o: JSONObject) = Server(
        o.optString("name", ""), o.optString("host", ""), o.optInt("httpPort", 80),
        o.optInt("rtspPort", 554), o.optString("user", ""), o.optString("password", ""),
        o.optBoolean("https", false), o.optString("kind", "auto"), o.optString("folder", "OneSecure"),
        o.optString("rtspMain", ""), o.optString("rtspSub", ""),
    )

    fun all(c: Context): List<Server> {
        val raw = c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("list", null)
        if (raw == null) {
            // migrate the single connection of the older storage
            val old = c.getSharedPreferences(OLD_FILE, Context.MODE_PRIVATE)
            val host = old.getString("host", "") ?: ""
            val list = if (host.isEmpty()) emptyList() else listOf(
                Server(
                    old.getString("name", "") ?: "", host, old.getInt("httpPort", 80),
                    old.getInt("rtspPort", 554), old.getString("user", "") ?: "",
                    old.getString("password", "") ?: "", old.getBoolean("https", false),
                    old.getString("kind", "auto") ?: "auto", old.getString("folder", "OneSecure") ?: "OneSecure",
                )
            )
            // Saving even an empty list means the list key exists afterwards, so this migration
            // runs only once.
            saveAll(c, list)
            return list
        }
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { fromJson(a.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveAll(c: Context, list: List<Server>) {
        val a = JSONArray(); list.forEach { a.put(toJson(it)) }
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("list", a.toString()).apply()
    }

    fun activeIndex(c: Context): Int {
        val n = all(c).size
        // Returning -1 for an empty list makes load return null through getOrNull.
        if (n == 0) return -1
        // A stored index past the end is clamped: with 3 entries, a stored 5 reads as 2.
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("active", 0).coerceIn(0, n - 1)
    }

    fun setActive(c: Context, i: Int) {
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt("active", i).apply()
    }

    /** identity of a configuration independent of its title, for saving detection. */
    fun key(s: Server) = "${s.host}:${s.httpPort}:${s.user}"

    fun forIntent(c: Context, i: Intent): Server? {
        // If the intent has no "conn" extra, or a negative one, this falls back to the active
        // connection; an index beyond the list gives null.
        val n = i.getIntExtra("conn", -1)
        return if (n >= 0) all(c).getOrNull(n) else load(c)
    }

    fun load(c: Context): Server? = all(c).getOrNull(activeIndex(c))

    /**
     * The new entry becomes the active one.
     */
    fun add(c: Context, s: Server) { val l = all(c) + s; saveAll(c, l); setActive(c, l.size - 1) }

    fun update(c: Context, i: Int, s: Server) {
        val l = all(c).toMutableList()
        if (i in l.indices) { l[i] = s; saveAll(c, l) }
    }

    fun remove(c: Context, i: Int) {
        val l = all(c).toMutableList()
        if (i !in l.indices) return
        // This is read before saving, against the longer list. The stored index then drops by
        // one, never below zero, when it was past the removed slot or at the end.
        val a = activeIndex(c)
        l.removeAt(i); saveAll(c, l)
        if (a >= l.size || a > i) setActive(c, max(0, a - 1))
    }

    /** Persists a detected kind for the configurations with this key whose kind is still "auto". */
    fun saveDetectedKind(c: Context, key: String, kind: String) {
        val l = all(c)
        // Skips the write when no entry with this key still has the kind "auto".
        if (l.none { key(it) == key && it.kind == "auto" }) return
        saveAll(c, l.map { if (key(it) == key && it.kind == "auto") it.copy(kind = kind) else it })
    }

    fun indexOfKey(c: Context, key: String): Int = all(c).indexOfFirst { key(it) == key }
}
