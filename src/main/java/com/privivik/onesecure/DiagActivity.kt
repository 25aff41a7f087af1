/*
 * Runs a connection test against the saved server on a worker thread and builds a plain-text
 * report from the answers. Every result goes through line(), which appends to the shared report
 * builder and posts a copy of it to the main thread, so the on-screen text grows while the probes
 * run. The copy and share buttons read the same builder when pressed, so they capture whatever has
 * been written so far. run() detects the server kind and takes one branch each for rtsp, onvif,
 * the hik family and camera, each ending with "== done"; any other kind gets the generic NVR
 * checks, which end with playbackProbe.
 */
package com.privivik.onesecure

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import java.util.Date

/**
 * Connection test: probes the saved server step by step and prints a report that can be
 * copied or shared.
 */
class DiagActivity : Activity() {

    /**
     * Bound to the main looper so line() can update the TextView from the worker thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var out: TextView
    /**
     * Grows for the life of the activity and is never cleared; both buttons send its current
     * contents.
     */
    private val report = StringBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val col = Ui.page(this, L.t(R.string.connection_test))
        col.addView(Ui.label(this, L.t(R.string.diag_hint), 15f, false, Ui.MUTED))
        col.addView(Ui.button(this, L.t(R.string.copy_report)) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("OneSecure report", report.toString()))
            Toast.makeText(this, L.t(R.string.copied), Toast.LENGTH_SHORT).show()
        })
        col.addView(Ui.button(this, L.t(R.string.share_report), false) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, report.toString())
            }, L.t(R.string.share_report)))
        })
        val card = Ui.card(this)
        // Shows the "testing" text until the first posted report snapshot replaces it.
        out = Ui.label(this, L.t(R.string.testing), 12f)
        out.typeface = Typeface.MONOSPACE
        out.setTextIsSelectable(true)
        card.addView(out)
        col.addView(card)

        val server = Store.load(this)
        // With no saved server no thread starts, so the report stays empty and copy or share send
        // empty text.
        if (server == null) { out.text = L.t(R.string.no_server); return }
        // The probes block on network calls and sleeps, so they run on a plain thread rather than
        // the UI thread.
        Thread { run(server) }.start()
    }

    private fun line(s: String) {
        report.appendLine(s)
        // The snapshot is taken on the worker thread before posting, so each runnable shows the
        // report as it was at that line rather than reading the builder later.
        val snapshot = report.toString()
        main.post { out.text = snapshot }
    }

    /**
     * Prints a generic HTTP answer. On error only the error and a blank line are written;
     * otherwise it writes the status, selected headers, byte count and up to 1500 characters of
     * redacted text. The set-cookie value itself is never printed, only the fact that it was
     * present.
     */
    private fun show(title: String, r: HttpResult) {
        line("== $title")
        if (r.error != null) { line("ERROR ${r.error}"); line(""); return }
        line("status ${r.code}  auth=${r.auth}")
        r.headers["www-authenticate"]?.let { line("www-authenticate: $it") }
        r.headers["content-type"]?.let { line("content-type: $it") }
        r.headers["server"]?.let { line("server: $it") }
        if (r.headers["set-cookie"] != null) line("set-cookie: (present)")
        line("bytes ${r.body.size}")
        // The content-type is empty when the header is absent, so the text branch is taken.
        val type = r.headers["content-type"].orEmpty()
        if (type.startsWith("image/")) line("(image data)") else line(redact(r.text).take(1500))
        line("")
    }

    /** Dumps what a stream answer really holds: start codes, printable head and hex. */
    private fun probe(title: String, r: HttpResult) {
        line("== $title")
        if (r.error != null) { line("ERROR ${r.error}"); line(""); return }
        line("status ${r.code}  bytes ${r.body.size}")
        r.headers["content-type"]?.let { line("content-type: $it") }
        r.headers["server"]?.let { line("server: $it") }
        val b = r.body
        // With an empty body the scan and dumps are skipped, leaving only status and headers.
        if (b.isEmpty()) { line(""); return }

        // Offsets of pat in b, at most 20.
        fun findAll(pat: ByteArray): List<Int> {
            val out = ArrayList<Int>()
            var i = 0
            // On a mismatch the scan moves one byte on; on a match it jumps past the whole
            // pattern, so matches never overlap.
            outer@ while (i <= b.size - pat.size) {
                for (j in pat.indices) if (b[i + j] != pat[j]) { i++; continue@outer }
                out.add(i); i += pat.size
                // Up to 20 offsets are collected, but only the first 8 or 5 are printed.
                if (out.size >= 20) break
            }
            return out
        }
        val nalAnnexB = findAll(byteArrayOf(0, 0, 0, 1))
        // This also matches the tail of each four-byte code, one byte later. For example, 00 00 00
        // 01 at offset 10 gives a hit at 10 in the list above and at 11 here.
        val nalShort = findAll(byteArrayOf(0, 0, 1))
        val jpeg = findAll(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))

        line("start codes 00000001 at: ${nalAnnexB.take(8).joinToString(",")}")
        line("start codes 000001 at: ${nalShort.take(8).joinToString(",")}")
        line("jpeg FFD8FF at: ${jpeg.take(5).joinToString(",")}")

        // Printable view of the first bytes.
        val head = String(b, 0, minOf(b.size, 300), Charsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to exactly one char, so positions match byte offsets. Anything
        // outside printable ASCII shows as '.'.
        line("text: " + head.map { if (it in ' '..'~') it else '.' }.joinToString(""))

        line("hex:")
        // Dumps at most 512 bytes, 32 per row, with a four-digit hex offset. For example, a
        // 100-byte body gives rows 0000, 0020, 0040 and 0060, and the last row holds 4 bytes.
        for (i in 0 until minOf(b.size, 512) step 32) {
            val hex = (i until minOf(i + 32, b.size))
                .joinToString("") { "%02x".format(b[it]) }
            line("%04x  %s".format(i, hex))
        }
        line("")
    }

    /**
     * Opens a playback stream from 15 minutes ago, sets the time and presses play on the
     * same sync session, then probes what the stream returned.
     */
    private fun playbackProbe(nvr: Nvr, deviceId: Int) {
        // The millisecond clock makes the session name differ between calls. All three requests
        // below use the same session.
        val session = "probe" + System.currentTimeMillis()
        // The start time is now minus 900 000 ms, which is 15 minutes.
        val startMs = System.currentTimeMillis() - 15 * 60 * 1000L
        var stream: HttpResult? = null
        // The stream request blocks until it has read 64 KiB or the answer ends, so it runs on its
        // own thread while the control calls go out.
        val t = Thread {
            stream = nvr.get(nvr.playbackPath(session, deviceId, startMs), maxBytes = 64 * 1024)
        }
        t.start()
        // The pause gives the stream request time to open the session before setcurrenttime and
        // Play refer to it.
        Thread.sleep(800)

        val set = nvr.get("/Media/SyncPlayback/setcurrenttime?syncsession=$session&currenttime=$startMs")
        val play = nvr.get("/Media/SyncPlayback/Play?syncsession=$session")
        // The join waits at most 15 s. If the thread has not finished, stream is still null.
        t.join(15000)

        // For each control call the error text is shown when present, otherwise its HTTP code.
        line("== playback setcurrenttime → ${set.error ?: "HTTP ${set.code}"},  Play → ${play.error ?: "HTTP ${play.code}"}")
        val r = stream
        // On this path Pause is never sent.
        if (r == null) { line("(playback stream still open after 15 s)"); line(""); return }
        probe("playback stream deviceid=$deviceId, 15 min ago", r)
        nvr.get("/Media/SyncPlayback/Pause?syncsession=$session")
    }

    /** Masks password elements in XML answers. */
    private fun redact(s: String): String =
        s.replace(Regex("""(?is)<(Password|Passwd|PWD)>.*?</\1>"""), "<$1>***</$1>")

    /** Runs the checks that fit the detected kind of server. */
    private fun run(server: Server) {
        val nvr = Nvr(server)
        // The first report line is a fixed version tag.
        line("OneSecure ${SettingsDialog.VERSION}")
        val kind = Kind.detect(nvr)

        // The stored setting and the detected kind are printed side by side, because the branch
        // below follows the detected one.
        line("kind setting=${server.kind}  detected=$kind")

        when {
            kind == "rtsp" -> {
                line("server rtsp  user=${server.user}")
                line("")
                // Blank URLs are reported as none. The probe gets the URL with login added, while
                // the header shows it through RtspProbe.hide.
                for ((name, url) in listOf("main" to server.rtspMain, "sub" to server.rtspSub)) {
                    if (url.isBlank()) { line("== $name: (none)"); continue }
                    val full = RtspUrl.withLogin(url, server)
                    line("== $name  ${RtspProbe.hide(full)}")
                    line(RtspProbe.full(full))
                }
                line("")
                line("== done")
                return
            }
            kind == "onvif" -> {
                line("server ${server.baseUrl}  user=${server.user}")
                line("")
                val session = Onvif.login(server)
                line("== ONVIF device information: " +
                    (if (session.ok) session.message else "FAILED ${session.message}"))
                var t = Onvif.channels(server)
                line("== channels: ${t.devices.size}" + (t.error?.let { "  ($it)" } ?: ""))
                for (d in t.devices) {
                    // Channels without a token entry are not listed.
                    t.tokens[d.id]?.let { tk ->
                        line("  #${d.id}  ${d.name}  main=${Onvif.mainToken(tk)}  sub=${Onvif.subToken(tk)}  ptz=${Onvif.hasPtz(tk)}")
                    }
                }
                line("== media service: ${if (Onvif.usedMedia2) "Media2 (ver20)" else "Media (ver10)"}")
                line("== GetProfiles answer (start):")
                line(Onvif.lastProfilesAnswer.take(2500))
                line("")
                // Pixels, stream URIs and the snapshot are tried only for the first channel, and
                // only if it has tokens.
                t.devices.firstOrNull()?.let { d ->
                    t.tokens[d.id]?.let { tk ->
                        line("== pixels main=${Onvif.mainPixels(tk)}  sub=${Onvif.subPixels(tk)}")
                        val uri = Onvif.streamUri(server, tk, true)
                        line("== stream uri (main): ${uri?.let { RtspProbe.hide(it) } ?: "FAILED"}")
                        uri?.let { line(RtspProbe.full(it)) }
                        val sub = Onvif.streamUri(server, tk, false)
                        line("== stream uri (sub): ${sub?.let { RtspProbe.hide(it) } ?: "FAILED"}")
                        sub?.let { line(RtspProbe.full(it)) }
                        val snap = Onvif.snapshot(server, tk)
                        line("== snapshot: ${snap?.let { "bytes ${it.size}" } ?: "FAILED"}")
                    }
                }
                line("")
                line("== done")
                return
            }
            Kind.base(kind) == "hik" -> {
                line("server ${server.baseUrl}  rtsp:${server.rtspPort}  user=${server.user}")
                line("")

                show("deviceInfo", nvr.get("/ISAPI/System/deviceInfo", Nvr.Auth.DIGEST))

                val (chans, chErr) = Hik.channels(nvr)
                line("== channels: ${chans.size}" + (chErr?.let { "  ($it)" } ?: ""))
                // Only the first 64 channels are listed, but all of them can still be chosen for
                // testing below.
                for (c in chans.take(64)) {
                    line("  #${c.id}  ${c.name}")
                }
                line("")

                // Online state per channel id from the input proxy status list.
                val status = nvr.get("/ISAPI/ContentMgmt/InputProxy/channels/status", Nvr.Auth.DIGEST)
                val online = HashMap<Int, Boolean>()
                // Each status block yields an id and online state. A block with a readable id but
                // no <online>true</online> counts as offline, and blocks without a numeric id are
                // ignored.
                if (status.ok) {
                    Regex("""(?is)<InputProxyChannelStatus\b.*?</InputProxyChannelStatus>""")
                        .findAll(status.text).forEach { b ->
                            val id = Regex("""(?is)<id>\s*(\d+)\s*</id>""").find(b.value)
                                ?.groupValues?.get(1)?.toIntOrNull()
                            if (id != null) {
                                online[id] = Regex("""(?is)<online>\s*true\s*</online>""")
                                    .containsMatchIn(b.value)
                            }
                        }
                }
                if (online.isNotEmpty()) {
                    line("== channel status: " + online.toSortedMap()
                        .map { "#${it.key}${if (it.value) " online" else " OFFLINE"}" }
                        .joinToString("  "))
                }

                // First channel not reported offline.
                val first = chans.firstOrNull { online[it.id] != false }
                    ?: chans.firstOrNull()
                val ch = first?.id ?: 1
                line("== testing channel $ch")

                val snap = nvr.get(Hik.snapshotPath(ch, 1), Nvr.Auth.DIGEST, binary = true)
                line("== snapshot channel $ch")
                line(if (snap.error != null) "ERROR ${snap.error}"
                     else "status ${snap.code}  ${snap.headers["content-type"].orEmpty()}  bytes ${snap.body.size}")
                line("")

                // If today's search is empty it retries the previous day, 86 400 000 ms earlier. A
                // failed search (null) prints "search failed" and is not retried.
                val today = TrackParser.dayStart(System.currentTimeMillis())
                var srch = Hik.searchDay(nvr, ch, today)
                line("== recordings today, channel $ch: ${srch?.records?.size ?: "search failed"}")
                if (srch?.records?.isEmpty() == true) {
                    srch = Hik.searchDay(nvr, ch, today - 86400_000L)
                    line("== recordings yesterday, channel $ch: ${srch?.records?.size ?: "search failed"}")
                }
                val local = Hik.timeIsLocal(server)
                line("== device time in search: " + when (local) {
                    true -> "local time with Z"
                    false -> "UTC"
                    null -> "unknown"
                })
                // At most five recording spans are printed, as start and end dates.
                srch?.records?.take(5)?.forEach { r ->
                    line("  ${Date(r.first)} → ${Date(r.last)}")
                }
                line("")

                line("== first playbackURI: ${RtspProbe.hide(Hik.lastSegment).ifEmpty { "(none)" }}")
                srch?.records?.firstOrNull()?.let { r ->
                    val url = Hik.playbackUrlFor(nvr, ch, r.first + 60_000)
                    line("== playback url  ${RtspProbe.hide(url)}")
                    line("   DESCRIBE: " + RtspProbe.describe(url))
                }
                line("")

                // Stream 1 is labelled main and stream 2 sub.
                for (st in 1..2) {
                    val u = Hik.liveUrl(server, ch, st)
                    line("== live ${if (st == 1) "main" else "sub"}  ${RtspProbe.hide(u)}")
                    line(RtspProbe.full(u))
                }
                line("")
                line("== live url  ${Hik.liveUrl(server, ch, 1, false)}")

                line("== RTSP OPTIONS on port ${server.rtspPort}")
                line(nvr.rtspProbe())
                line("")
                line("== done")
                return
            }
            kind == "camera" -> {
                for (st in 1..2) {
                    // The camera stream URLs are probed before the server line is written, so they
                    // appear first in this branch.
                    val u = nvr.cameraRtspUrl(st, true)
                    line("== camera stream$st  ${RtspProbe.hide(u)}")
                    line(RtspProbe.full(u))
                }

                line("server ${server.baseUrl}  rtsp:${server.rtspPort}  user=${server.user}")
                line("")

                // The snapshot is requested with no authentication.
                val snap = nvr.get(nvr.cameraSnapshotPath(), Nvr.Auth.NONE, binary = true)
                line("== camera snapshot")
                line(if (snap.error != null) "ERROR ${snap.error}"
                     else "status ${snap.code}  ${snap.headers["content-type"].orEmpty()}  bytes ${snap.body.size}")
                line("")

                line("== RTSP OPTIONS on port ${server.rtspPort}")
                line(nvr.rtspProbe())
                line("")
                line("== done")
                return
            }
        }
        line("server ${server.baseUrl}  rtsp:${server.rtspPort}  user=${server.user}")
        line("")

        // Each auth mode by itself, so the answers can be compared.
        show("getDevice (no auth)", nvr.get(nvr.devicesPath(), Nvr.Auth.NONE))
        show("getDevice (basic)", nvr.get(nvr.devicesPath(), Nvr.Auth.BASIC))
        show("getDevice (digest)", nvr.get(nvr.devicesPath(), Nvr.Auth.DIGEST))

        // This request uses the default auth. A failed answer gives an empty device list rather
        // than an error.
        val devices = nvr.get(nvr.devicesPath()).takeIf { it.ok }?.let { Nvr.parseDevices(it.text) }.orEmpty()
        line("== parsed devices: ${devices.size}")
        for (d in devices.take(40)) {
            // Address details are shown only when the detected kind is not nvr.
            val direct = if (d.direct && kind != "nvr")
                "  direct ${d.host} http:${d.httpPort} rtsp:${d.rtspPort} user=${d.user}" else ""
            line("  #${d.id}  ${d.name}$direct")
        }
        line("")

        // A device listed with its own address is asked for a snapshot directly.
        val cameraEntry = if (kind == "nvr") null
            else devices.firstOrNull { it.direct }
        if (cameraEntry != null) {
            val camAddr = cameraEntry.asServer()
            val cam = Nvr(camAddr)
            val r = cam.get(cam.cameraSnapshotPath(), Nvr.Auth.NONE, binary = true)
            line("== camera snapshot #${cameraEntry.id} at ${cameraEntry.host}")
            if (r.error != null) line("ERROR ${r.error}")
            else line("status ${r.code}  ${r.headers["content-type"].orEmpty()}  bytes ${r.body.size}")
            line("")
        }

        show("getProductInfo", nvr.get("/Media/Product/getProductInfo"))
        show("getView", nvr.get("/Media/View/getView"))
        show("getUser", nvr.get("/Media/UserGroup/getUser"))

        // With no parsed devices, device id 1 is used for all the stream and snapshot checks
        // below.
        val did = devices.firstOrNull()?.id ?: 1
        show("Snapshot deviceid=$did", nvr.get(nvr.snapshotPath(did), binary = true))
        // The second snapshot asks for a 640x360 size, to compare with the default size.
        show("Snapshot 640x360 deviceid=$did", nvr.get(nvr.snapshotPath(did, 640, 360), binary = true))

        // Both live stream answers are capped at 64 KiB and dumped by probe() to show their start
        // codes and bytes.
        probe("live stream via NVR deviceid=$did streamid=1",
            nvr.get(nvr.liveStreamPath(did, 1), maxBytes = 64 * 1024))
        probe("live stream via NVR deviceid=$did (no streamid)",
            nvr.get("/Media/Streaming?deviceid=$did", maxBytes = 64 * 1024))

        // First device with an ONVIF profile token in the view or user lists.
        val onvifDid = Nvr.parseProfileTokens(
            nvr.get("/Media/View/getView").text + nvr.get("/Media/UserGroup/getUser").text)
            .entries.firstOrNull()
        if (onvifDid != null) {
            line("== ONVIF camera on this server: #${onvifDid.key}  token=${onvifDid.value}")
            val info = nvr.get("/Media/Device/getDevice?deviceid=${onvifDid.key}")
            line("status ${info.code}  bytes ${info.body.size}")
            // Passwords in the device XML are masked, and at most 3500 characters are printed.
            line(redact(info.text).take(3500))
            line("")
        }

        // Both streams are tried for the same device id.
        line("== first frame via server, stream 1: " +
            AcFormat.firstFrame(server, nvr.liveStreamPath(did, 1)))
        line("== first frame via server, stream 2: " +
            AcFormat.firstFrame(server, nvr.liveStreamPath(did, 2)))
        line("")

        // The playback probe comes last because it can block for up to about 16 s. The RTSP
        // OPTIONS check follows it.
        playbackProbe(nvr, did)
        line("== RTSP OPTIONS on port ${server.rtspPort}")
        line(nvr.rtspProbe())
        line("")
        line("== done")
    }
}
