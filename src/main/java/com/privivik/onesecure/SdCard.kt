/*
 * Lists a day's SD-card recordings and builds frame-streaming paths, calling the camera's system
 * CGI with the login in the query string. searchDay pages through QUERYLS answers, using the
 * SerialNumber each page returns to request the next one.
 */
package com.privivik.onesecure

/** SD-card picture playback via the camera's CGI (QUERYLS + GET_FRAMES). */
object SdCard {

    const val FPS = 30
    const val CHUNK_FRAMES = 1800

    private fun login(n: Nvr) = "USER=${Nvr.enc(n.server.user)}&PWD=${Nvr.enc(n.server.password)}"

    /** Path for streaming frames starting at [utcSec]. */
    fun framesPath(nvr: Nvr, utcSec: Long, frames: Int) =
        "/cgi-bin/system?${login(nvr)}&GET_FRAMES=$utcSec,$frames"

    /**
     * All recording tracks found by querying [dayStart, dayStart+24h).
     * Returns null when the first query fails or answers ERROR.
     */
    fun searchDay(nvr: Nvr, dayStart: Long): Tracks? {
        val startSec = dayStart / 1000
        // dayStart is in milliseconds; the query covers whole seconds up to one second before the
        // next day.
        val endSec = (dayStart + 86_400_000L) / 1000 - 1
        val tracks = mutableListOf<LongRange>()
        var serial = 1
        // At most 20 pages are read, and a page without a SerialNumber ends the loop.
        for (page in 0 until 20) {
            val r = nvr.get(
                "/cgi-bin/system?${login(nvr)}&QUERYLS=$startSec,$endSec,RECORDING,$serial",
                Nvr.Auth.NONE
            )
            if (!r.ok || r.text.contains("ERROR", true)) {
                // A failure after the first page keeps the tracks already found.
                return if (page == 0) null else Tracks(tracks, emptyList())
            }
            // k=v body: "recording=…(startSec), stop=…(stopSec)"
            Regex("""recording=[^(]*\((\d+)\)\s*,\s*stop=[^(]*\((\d+)\)""")
                .findAll(r.text).forEach { m ->
                    val s = m.groupValues[1].toLong() * 1000
                    val e = m.groupValues[2].toLong() * 1000
                    // Seconds become milliseconds, and empty or reversed ranges are skipped.
                    if (e > s) tracks += LongRange(s, e)
                }
            val sn = Regex("""SerialNumber=(\d+)""").find(r.text)?.groupValues?.get(1)?.toIntOrNull()
                ?: break
            serial = sn + 1
        }
        return Tracks(tracks, emptyList())
    }
}
