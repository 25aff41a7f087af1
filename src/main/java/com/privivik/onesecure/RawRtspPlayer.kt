/*
 * Plays a live H.264 or H.265 stream from an RTSP server onto a SurfaceView, with no media library
 * beyond MediaCodec. start launches one worker thread that parses the URL, runs DESCRIBE, SETUP
 * and PLAY over a TCP control socket, then receives RTP either interleaved on that socket or on a
 * UDP socket. Packets are reassembled into NAL units, grouped into access units by RTP timestamp
 * or marker bit, and fed to a decoder that is created once parameter sets and a valid Surface
 * exist. The worker shares the fields below with the main thread; stop and fail end the session,
 * and each callback is posted to the main looper.
 */
package com.privivik.onesecure

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import java.util.Locale

/**
 * Minimal on-device RTSP client:
 * RTSP over TCP or UDP + RTP depacketization, then MediaCodec decode to SurfaceView.
 */
class RawRtspPlayer(
    private val surfaceView: SurfaceView,
    private val onState: (String) -> Unit,
    private val onSize: (Int, Int) -> Unit,
    private val onFirstFrame: () -> Unit,
    private val onFail: (String) -> Unit
) {
    /**
     * Current worker; fail and the finally block compare against it so a worker replaced by a
     * later start stays silent.
     */
    @Volatile private var thread: Thread? = null
    @Volatile private var running = false
    /**
     * Published so stop can close them from another thread, which unblocks a worker waiting in
     * connect, read or receive.
     */
    @Volatile private var tcpSock: Socket? = null
    @Volatile private var udpSock: DatagramSocket? = null
    /**
     * Count of frames released to the Surface; zero means no picture yet, which decides between
     * onFail and onState in fail and drives the no-picture timer.
     */
    @Volatile private var rendered = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread 8 s after start; it fires only while the session runs with nothing
     * rendered, and calls stop itself before reporting, so it does not go through fail.
     */
    private val noPicture = Runnable {
        if (running && rendered == 0L) { stop(); onFail(L.t(R.string.no_picture_timeout)) }
    }

    /**
     * Any previous session is torn down first, so each call leaves exactly one worker and one
     * pending timer.
     */
    fun start(url: String, useTcp: Boolean) {
        stop()
        running = true
        rendered = 0L
        main.postDelayed(noPicture, 8000L)
        thread = Thread { runLoop(url, useTcp) }
        thread?.start()
    }

    /**
     * Closing the sockets is what actually stops a blocked worker; the interrupt only reaches
     * sleeps such as the Surface wait. Clearing running first makes the worker's catch block skip
     * its error report.
     */
    fun stop() {
        running = false
        main.removeCallbacks(noPicture)
        try { tcpSock?.close() } catch (_: Exception) {}
        try { udpSock?.close() } catch (_: Exception) {}
        tcpSock = null
        udpSock = null
        thread?.interrupt()
        thread = null
    }

    /**
     * Posts to the main looper; every listener callback from the worker goes through here.
     */
    private fun ui(block: () -> Unit) { main.post(block) }

    /**
     * Reports at most once per session, because running is cleared before posting.
     */
    private fun fail(msg: String) {
        // A worker that a later start replaced speaks no more for this player.
        if (!running || Thread.currentThread() !== thread) return
        running = false
        main.removeCallbacks(noPicture)
        // A failure before any picture is reported as a failure; after a picture has been shown it
        // is passed to onState instead.
        if (rendered == 0L) ui { onFail(msg) } else ui { onState(msg) }
    }

    private fun runLoop(url: String, useTcp: Boolean) {
        // Credentials are taken from the raw user info and URL-decoded; the request URL rebuilt
        // below carries no credentials, and the port defaults to 554.
        val u = try { URI(url) } catch (e: Exception) { fail(""); return }
        val host = u.host ?: run { fail(""); return }
        val port = if (u.port > 0) u.port else 554
        val userInfo = u.rawUserInfo ?: ""
        val user = java.net.URLDecoder.decode(userInfo.substringBefore(":"), "UTF-8")
        // With no colon in the user info the password is empty and the whole user info becomes the
        // user name.
        val pass = java.net.URLDecoder.decode(userInfo.substringAfter(":", ""), "UTF-8")
        val path = (u.rawPath ?: "").ifEmpty { "/" }
        val query = u.rawQuery?.let { "?$it" } ?: ""
        val clean = "rtsp://$host:$port$path$query"

        var sock: Socket? = null
        var rtpSock: DatagramSocket? = null
        var codec: MediaCodec? = null
        try {
            ui { onState(L.t(R.string.connecting)) }
            // Stored in tcpSock before connecting so stop can abort a connect that is still
            // pending.
            val s = Socket().also { tcpSock = it }
            sock = s
            s.connect(InetSocketAddress(host, port), 5000)
            // Reads on the control socket time out every 5 s; the TCP receive loop relies on this
            // to run keep-alives and its stall check.
            s.soTimeout = 5000
            val hin = BufferedInputStream(s.getInputStream(), 256 * 1024)
            val hout = s.getOutputStream()
            // cseq numbers every request sent on this socket; nc is the digest nonce count,
            // restarted whenever a new challenge arrives.
            var cseq = 0; var nc = 0
            // Last authentication challenge from the server; once set, every later request,
            // keep-alive and teardown is signed with it.
            var challenge: String? = null

            // Digest challenges are answered through Nvr.digestAuthorization with an incremented
            // nonce count; any other challenge gets Basic credentials.
            fun auth(ch: String, m: String, target: String): String {
                return if (ch.contains("digest", true)) {
                    nc++; Nvr.digestAuthorization(ch, m, target, user, pass, "", nc)
                } else "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray(Charsets.UTF_8))
            }
            // The extra headers must each end in CRLF; the blank line appended last ends the
            // request.
            fun send(m: String, target: String, extra: String, a: String?) {
                cseq++
                val req = "$m $target RTSP/1.0\r\nCSeq: $cseq\r\nUser-Agent: OneSecure\r\n$extra" +
                    (if (a != null) "Authorization: $a\r\n" else "") + "\r\n"
                hout.write(req.toByteArray(Charsets.UTF_8)); hout.flush()
            }
            // Skips lines until one starts with RTSP/, so stray text before the status line is
            // ignored. Header names are lower-cased for lookup, and a body is read only when
            // Content-Length is between 1 and 999,999.
            fun resp(): Triple<String, Map<String, String>, String> {
                var line = readLine(hin) ?: throw EOFException("RTSP closed")
                while (line.isEmpty() || !line.startsWith("RTSP/")) {
                    line = readLine(hin) ?: throw EOFException("RTSP closed")
                }
                val h = HashMap<String, String>()
                while (true) {
                    val l = readLine(hin) ?: break
                    if (l.isEmpty()) break
                    val i = l.indexOf(':')
                    if (i > 0) h[l.substring(0, i).trim().lowercase(Locale.ROOT)] = l.substring(i + 1).trim()
                }
                val clen = h["content-length"]?.toIntOrNull() ?: 0
                val body = if (clen > 0 && clen < 1_000_000) ByteArray(clen).also { readFully(hin, it, 0, clen) }.toString(Charsets.UTF_8) else ""
                return Triple(line, h, body)
            }
            // Sends once; a 401 that carries WWW-Authenticate is retried exactly once with fresh
            // credentials, but only if a user name was given. Without one, the 401 is returned to
            // the caller.
            fun ask(m: String, target: String, extra: String): Triple<String, Map<String, String>, String> {
                send(m, target, extra, challenge?.let { auth(it, m, target) })
                val r = resp()
                val www = r.second["www-authenticate"]
                if (r.first.contains(" 401") && www != null && user.isNotEmpty()) {
                    challenge = www; nc = 0
                    send(m, target, extra, auth(www, m, target))
                    return resp()
                }
                return r
            }

            val d = ask("DESCRIBE", clean, "Accept: application/sdp\r\n")
            if (!d.first.contains(" 200")) { fail("DESCRIBE ${d.first}"); return }
            // The SDP is normalised to LF so the multi-line regexes and the section split see one
            // line ending.
            val sdp = d.third.replace("\r\n", "\n")
            val videoSection = extractVideoSection(sdp) ?: run { fail("No video track in SDP"); return }
            val videoInfo = parseVideoFormat(videoSection) ?: run { fail("Unsupported video codec in SDP"); return }
            val videoPt = videoInfo.pt
            val isHevc = videoInfo.isHevc
            val sdpVps = videoInfo.vps
            val sdpSps = videoInfo.sps
            val sdpPps = videoInfo.pps
            // Content-Base, when present, becomes the base for track URLs and the first PLAY
            // target.
            val contentBase = d.second["content-base"]?.trim()?.takeIf { it.isNotEmpty() }
            val playTarget = contentBase ?: clean
            val control = Regex("(?m)^a=control:(\\S+)").find(videoSection)?.groupValues?.get(1)?.trim() ?: ""
            val trackCandidates = resolveTrackUrls(clean, contentBase, control)

            // For UDP an ephemeral port p is bound before SETUP and offered as client_port p to
            // p+1; RTP is received on p. The 1 s timeout lets the UDP loop wake for keep-alives.
            val transportReq = if (useTcp) "RTP/AVP/TCP;unicast;interleaved=0-1" else {
                val u = DatagramSocket(0)
                u.soTimeout = 1000
                u.receiveBufferSize = 512 * 1024
                udpSock = u
                rtpSock = u
                val p = u.localPort
                "RTP/AVP;unicast;client_port=$p-${p + 1}"
            }
            // Each candidate track URL is tried in order until one returns 200; the last response
            // is kept for the check below.
            var su = ask("SETUP", trackCandidates.first(), "Transport: $transportReq\r\n")
            if (!su.first.contains(" 200") && trackCandidates.size > 1) {
                for (cand in trackCandidates.drop(1)) {
                    su = ask("SETUP", cand, "Transport: $transportReq\r\n")
                    if (su.first.contains(" 200")) break
                }
            }
            if (!su.first.contains(" 200")) { fail("SETUP ${su.first}"); return }
            val sessionRaw = su.second["session"] ?: ""
            // Only the session id before the first semicolon is echoed back. The server timeout is
            // clamped to 15 to 300 s and defaults to 60.
            val session = sessionRaw.substringBefore(";").trim()
            val timeoutSec = Regex("(?i)timeout=(\\d+)").find(sessionRaw)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(15, 300) ?: 60
            // The channel the server assigned in its Transport reply; interleaved frames on other
            // channels are discarded.
            val interleavedChannel = Regex("(?i)interleaved=(\\d+)").find(su.second["transport"] ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val clockRange = Regex("(?im)^a=range:clock=([^\\r\\n]+)").find(sdp)?.groupValues?.get(1)?.trim()
            // Range headers tried in order: the SDP clock range if any, then npt from zero, then
            // none.
            val rangeCandidates = mutableListOf<String>()
            if (!clockRange.isNullOrEmpty()) rangeCandidates.add("Range: clock=$clockRange\r\n")
            rangeCandidates.add("Range: npt=0.000-\r\n")
            rangeCandidates.add("")

            var pl: Triple<String, Map<String, String>, String>? = null
            var activePlayTarget = playTarget
            // distinct collapses the list to one entry when there is no Content-Base.
            val playTargets = listOf(playTarget, clean).distinct()
            var playOk = false
            // Every target is tried with every Range variant; the first 200 fixes
            // activePlayTarget, which keep-alives and teardown then use.
            for (pt in playTargets) {
                for (rng in rangeCandidates) {
                    val r = ask("PLAY", pt, "Session: $session\r\n$rng")
                    pl = r
                    if (r.first.contains(" 200")) { activePlayTarget = pt; playOk = true; break }
                }
                if (playOk) break
            }
            if (pl == null || !pl.first.contains(" 200")) { fail("PLAY ${pl?.first ?: "failed"}"); return }

            // The decoder is created lazily once the parameter sets and a valid Surface are available.
            ui { onState(L.t(R.string.waiting_keyframe)) }

            // Seeded from the SDP; onNal replaces them with any parameter sets that arrive in the
            // stream.
            var sps: ByteArray? = sdpSps; var pps: ByteArray? = sdpPps; var vps: ByteArray? = sdpVps
            var configured = false
            // Frames before the first keyframe are not fed to the decoder.
            var gotKey = false
            var frames = 0L
            // PTS follows the stream's 90 kHz RTP clock: [firstTs] anchors ptsUs=0, [lastTs]/[basePtsUs]
            // advance by the RTP timestamp delta; a delta of 10 s or more counts as a single frame (~33 ms).
            var firstTs = -1L
            var basePtsUs = 0L
            var lastTs = -1L
            val info = MediaCodec.BufferInfo()
            val frameBuf = ByteArrayOutputStream(256 * 1024)
            var frameTs = -1L
            val fuBuf = ByteArrayOutputStream(256 * 1024)
            var fuActive = false
            var lastFuSeq = -1
            var lastKeepAlive = System.currentTimeMillis()
            var lastPacketAt = System.currentTimeMillis()

            // Prefixes each NAL with a four-byte start code, the form used for both the codec
            // config buffers and the decoder input.
            fun writeAnnexB(out: ByteArrayOutputStream, nal: ByteArray) {
                out.write(0); out.write(0); out.write(0); out.write(1); out.write(nal)
            }

            // Returns false and drops the access unit while SPS or PPS, or VPS for H.265, is
            // missing. It also returns false after calling fail when the decoder cannot handle the
            // size or no Surface appears within 2.5 s.
            fun configureDecoderIfReady(firstFrameBytes: ByteArray): Boolean {
                if (configured) return true
                val curSps = sps ?: return false
                val curPps = pps ?: return false
                val curVps = vps
                if (isHevc && curVps == null) return false
                // Falls back to 1920x1080 when the SPS cannot be parsed.
                val dims = (if (isHevc) AcFormat.hevcSpsSize(curSps) else AcFormat.spsSize(curSps)) ?: Pair(1920, 1080)
                val mime = if (isHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
                if (!AcFormat.decoderSupports(dims.first, dims.second, mime)) {
                    fail(L.t(R.string.cannot_decode, if (isHevc) "H.265" else "H.264", dims.first, dims.second))
                    return false
                }
                val holder = surfaceView.holder
                val deadline = System.currentTimeMillis() + 2500
                while (running && (holder.surface == null || !holder.surface.isValid) &&
                    System.currentTimeMillis() < deadline
                ) {
                    try { Thread.sleep(40) } catch (_: InterruptedException) { fail("Surface unavailable"); return false }
                }
                val surf = holder.surface
                if (surf == null || !surf.isValid) { fail("Surface unavailable"); return false }

                val format = MediaFormat.createVideoFormat(mime, dims.first, dims.second).apply {
                    // Input buffers are sized to at least 2,000,000 bytes, or twice the first
                    // access unit if that is larger.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxOf(2_000_000, firstFrameBytes.size * 2))
                    if (isHevc) {
                        // H.265 takes VPS, SPS and PPS together in csd-0; H.264 takes SPS in csd-0
                        // and PPS in csd-1.
                        val csd = ByteArrayOutputStream()
                        writeAnnexB(csd, curVps!!); writeAnnexB(csd, curSps); writeAnnexB(csd, curPps)
                        setByteBuffer("csd-0", ByteBuffer.wrap(csd.toByteArray()))
                    } else {
                        val sc = ByteArrayOutputStream(); writeAnnexB(sc, curSps)
                        val pc = ByteArrayOutputStream(); writeAnnexB(pc, curPps)
                        setByteBuffer("csd-0", ByteBuffer.wrap(sc.toByteArray()))
                        setByteBuffer("csd-1", ByteBuffer.wrap(pc.toByteArray()))
                    }
                }
                val dec = MediaCodec.createDecoderByType(mime)
                dec.configure(format, surf, null, 0)
                dec.start()
                codec = dec
                configured = true
                ui { onSize(dims.first, dims.second) }
                return true
            }

            // The first timestamp maps to 0. After that, each step is the unsigned 32-bit
            // difference from the previous timestamp. Example: a step of 3000 ticks gives 3000 *
            // 1,000,000 / 90,000 = 33,333 us. A wrap from 0xFFFFFF00 to 10 gives 266 ticks, or
            // 2,955 us. A backward jump masks to a huge value and falls back to 33,333 us.
            fun computePtsUs(ts: Long): Long {
                if (firstTs < 0) {
                    firstTs = ts; lastTs = ts; basePtsUs = 0L
                    return 0L
                }
                val dTs = (ts - lastTs) and 0xFFFFFFFFL
                lastTs = ts
                val deltaUs = if (dTs in 0 until 900_000) dTs * 1_000_000L / 90_000L else 1_000_000L / 30L
                basePtsUs += deltaUs
                return basePtsUs
            }

            // Returns false only when the session should end. A false return propagates through
            // handleRtp and stops the receive loop.
            fun flushAccessUnit(ts: Long): Boolean {
                if (frameBuf.size() == 0) return true
                // The buffer is reset at once, so an access unit that is dropped below is simply
                // lost.
                var au = frameBuf.toByteArray()
                frameBuf.reset()
                val isKey = AcFormat.isKey(au, isHevc)
                if (!configured) {
                    // Leave the decoder idle until parameter sets have arrived.
                    if (!configureDecoderIfReady(au)) return running
                }
                if (!gotKey) {
                    if (!isKey) return true   // wait for the first IDR; don't feed P-frames first
                    gotKey = true
                }
                // The first keyframe fed to the decoder gets the current parameter sets prepended
                // in-band, in addition to the codec config.
                if (frames == 0L && isKey && sps != null && pps != null && (!isHevc || vps != null)) {
                    val merged = ByteArrayOutputStream(au.size + 256)
                    if (isHevc) writeAnnexB(merged, vps!!)
                    writeAnnexB(merged, sps!!)
                    writeAnnexB(merged, pps!!)
                    merged.write(au)
                    au = merged.toByteArray()
                }
                val dec = codec ?: return true
                val ptsUs = computePtsUs(ts)
                // Waits up to 100 ms for an input buffer. If none comes, the access unit is
                // dropped, but output is still drained.
                val inIdx = dec.dequeueInputBuffer(100000)
                if (inIdx >= 0) {
                    val inBuf = dec.getInputBuffer(inIdx)
                    if (inBuf != null && inBuf.capacity() >= au.size) {
                        inBuf.clear()
                        inBuf.put(au)
                        val flags = if (isKey) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        dec.queueInputBuffer(inIdx, 0, au.size, ptsUs, flags)
                        frames++
                    } else {
                        // An access unit too large for the buffer is replaced by an empty input so
                        // the index goes back to the codec; frames is not counted.
                        dec.queueInputBuffer(inIdx, 0, 0, ptsUs, 0)
                    }
                }
                // Drains every ready output without waiting, rendering each one. The first render
                // cancels the no-picture timer and clears the state text.
                while (true) {
                    val outIdx = dec.dequeueOutputBuffer(info, 0)
                    if (outIdx >= 0) {
                        dec.releaseOutputBuffer(outIdx, true)
                        if (rendered == 0L) {
                            main.removeCallbacks(noPicture)
                            ui { onFirstFrame(); onState("") }
                        }
                        rendered++
                    } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = dec.outputFormat
                        val ow = f.getInteger(MediaFormat.KEY_WIDTH)
                        val oh = f.getInteger(MediaFormat.KEY_HEIGHT)
                        if (ow > 0 && oh > 0) ui { onSize(ow, oh) }
                    } else break
                }
                // More than 90 frames queued without anything rendered: treat the stream as undecodable.
                if (rendered == 0L && frames > 90) {
                    fail(L.t(R.string.decode_failed))
                    return false
                }
                return true
            }

            // Parameter-set NALs are stored, not queued, so they only take effect through
            // configuration or the first-keyframe prefix. Of the rest, H.265 types 0 to 31 and
            // H.264 types 1 to 5 are appended to the current access unit; others are dropped.
            fun onNal(nal: ByteArray) {
                if (nal.isEmpty()) return
                if (isHevc) {
                    if (nal.size < 2) return
                    val nt = (nal[0].toInt() shr 1) and 0x3F
                    when (nt) {
                        32 -> { vps = nal; return }
                        33 -> { sps = nal; return }
                        34 -> { pps = nal; return }
                        else -> { if (nt in 0..31) writeAnnexB(frameBuf, nal) }
                    }
                } else {
                    val nt = nal[0].toInt() and 0x1F
                    when (nt) {
                        7 -> { sps = nal; return }
                        8 -> { pps = nal; return }
                        else -> { if (nt in 1..5) writeAnnexB(frameBuf, nal) }
                    }
                }
            }

            // Returns false only to stop the receive loop. Short, non-version-2, malformed and
            // other-payload-type packets are skipped with true.
            fun handleRtp(pkt: ByteArray, len: Int): Boolean {
                if (len < 12) return true
                val v = (pkt[0].toInt() ushr 6) and 0x3
                if (v != 2) return true
                val padding = (pkt[0].toInt() and 0x20) != 0
                val ext = (pkt[0].toInt() and 0x10) != 0
                val cc = pkt[0].toInt() and 0x0F
                val marker = (pkt[1].toInt() and 0x80) != 0
                val pt = pkt[1].toInt() and 0x7F
                if (pt != videoPt) return true
                val seq = ((pkt[2].toInt() and 0xFF) shl 8) or (pkt[3].toInt() and 0xFF)
                // 32-bit RTP timestamp
                val ts = ((pkt[4].toLong() and 0xFF) shl 24) or
                    ((pkt[5].toLong() and 0xFF) shl 16) or
                    ((pkt[6].toLong() and 0xFF) shl 8) or
                    (pkt[7].toLong() and 0xFF)
                // The payload starts after the fixed 12 bytes and the CSRC list. An extension
                // header adds 4 bytes plus its stated length in 32-bit words.
                var off = 12 + cc * 4
                if (ext) {
                    if (off + 4 > len) return true
                    val extWords = ((pkt[off + 2].toInt() and 0xFF) shl 8) or (pkt[off + 3].toInt() and 0xFF)
                    off += 4 + extWords * 4
                }
                var end = len
                // The last payload byte gives the padding length, which is cut from the end.
                if (padding && end > off) {
                    val padLen = pkt[end - 1].toInt() and 0xFF
                    end -= padLen
                }
                if (off >= end) return true
                // A new timestamp closes the previous access unit before this packet's data is
                // added, for streams that never set the marker bit.
                if (frameTs >= 0 && ts != frameTs && frameBuf.size() > 0) {
                    if (!flushAccessUnit(frameTs)) return false
                }
                frameTs = ts
                if (isHevc) {
                    if (off + 2 > end) return true
                    val b0 = pkt[off].toInt() and 0xFF
                    val b1 = pkt[off + 1].toInt() and 0xFF
                    val nt = (b0 shr 1) and 0x3F
                    when {
                        // A single NAL packet; it also cancels any fragment in progress.
                        nt in 0..47 -> { fuActive = false; onNal(pkt.copyOfRange(off, end)) }
                        // Aggregation packet: after the 2-byte payload header, each NAL has a
                        // 16-bit length prefix. Parsing stops at a zero length or one that runs
                        // past the payload.
                        nt == 48 -> {
                            fuActive = false
                            var p = off + 2
                            while (p + 2 <= end) {
                                val sz = ((pkt[p].toInt() and 0xFF) shl 8) or (pkt[p + 1].toInt() and 0xFF)
                                p += 2
                                if (sz <= 0 || p + sz > end) break
                                onNal(pkt.copyOfRange(p, p + sz))
                                p += sz
                            }
                        }
                        // Fragmentation unit: the third byte holds start, end and the original
                        // type. The start fragment rebuilds the 2-byte NAL header by keeping bits
                        // of the payload header and putting the original type in bits 1 to 6.
                        nt == 49 && off + 3 <= end -> {
                            val fuHdr = pkt[off + 2].toInt() and 0xFF
                            val s = (fuHdr and 0x80) != 0
                            val e = (fuHdr and 0x40) != 0
                            val fuType = fuHdr and 0x3F
                            if (s) {
                                fuBuf.reset()
                                fuBuf.write((b0 and 0x81) or (fuType shl 1))
                                fuBuf.write(b1)
                                fuBuf.write(pkt, off + 3, end - (off + 3))
                                fuActive = true
                                lastFuSeq = seq
                            } else if (fuActive) {
                                // Continuation fragments must arrive in consecutive sequence
                                // order, modulo 65536; a gap discards the whole partial NAL.
                                if (seq == ((lastFuSeq + 1) and 0xFFFF)) {
                                    fuBuf.write(pkt, off + 3, end - (off + 3))
                                    lastFuSeq = seq
                                } else { fuActive = false; fuBuf.reset() }
                            }
                            // The NAL is emitted only at the end fragment of an unbroken run.
                            if (e && fuActive) { fuActive = false; onNal(fuBuf.toByteArray()); fuBuf.reset() }
                        }
                    }
                } else {
                    val b0 = pkt[off].toInt() and 0xFF
                    val nt = b0 and 0x1F
                    when {
                        // Same scheme for H.264 with a 1-byte header: type 24 aggregates NALs
                        // after one header byte. Type 28 fragments keep the top three header bits
                        // and take the original type from the fragment header.
                        nt in 1..23 -> { fuActive = false; onNal(pkt.copyOfRange(off, end)) }
                        nt == 24 -> {
                            fuActive = false
                            var p = off + 1
                            while (p + 2 <= end) {
                                val sz = ((pkt[p].toInt() and 0xFF) shl 8) or (pkt[p + 1].toInt() and 0xFF)
                                p += 2
                                if (sz <= 0 || p + sz > end) break
                                onNal(pkt.copyOfRange(p, p + sz))
                                p += sz
                            }
                        }
                        // Continuation fragments must follow in consecutive sequence order, modulo
                        // 65536; otherwise the partial NAL is discarded.
                        nt == 28 && off + 2 <= end -> {
                            val fuHdr = pkt[off + 1].toInt() and 0xFF
                            val s = (fuHdr and 0x80) != 0
                            val e = (fuHdr and 0x40) != 0
                            val fuType = fuHdr and 0x1F
                            if (s) {
                                fuBuf.reset()
                                fuBuf.write((b0 and 0xE0) or fuType)
                                fuBuf.write(pkt, off + 2, end - (off + 2))
                                fuActive = true
                                lastFuSeq = seq
                            } else if (fuActive) {
                                if (seq == ((lastFuSeq + 1) and 0xFFFF)) {
                                    fuBuf.write(pkt, off + 2, end - (off + 2))
                                    lastFuSeq = seq
                                } else { fuActive = false; fuBuf.reset() }
                            }
                            if (e && fuActive) { fuActive = false; onNal(fuBuf.toByteArray()); fuBuf.reset() }
                        }
                    }
                }
                // The marker bit closes the access unit unless a fragment is still open.
                if (marker && !fuActive && frameBuf.size() > 0) {
                    if (!flushAccessUnit(frameTs)) return false
                }
                return true
            }

            // Sends GET_PARAMETER at half the server timeout, but no more often than every 10 s.
            // For example, a 60 s timeout gives 30 s, and 15 s gives 10 s. The reply is never read
            // here; the TCP loop skips it as a text response.
            fun maybeKeepAlive() {
                val keepAliveMs = maxOf(10_000L, timeoutSec * 1000L / 2)
                val now = System.currentTimeMillis()
                if (session.isNotEmpty() && now - lastKeepAlive >= keepAliveMs) {
                    lastKeepAlive = now
                    try {
                        send("GET_PARAMETER", activePlayTarget, "Session: $session\r\n", challenge?.let { auth(it, "GET_PARAMETER", activePlayTarget) })
                    } catch (_: Exception) {}
                }
            }

            // The control socket carries both RTP and RTSP replies, so the first byte decides how
            // the rest is read.
            if (useTcp) {
                val header = ByteArray(3)
                var pkt = ByteArray(65536)
                while (running) {
                    maybeKeepAlive()
                    val b: Int = try { hin.read() } catch (e: SocketTimeoutException) {
                        // A read timeout is normal. The session fails only once 12 s have passed
                        // since the last RTP packet on the video channel.
                        if (System.currentTimeMillis() - lastPacketAt > 12000) { fail(L.t(R.string.no_picture_timeout)); return }
                        continue
                    }
                    if (b < 0) { fail(L.t(R.string.stream_ended)); return }
                    // A byte of 36 is followed by a 3-byte header: the channel, then a 16-bit
                    // big-endian length of the data that follows. The packet buffer grows when
                    // needed and is reused.
                    if (b == 36) {
                        readFully(hin, header, 0, 3)
                        val ch = header[0].toInt() and 0xFF
                        val size = ((header[1].toInt() and 0xFF) shl 8) or (header[2].toInt() and 0xFF)
                        if (size > pkt.size) pkt = ByteArray(size)
                        readFully(hin, pkt, 0, size)
                        if (ch == interleavedChannel) {
                            lastPacketAt = System.currentTimeMillis()
                            if (!handleRtp(pkt, size)) return
                        }
                    } else if (b == 82) {
                        readLine(hin) ?: break
                        var contentLen = 0
                        while (true) {
                            val hl = readLine(hin) ?: break
                            if (hl.isEmpty()) break
                            val idx = hl.indexOf(':')
                            if (idx > 0 && hl.substring(0, idx).trim().equals("content-length", true)) {
                                contentLen = hl.substring(idx + 1).trim().toIntOrNull() ?: 0
                            }
                        }
                        if (contentLen > 0 && contentLen < 1_000_000) {
                            skipFully(hin, contentLen)
                        }
                    }
                }
            } else {
                val buf = ByteArray(65536)
                val dp = DatagramPacket(buf, buf.size)
                // Each receive waits at most 1 s. The session fails after 10 s with no datagram.
                while (running) {
                    maybeKeepAlive()
                    try {
                        rtpSock!!.receive(dp)
                        lastPacketAt = System.currentTimeMillis()
                        if (!handleRtp(dp.data, dp.length)) return
                    } catch (e: SocketTimeoutException) {
                        if (System.currentTimeMillis() - lastPacketAt > 10000) { fail(L.t(R.string.no_picture_timeout)); return }
                    }
                }
            }

            // Sent only when the loop ends normally; write errors are ignored because the socket
            // is about to close.
            if (session.isNotEmpty()) {
                try {
                    send("TEARDOWN", activePlayTarget, "Session: $session\r\n", challenge?.let { auth(it, "TEARDOWN", activePlayTarget) })
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            // Checking running keeps an error caused by stop closing the sockets from being
            // reported.
            if (running) fail(L.t(R.string.rtsp_error, "${e.javaClass.simpleName}: ${e.message ?: ""}"))
        } finally {
            // Only the current worker cancels the timer, so a replaced worker leaves the newer
            // session's timer in place.
            if (Thread.currentThread() === thread) main.removeCallbacks(noPicture)
            // The decoder and the local sockets are released on every exit path, including early
            // returns after fail.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { rtpSock?.close() } catch (_: Exception) {}
            try { sock?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Video track data taken from the SDP; any parameter set is null when the SDP lacks it or its
     * Base64 does not decode.
     */
    private data class VideoTrackInfo(
        val pt: Int, val isHevc: Boolean, val vps: ByteArray?, val sps: ByteArray?, val pps: ByteArray?
    )

    private fun resolveTrackUrls(clean: String, contentBase: String?, control: String): List<String> {
        val base = contentBase ?: clean
        return when {
            control.startsWith("rtsp://", ignoreCase = true) -> listOf(control)
            control.isEmpty() || control == "*" -> listOf(base)
            else -> {
                val relative = control.trimStart('/')
                val baseJoined = base.substringBefore("?").trimEnd('/')
                val query = when {
                    base.contains("?") -> "?" + base.substringAfter("?")
                    clean.contains("?") -> "?" + clean.substringAfter("?")
                    else -> ""
                }
                buildList {
                    add("$baseJoined/$relative")
                    if (query.isNotEmpty()) add("$baseJoined/$relative$query")
                }.distinct()
            }
        }
    }

    /**
     * Returns the text from the first m=video line up to, but not including, the next media line,
     * or up to the end of the SDP.
     */
    private fun extractVideoSection(sdp: String): String? {
        val videoStart = sdp.indexOf("m=video")
        if (videoStart < 0) return null
        val fromVideo = sdp.substring(videoStart)
        val nextM = fromVideo.indexOf("\nm=", startIndex = 1)
        return if (nextM > 0) fromVideo.substring(0, nextM) else fromVideo
    }

    private fun parseVideoFormat(section: String): VideoTrackInfo? {
        // Use the first match whose encoding name is H.264 or H.265, not simply the first payload type.
        val rtpMaps = Regex("(?m)^a=rtpmap:(\\d+)\\s+([^/\\s]+)").findAll(section)
        var pt = -1
        var isHevc = false
        for (m in rtpMaps) {
            val p = m.groupValues[1].toIntOrNull() ?: continue
            when (m.groupValues[2].uppercase(Locale.ROOT)) {
                "H265", "HEVC" -> { pt = p; isHevc = true; break }
                "H264", "AVC" -> { pt = p; isHevc = false; break }
            }
        }
        if (pt < 0) return null
        var vps: ByteArray? = null; var sps: ByteArray? = null; var pps: ByteArray? = null
        // Only the fmtp line for the chosen payload type is read. H.265 takes separate VPS, SPS
        // and PPS values; H.264 takes the first two comma-separated values as SPS and PPS.
        val fmtp = Regex("(?m)^a=fmtp:" + pt + "\\s+(.*)$").find(section)?.groupValues?.get(1) ?: ""
        if (fmtp.isNotEmpty()) {
            if (isHevc) {
                vps = decodeBase64OrNull(Regex("(?i)sprop-vps=([^;\\s]+)").find(fmtp)?.groupValues?.get(1))
                sps = decodeBase64OrNull(Regex("(?i)sprop-sps=([^;\\s]+)").find(fmtp)?.groupValues?.get(1))
                pps = decodeBase64OrNull(Regex("(?i)sprop-pps=([^;\\s]+)").find(fmtp)?.groupValues?.get(1))
            } else {
                val ps = Regex("(?i)sprop-parameter-sets=([^;\\s]+)").find(fmtp)?.groupValues?.get(1)
                ps?.split(",")?.let { parts ->
                    if (parts.isNotEmpty()) sps = decodeBase64OrNull(parts[0])
                    if (parts.size >= 2) pps = decodeBase64OrNull(parts[1])
                }
            }
        }
        return VideoTrackInfo(pt, isHevc, vps, sps, pps)
    }

    /**
     * Blank or undecodable input gives null, so the stream must supply those parameter sets
     * in-band.
     */
    private fun decodeBase64OrNull(v: String?): ByteArray? {
        val t = v?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try { Base64.getDecoder().decode(t) } catch (_: Exception) { null }
    }

    private fun readLine(input: BufferedInputStream) = AcFormat.readLine(input)

    /**
     * Loops until exactly len bytes are read; end of stream raises EOFException rather than
     * returning a partial buffer.
     */
    private fun readFully(input: InputStream, buf: ByteArray, offset: Int, len: Int) {
        var got = 0
        while (got < len) {
            val n = input.read(buf, offset + got, len - got)
            if (n < 0) throw EOFException("Stream ended")
            got += n
        }
    }

    /**
     * Discards len bytes through a scratch buffer of at most 4096 bytes; early end of stream
     * raises EOFException.
     */
    private fun skipFully(input: InputStream, len: Int) {
        val tmp = ByteArray(minOf(len, 4096))
        var rem = len
        while (rem > 0) {
            val n = input.read(tmp, 0, minOf(rem, tmp.size))
            if (n < 0) throw EOFException("Stream ended")
            rem -= n
        }
    }
}
