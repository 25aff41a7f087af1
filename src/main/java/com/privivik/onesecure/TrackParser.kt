/*
 * Turns a track XML into time ranges: parse pulls out the text of the Record and Motion elements,
 * and runs converts each text into ranges where the state is on.
 */
package com.privivik.onesecure

import java.util.Calendar

object TrackParser {

    /** "1-60-10-120": a first value of 1 means the first run is on; the rest are
     *  alternating run lengths in units. Non-numeric parts are skipped. */
    fun runs(value: String, startMs: Long, unitMs: Double): List<LongRange> {
        val parts = value.trim().split("-").mapNotNull { it.trim().toLongOrNull() }
        if (parts.size < 2) return emptyList()
        val out = ArrayList<LongRange>()
        // For example, "1-60-10-120" from start 0 with 1000 ms units yields 0..60000 and
        // 70000..190000. A zero-length on run adds nothing but still flips the state.
        var pos = 0L; var on = parts[0] == 1L
        for (i in 1 until parts.size) {
            val len = parts[i]
            if (on && len > 0) out.add(
                LongRange(startMs + (pos * unitMs).toLong(), startMs + ((pos + len) * unitMs).toLong()))
            pos += len; on = !on
        }
        return out
    }

    /** Reads the Record and Motion runs of a track XML covering startMs..endMs
     *  divided into `part` units. */
    fun parse(xml: String, startMs: Long, endMs: Long, part: Int): Tracks {
        // Gives milliseconds per unit: a day of 86_400_000 ms split into 1440 parts gives 60000.
        val unit = (endMs - startMs).toDouble() / part
        val rec = runs(tag(xml, "Record"), startMs, unit)
        val mot = runs(tag(xml, "Motion"), startMs, unit)
        return Tracks(rec, mot)
    }

    /**
     * Only the first element with that name is read. A missing element gives an empty string and
     * therefore no runs.
     */
    private fun tag(xml: String, name: String): String =
        Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1).orEmpty()

    /** Local midnight for a given millisecond (timezone of the device's
     *  local calendar). */
    fun dayStart(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
