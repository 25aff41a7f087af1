/*
 * Talks to a recorder or camera over its HTTP XML interface with digest auth, and builds RTSP URLs
 * for live video, snapshots and recorded video. Methods that make requests take an Nvr, and URL
 * builders take a Server. Responses are read with a small regex tag extractor, not an XML parser.
 * searchDay fills two shared, synchronized caches: a per-server verdict on whether the device
 * writes local time with a "Z" suffix, and replay segments keyed by server, channel and day.
 * playbackUrlFor reads both caches and runs searchDay itself when the day has no entry, so a
 * search usually comes before playback but is not required.
 */
package com.privivik.onesecure

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Hikvision ISAPI client for a Hikvision NVR/camera: device info, camera
 * discovery, PTZ capabilities and control, recording search and RTSP URL
 * building. Digest auth throughout.
 */
object Hik {
    const val DEVICE_INFO = "/ISAPI/System/deviceInfo"
    const val ACTIVATE_STATUS = "/SDK/activateStatus"

    /** Recorders vs cameras. Hik recorders report deviceType NVR/DVR/HVR/
     *  XVR/Recorder; everything else is a standalone camera. */
    fun isRecorder(deviceType: String): Boolean =
        RECORDER_TYPE.containsMatchIn(deviceType)
    /**
     * The match is unanchored and case-insensitive, so any deviceType that contains one of these
     * words, such as "nvr" or "Hybrid DVR", counts as a recorder.
     */
    private val RECORDER_TYPE = Regex("(?i)NVR|DVR|HVR|XVR|Recorder")

    /**
     * Returns the trimmed text of the first <name> element, matching case-insensitively and across
     * lines. It returns "" when the element is absent or holds child elements, because the
     * captured text cannot contain '<'.
     */
    private fun tag(xml: String, name: String): String =
        Regex("(?is)<$name>\\s*([^<]*?)\\s*</$name>")
            .find(xml)?.groupValues?.get(1).orEmpty()

    /** Kind for a device from its deviceInfo XML: a recorder is "hik",
     *  anything else "hikcam". */
    fun kindOf(deviceInfoXml: String): String =
        if (isRecorder(tag(deviceInfoXml, "deviceType"))) "hik"
        else "hikcam"

    /**
     * Whether the channel reports PTZ capabilities. True / false (a path
     * explicitly refused) / null (unknown). Recorders are probed through
     * PTZCtrlProxy first, then the channel's own PTZCtrl.
     */
    fun hasPtz(nvr: Nvr, channel: Int, recorder: Boolean): Boolean? {
        // For a recorder, the proxied capabilities of the attached camera are tried before the
        // channel's own path. A camera has only the direct path.
        val paths = if (recorder) listOf(
            "/ISAPI/ContentMgmt/PTZCtrlProxy/channels/$channel/capabilities",
            "/ISAPI/PTZCtrl/channels/$channel/capabilities",
        ) else listOf("/ISAPI/PTZCtrl/channels/$channel/capabilities")
        // Records that at least one path was explicitly refused, so that a failure on another path
        // (a timeout, 500 or 401) still yields false rather than null.
        var sawNo = false
        for (p in paths) {
            val r = nvr.get(p, Nvr.Auth.DIGEST)
            // A body carrying <statusCode> is an error response even when it mentions PTZ, so it
            // does not count as support.
            if (r.ok && r.text.contains("PTZ", ignoreCase = true) &&
                !r.text.contains("<statusCode>", ignoreCase = true)) return true
            if (r.code == 403 || r.code == 404 ||
                r.ok && r.text.contains("notSupport", ignoreCase = true))
                sawNo = true
        }
        // Example: a recorder whose proxy path returns 404 and whose direct path times out gives
        // false. Two timeouts give null.
        return if (sawNo) false else null
    }

    /** Level One model behind a Hik endpoint; "" if it isn't one / unknown. */
    fun levelOneModel(nvr: Nvr): String {
        val r = nvr.get(DEVICE_INFO, Nvr.Auth.DIGEST)
        if (!r.ok) return ""
        // A failed request gives "", the same as an unmatched model.
        return GeminiModels.levelOne(tag(r.text, "model")).orEmpty()
    }

    /** "model · deviceType · firmwareVersion", empty parts left out. */
    fun describe(nvr: Nvr): String {
        val r = nvr.get(DEVICE_INFO, Nvr.Auth.DIGEST)
        if (!r.ok) return ""
        val t = r.text
        // Example: model "X1", an empty deviceType and firmware "V5" give "X1 · V5".
        return listOf(tag(t, "model"), tag(t, "deviceType"), tag(t, "firmwareVersion"))
            .filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * Channels of a Hikvision NVR. IP channels come from InputProxy with
     * their own names; without any, the enabled analog video inputs are
     * used. "Camera N" is only a fallback name. A camera (or
     * cameraOnly = the endpoint is a defined hik camera) is exactly one
     * device, named after the device name, the Level One model or the
     * server.
     */
    fun channels(nvr: Nvr, cameraOnly: Boolean = false): Pair<List<Device>, String?> {
        val info = nvr.get(DEVICE_INFO, Nvr.Auth.DIGEST)
        // A 401 is reported with the localized bad-login text. Any other failure uses the
        // request's error, or "HTTP <code>" when it has none. An error result always carries an
        // empty list.
        if (info.code == 401) return Pair(emptyList(), L.t(R.string.bad_login_short))
        if (!info.ok) return Pair(emptyList(), info.error ?: "HTTP ${info.code}")
        // Null when the reported model is not in the model lookup. It is used only as a fallback
        // name.
        val lo = GeminiModels.levelOne(tag(info.text, "model"))
        val generic = setOf(
            "IP CAMERA", "IPCAMERA", "IPDOME", "NETWORK VIDEO RECORDER", "EMBEDDED NET DVR",
        )
        // A device name counts only if it isn't a model code or a generic label.
        fun good(n: String): String? {
            // Uppercasing makes both the "DS-" prefix check and the generic-label check
            // case-insensitive.
            val u = n.uppercase()
            return n.takeIf { it.isNotEmpty() && !u.startsWith("DS-") && u !in generic }
        }
        // Name fallback order: a usable deviceName, then the looked-up model, then the server's
        // name, then its host.
        val name = good(tag(info.text, "deviceName"))
            ?: lo ?: nvr.server.name.ifEmpty { nvr.server.host }
        val out = mutableListOf<Device>()
        // Digital channels — authoritative when present (NVR: real names).
        val ip = nvr.get("/ISAPI/ContentMgmt/InputProxy/channels", Nvr.Auth.DIGEST)
        if (ip.ok) Regex("(?is)<InputProxyChannel\\b.*?</InputProxyChannel>")
            .findAll(ip.text).forEach { m ->
                val id = tag(m.value, "id").toIntOrNull() ?: return@forEach
                out.add(Device(id, tag(m.value, "name").ifEmpty { "Camera $id" }))
            }
        // Otherwise analog video inputs; an explicit videoInputEnabled=false
        // is not a camera.
        if (out.isEmpty()) {
            val an = nvr.get("/ISAPI/System/Video/inputs/channels", Nvr.Auth.DIGEST)
            if (an.ok) Regex("(?is)<VideoInputChannel\\b.*?</VideoInputChannel>")
                .findAll(an.text).forEach { m ->
                    val id = tag(m.value, "id").toIntOrNull() ?: return@forEach
                    // Only an explicit "false" (in any case) drops a channel. A missing
                    // videoInputEnabled keeps it.
                    if (tag(m.value, "videoInputEnabled").equals("false", true)) return@forEach
                    out.add(Device(id, tag(m.value, "name").ifEmpty { "Camera $id" }))
                }
        }
        // Any channels collected above are discarded for a camera, so the lists only matter for
        // recorders.
        val cam = cameraOnly || !isRecorder(tag(info.text, "deviceType"))
        if (cam) {
            // A camera is one device, whatever the endpoint reports.
            out.clear()
            out.add(Device(1, name))
        }
        // A recorder that reported no usable channels still yields one device with id 1, so the
        // result is never empty on success.
        if (out.isEmpty()) out.add(Device(1, name))
        return Pair(out.sortedBy { it.id }, null)
    }

    /**
     * Builds the "user:password@" userinfo for RTSP URLs from the values returned by Nvr.enc. An
     * empty user leaves it out entirely, even if a password is set.
     */
    private fun cred(s: Server): String =
        if (s.user.isEmpty()) "" else "${Nvr.enc(s.user)}:${Nvr.enc(s.password)}@"

    /** Live stream (…01 main, …02 sub). */
    fun liveUrl(s: Server, channel: Int, stream: Int, withCredentials: Boolean = true): String =
        "rtsp://${if (withCredentials) cred(s) else ""}${s.host}:${s.rtspPort}" +
            "/Streaming/Channels/$channel" + "0$stream"

    /**
     * No time zone is set, so times are written in the default zone with a literal Z. This is the
     * local-as-Z form.
     */
    private val rtspTime = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)

    /** Recording playback starting at startMs. */
    fun playbackUrl(
        s: Server, channel: Int, startMs: Long,
        withCredentials: Boolean = true,
    ): String = "rtsp://${if (withCredentials) cred(s) else ""}${s.host}:${s.rtspPort}" +
        "/Streaming/tracks/${channel}01?starttime=${rtspTime.format(Date(startMs))}"

    /**
     * Example: channel 2 with the default stream gives "/ISAPI/Streaming/channels/201/picture".
     */
    fun snapshotPath(channel: Int, stream: Int = 1) = "/ISAPI/Streaming/channels/$channel" + "0$stream/picture"

    /** PTZ: PANTILTHOME goes to the home position; every other action is a
     *  continuous move at speed 1..10 (scaled to 10..100); an unknown
     *  action sends a zero move. */
    fun ptz(nvr: Nvr, channel: Int, action: String, speed: Int): HttpResult {
        if (action == "PANTILTHOME") return nvr.send("PUT", "/ISAPI/PTZCtrl/channels/$channel/homeposition/goto", null)
        // Out-of-range speeds are clamped before scaling. For example, 0 becomes 10, 7 becomes 70
        // and 15 becomes 100.
        val s = speed.coerceIn(1, 10) * 10
        // Negative pan means left, negative tilt means down and negative zoom means out. Diagonals
        // set pan and tilt to the same magnitude.
        val (pan, tilt, zoom) = when (action) {
            "PANLEFT" -> Triple(-s, 0, 0)
            "PANRIGHT" -> Triple(s, 0, 0)
            "TILTUP" -> Triple(0, s, 0)
            "TILTDOWN" -> Triple(0, -s, 0)
            "ZOOMIN" -> Triple(0, 0, s)
            "ZOOMOUT" -> Triple(0, 0, -s)
            "MOVEUPLEFT" -> Triple(-s, s, 0)
            "MOVEUPRIGHT" -> Triple(s, s, 0)
            "MOVEDOWNLEFT" -> Triple(-s, -s, 0)
            "MOVEDOWNRIGHT" -> Triple(s, -s, 0)
            else -> Triple(0, 0, 0)
        }
        val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PTZData>" +
                "<pan>$pan</pan><tilt>$tilt</tilt><zoom>$zoom</zoom></PTZData>"
        return nvr.send("PUT", "/ISAPI/PTZCtrl/channels/$channel/continuous", body)
    }

    /** Whether the recorder stamps "Z" search times in local time rather
     *  than true UTC, per server. Null until a search has decided. */
    fun timeIsLocal(s: Server): Boolean? = synchronized(zIsLocal) { zIsLocal[Store.key(s)] }
    /**
     * Maps Store.key(server) to the local-as-Z verdict. Every access is synchronized on the map
     * itself.
     */
    private val zIsLocal = HashMap<String, Boolean>()

    /**
     * A new formatter on each call, in the default zone with a literal Z, is used for the search
     * window when the device is taken to use local time.
     */
    private fun localZ() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

    /**
     * A new formatter on each call, as for localZ. The offset form writes the default zone's
     * offset, for example "2024-05-01T00:00:00+02:00".
     */
    private fun offsetTime() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /** Replay segments found by searchDay, kept for playbackUrlFor. */
    private val segments = HashMap<String, List<Seg>>()   // key(server)/channel/day -> spans
    /**
     * start and end are epoch millis already shifted to true UTC. uri is the device's playbackURI
     * with XML entities decoded.
     */
    class Seg(val start: Long, val end: Long, val uri: String)
    /**
     * The trailing slash keeps channel 1's prefix from also matching channel 10's keys.
     */
    private fun segPrefix(s: Server, ch: Int) = "${Store.key(s)}/$ch/"
    private fun segKey(s: Server, ch: Int, day: Long) = "${segPrefix(s, ch)}$day"
    @Volatile var lastSegment = ""   // first segment URI of the last search, "" if none
    /**
     * Decodes the three entities a playbackURI can carry inside XML, so the query keeps real '&'
     * separators.
     */
    private fun unescape(v: String) = v
        .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").trim()

    /**
     * Recording spans of one channel for the day starting at dayStart,
     * paged 50 at a time (at most 10 pages). Each span's replay segment
     * is cached. Null when no search request succeeded.
     */
    fun searchDay(nvr: Nvr, channel: Int, dayStart: Long): Tracks? {
        // The window ends one second before the next day, at 23:59:59 of dayStart's day.
        val end = dayStart + 86_400_000L - 1000
        // Time form of the search window: local-as-Z when known, otherwise
        // the offset form first and local-as-Z only if that found nothing.
        val key = Store.key(nvr.server)
        val forms = when (timeIsLocal(nvr.server)) {
            true -> listOf(localZ())
            else -> listOf(offsetTime(), localZ())
        }
        // raw is reset for each time form, so only the results of the form that found something
        // are kept.
        var raw = mutableListOf<Triple<String, String, String>>()
        var any = false
        for (lf in forms) {
            raw = mutableListOf()
            var pos = 0
            for (pg in 0 until 10) {
                // Each page request gets a fresh uppercase search ID.
                val sid = UUID.randomUUID().toString().uppercase(Locale.ROOT)
                val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CMSearchDescription>" +
                    "<searchID>$sid</searchID><trackList><trackID>$channel" + "01</trackID></trackList>" +
                    "<timeSpanList><timeSpan><startTime>${lf.format(Date(dayStart))}</startTime>" +
                    "<endTime>${lf.format(Date(end))}</endTime></timeSpan></timeSpanList>" +
                    "<maxResults>50</maxResults><searchResultPostion>$pos</searchResultPostion>" +
                    "<metadataList><metadataDescriptor>//recordType.meta.std-cgi.com</metadataDescriptor></metadataList>" +
                    "</CMSearchDescription>"
                val r = nvr.send("POST", "/ISAPI/ContentMgmt/search", body)
                // A failed page ends this form's paging but keeps the items already gathered.
                if (!r.ok) break
                any = true
                val items = TAG_MATCH.findAll(r.text).toList()
                items.forEach { mm ->
                    raw.add(Triple(tag(mm.value, "startTime"), tag(mm.value, "endTime"),
                        unescape(tag(mm.value, "playbackURI"))))
                }
                pos += items.size
                // Paging stops unless the device says MORE. An empty page also stops it, so a MORE
                // reply that returns nothing cannot loop through all ten pages.
                if (!tag(r.text, "responseStatusStrg").equals("MORE", ignoreCase = true) ||
                    items.isEmpty()) break
            }
            // Once a form returns any items, the remaining forms are not tried.
            if (raw.isNotEmpty()) break
        }
        // Null means no request succeeded. A successful search with no recordings gives empty
        // Tracks instead.
        if (!any) return null
        val now = System.currentTimeMillis()
        data class SpanZ(val s: Long, val e: Long, val z: Boolean, val uri: String)
        val parsed = raw.mapNotNull { (st, et, uri) ->
            val s = parseTime(st)
            val e = parseTime(et)
            // Spans whose times fail to parse, or that do not end after they start, are dropped. z
            // records whether the raw text was stamped "Z".
            if (s != null && e != null && e > s) SpanZ(s, e, st.trim().endsWith("Z"), uri) else null
        }
        val prev = timeIsLocal(nvr.server)
        // A "Z" span ending more than 30 min in the future can only be local time.
        val forcedFuture = parsed.any { it.z && it.e > now + 1_800_000 }
        var local = forcedFuture || prev == true
        // Otherwise count the "Z" spans that fall inside the day read as
        // UTC and read as local time; the larger count decides, a tie
        // keeps the previous verdict.
        val offMs = TimeZone.getDefault().getOffset(dayStart).toLong()
        // With a zero offset, both readings agree and nothing needs deciding. With no "Z" spans,
        // there is nothing to decide.
        if (!local && offMs != 0L && parsed.any { it.z }) {
            val dEnd = dayStart + 86_400_000L
            fun inDay(s: SpanZ, shift: Long) =
                s.s - shift < dEnd && s.e - shift > dayStart
            val asLocal = parsed.count { it.z && inDay(it, 0) }
            val asUtc = parsed.count { it.z && inDay(it, offMs) }
            local = when {
                asUtc > asLocal -> true
                asLocal > asUtc -> false
                else -> prev ?: false
            }
        }
        // A true verdict is always stored. A false one is stored only when no verdict existed, so
        // a stored true is never overwritten here.
        if (parsed.isNotEmpty() && (local || prev == null))
            synchronized(zIsLocal) { zIsLocal[key] = local }
        val spans = mutableListOf<LongRange>()
        val segs = mutableListOf<Seg>()
        parsed.forEach { sp ->
            // Local time stamped as "Z" is shifted back to true UTC.
            val shift = if (local && sp.z)
                // The offset at each span's own start is used, so spans on either side of a
                // daylight-saving change each get their own shift.
                TimeZone.getDefault().getOffset(sp.s).toLong() else 0L
            val s = sp.s - shift
            val e = sp.e - shift
            spans.add(s..e)
            if (sp.uri.isNotEmpty()) segs.add(Seg(s, e, sp.uri))
        }
        // The day's entry is replaced even with an empty list. playbackUrlFor then treats that day
        // as searched and does not search it again.
        synchronized(segments) { segments[segKey(nvr.server, channel, dayStart)] = segs }
        // Set after every search that reaches this point, and cleared to "" when no span had a
        // playbackURI.
        lastSegment = segs.firstOrNull()?.uri ?: ""
        return Tracks(spans, emptyList())
    }

    /** Replay URL for playback at startMs: the cached segment holding that
     *  time (or the next one after it) with its starttime rewritten; no
     *  segment known → a one-hour window from startMs. */
    fun playbackUrlFor(nvr: Nvr, channel: Int, startMs: Long): String {
        // The day key used to look up and fill searchDay's cache for startMs.
        val day = TrackParser.dayStart(startMs)
        // Any cached segment of the channel holding the time, whatever its day.
        val prefix = segPrefix(nvr.server, channel)
        var seg = synchronized(segments) {
            segments.entries.filter { it.key.startsWith(prefix) }
                .flatMap { it.value }
                .firstOrNull { startMs in it.start..it.end }
        }
        if (seg == null) {
            // No cached segments for the day → one search.
            var daySegs = synchronized(segments) { segments[segKey(nvr.server, channel, day)] }
            // searchDay runs at most once per call, and only for a day that has no cache entry.
            if (daySegs == null) {
                searchDay(nvr, channel, day)   // caches on success
                daySegs = synchronized(segments) { segments[segKey(nvr.server, channel, day)] }
            }
            // Prefers a segment containing startMs. Otherwise it takes the first later segment in
            // the day, in the order the device returned them.
            seg = daySegs?.let { s -> s.firstOrNull { startMs in it.start..it.end }
                ?: s.firstOrNull { it.start > startMs } }
        }
        val s = nvr.server
        val cred = if (s.user.isEmpty()) "" else "${Nvr.enc(s.user)}:${Nvr.enc(s.password)}@"
        val utc = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC") }
        val z = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        // With no segment, the time form follows the stored verdict. An unknown verdict is treated
        // as local-as-Z, the same as true.
        if (seg == null)
            return "rtsp://$cred${s.host}:${s.rtspPort}/Streaming/tracks/" +
                "${channel}01?starttime=${(if (timeIsLocal(s) != false) z else utc).format(Date(startMs))}" +
                "&endtime=${(if (timeIsLocal(s) != false) z else utc).format(Date(startMs + 3_600_000))}"
        // When the chosen segment starts after startMs, playback starts at the segment's start.
        // Example: startMs 10:00 and a segment from 10:20 give starttime 10:20.
        val at = maxOf(startMs, seg.start)
        // Use the time form the segment's own starttime is written in.
        val segStart = Regex("(?i)starttime=([0-9T]+Z?)").find(seg.uri)
            ?.groupValues?.get(1).orEmpty()
        // The local form is chosen only if it matches the segment's starttime and the UTC form
        // does not. When the two forms are identical (a zero offset), the UTC branch is used.
        val fmt = if (segStart.isNotEmpty() && segStart == z.format(Date(seg.start)) &&
            segStart != utc.format(Date(seg.start))) z
        else if (segStart.isNotEmpty() && segStart == utc.format(Date(seg.start))) utc
        else (if (timeIsLocal(s) != false) z else utc)
        // Keep the device's segment URI, swap only the starttime (endtime =
        // the segment's end when missing).
        val u = runCatching { URI(seg.uri) }.getOrNull()
        // An unparseable segment URI falls back to the channel's main track path with an empty
        // query.
        val path = u?.rawPath ?: "/Streaming/tracks/$channel" + "01"
        val query = u?.rawQuery ?: ""
        var q = "$path?$query"
        // An existing starttime value is replaced in place, and one is appended when missing. The
        // same time form is used for starttime and endtime.
        q = if (Regex("(?i)starttime=").containsMatchIn(q))
            q.replace(Regex("(?i)starttime=[0-9T]+Z?"), "starttime=" + fmt.format(Date(at)))
        else q + "&starttime=" + fmt.format(Date(at))
        if (!Regex("(?i)endtime=").containsMatchIn(q)) q += "&endtime=" + fmt.format(Date(seg.end))
        // Removes the "?&" left when the original query was empty and a parameter was appended.
        return "rtsp://$cred${s.host}:${s.rtspPort}" + q.replace("?&", "?")
    }
    private val TAG_MATCH = Regex("(?is)<searchMatchItem>.*?</searchMatchItem>")

    /** Millis of an ISAPI time: "…Z" as UTC, otherwise with its offset;
     *  fractional seconds ignored; null if unparseable. */
    private fun parseTime(t: String): Long? = try {
        // Fractional seconds are stripped first, so "…00.500Z" parses the same as "…00Z".
        val v = t.trim().replace(Regex("\\.\\d+"), "")
        if (v.endsWith("Z")) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(v)!!.time
        else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(v)!!.time
    } catch (e: Exception) { null }
}
