/*
 * Probes an RTSP URL and reports in text how the server answers. describe() and playTest() both
 * turn the URL into a host, a port (554 by default), a decoded user and password, and a request
 * URI without credentials, then talk RTSP over their own TCP socket and retry once with Digest or
 * Basic authorization after a 401. describe() stores the SDP body in lastSdp, and full() reads it
 * right after that call. full() then runs playTest() over TCP and over UDP, and errors come back
 * as a "FAILED" line rather than as exceptions.
 */
package com.privivik.onesecure

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

/**
 * RTSP diagnostics. describe() sends a DESCRIBE with the credentials from the
 * URL userinfo (answering a 401 challenge with Digest or Basic) and returns a
 * one-line summary; playTest() also sets up and plays a session.
 */
object RtspProbe {
    fun describe(url: String): String {
        // An unparsable URL or one with no host gives an empty string, not a FAILED line.
        val u = try { URI(url) } catch (e: Exception) { return "" }
        val host = u.host ?: return ""
        val port = if (u.port > 0) u.port else 554
        val userInfo = u.rawUserInfo ?: ""
        val user = URLDecoder.decode(userInfo.substringBefore(":"), "UTF-8")
        val pass = URLDecoder.decode(userInfo.substringAfter(":", ""), "UTF-8")
        val path = (u.rawPath ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        val uri = "rtsp://$host:$port$path"
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 4000)
                socket.soTimeout = 5000
                val input = BufferedInputStream(socket.getInputStream())
                var cseq = 1
                var resp = sendDescribe(uri, socket, input, cseq, null)
                val challenge = resp.second["www-authenticate"]
                // The status is matched as a substring, so "RTSP/1.0 401 Unauthorized" qualifies.
                // Without a challenge header or a user name, the 401 itself is reported.
                if (resp.first.contains(" 401") && challenge != null && user.isNotEmpty()) {
                    cseq++
                    val auth = if (challenge.contains("digest", ignoreCase = true))
                        // The challenge text picks the scheme; any challenge that does not mention
                        // digest gets Basic with base64 "user:pass".
                        Nvr.digestAuthorization(challenge, "DESCRIBE", uri, user, pass, "", 1)
                    else "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
                    resp = sendDescribe(uri, socket, input, cseq, auth)
                }
                // This is the body of the second response when a retry happened. full() clears the
                // field first, so a describe that throws before this point leaves it empty.
                lastSdp = resp.third   // stash for the full probe
                val sdp = resp.third.lines().filter {
                    it.startsWith("m=video") || it.startsWith("a=rtpmap") ||
                            it.contains("framesize", true) || it.startsWith("a=x-dimensions")
                }
                // Example result: "RTSP/1.0 200 OK  |  m=video 0 RTP/AVP 96  a=rtpmap:96
                // H264/90000".
                resp.first + if (sdp.isNotEmpty()) "  |  " + sdp.joinToString("  ") else ""
            }
        } catch (e: Exception) {
            "FAILED ${e.javaClass.simpleName}: ${e.message ?: ""}"
        }
    }

    /** SDP body of the last describe() — for the deep probe's format dump. */
    @Volatile var lastSdp: String = ""

    /**
     * Writes one request and reads a single response from the shared buffered stream. The caller's
     * CSeq keeps the retry distinct from the first request.
     */
    private fun sendDescribe(
        uri: String, socket: Socket, input: BufferedInputStream, cseq: Int, auth: String?
    ): Triple<String, Map<String, String>, String> {
        val req = buildString {
            append("DESCRIBE $uri RTSP/1.0\r\nCSeq: $cseq\r\n")
            append("Accept: application/sdp\r\nUser-Agent: OneSecure\r\n")
            if (auth != null) append("Authorization: $auth\r\n")
            append("\r\n")
        }
        socket.getOutputStream().write(req.toByteArray())
        socket.getOutputStream().flush()
        // Header names are lower-cased so that lookups ignore case. A line without a colon past
        // position 0 is dropped.
        val status = AcFormat.readLine(input) ?: ""
        val headers = HashMap<String, String>()
        while (true) {
            val h = AcFormat.readLine(input) ?: break
            if (h.isEmpty()) break
            val c = h.indexOf(':')
            if (c > 0) headers[h.substring(0, c).trim().lowercase()] = h.substring(c + 1).trim()
        }
        // A missing or non-numeric Content-Length reads no body, which leaves the stream at the
        // next response.
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        return Triple(status, headers, readBody(input, len))
    }

    /** Reads up to [len] body bytes as they arrive; a negative length reads nothing. */
    private fun readBody(input: BufferedInputStream, len: Int): String {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var left = len
        while (left > 0) {
            // Each read asks for at most what is still owed. End of stream stops early and returns
            // the partial body.
            val n = input.read(chunk, 0, minOf(chunk.size, left))
            if (n < 0) break
            out.write(chunk, 0, n)
            left -= n
        }
        // Bytes are decoded with the platform default charset.
        return String(out.toByteArray())
    }

    /** DESCRIBE → SETUP (TCP or UDP transport) → PLAY → TEARDOWN, and report
     *  whether media actually arrives. */
    fun playTest(url: String, tcp: Boolean): String {
        val u = try { URI(url) } catch (e: Exception) { return "" }
        val host = u.host ?: return ""
        val port = if (u.port > 0) u.port else 554
        val userInfo = u.rawUserInfo ?: ""
        val user = URLDecoder.decode(userInfo.substringBefore(":"), "UTF-8")
        val pass = URLDecoder.decode(userInfo.substringAfter(":", ""), "UTF-8")
        val path = (u.rawPath ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
        val uri = "rtsp://$host:$port$path"
        // Declared outside the try so that the finally block closes it on every exit, including
        // the early returns.
        var udp: java.net.DatagramSocket? = null
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 4000)
                socket.soTimeout = 5000
                val input = BufferedInputStream(socket.getInputStream())
                var seq = 0
                var auth: String? = null
                var challenge: String? = null
                // Every request bumps the shared seq, so CSeq keeps rising across DESCRIBE, SETUP,
                // PLAY and TEARDOWN and their retries.
                fun send(method: String, target: String, extra: String): Triple<String, Map<String, String>, String> {
                    fun once(a: String?): Triple<String, Map<String, String>, String> {
                        seq++
                        val req = buildString {
                            append("$method $target RTSP/1.0\r\nCSeq: $seq\r\n")
                            append("User-Agent: OneSecure\r\n").append(extra)
                            if (a != null) append("Authorization: $a\r\n")
                            append("\r\n")
                        }
                        socket.getOutputStream().write(req.toByteArray())
                        socket.getOutputStream().flush()
                        var status = AcFormat.readLine(input) ?: ""
                        // skip lines that don't carry the status prefix
                        while (status.isNotEmpty() && !status.startsWith("RTSP/")) {
                            status = AcFormat.readLine(input) ?: ""
                        }
                        val headers = HashMap<String, String>()
                        while (true) {
                            val h = AcFormat.readLine(input) ?: break
                            if (h.isEmpty()) break
                            val c = h.indexOf(':')
                            if (c > 0) headers[h.substring(0, c).trim().lowercase()] = h.substring(c + 1).trim()
                        }
                        val len = headers["content-length"]?.toIntOrNull() ?: 0
                        return Triple(status, headers, readBody(input, len))
                    }
                    // Once a challenge has been seen, later requests build a fresh header for
                    // their own method and target from it, so they do not need a 401 round trip.
                    val first = once(if (auth != null) {
                        makeAuth(challenge!!, method, target, user, pass)
                    } else null)
                    val wa = first.second["www-authenticate"]
                    if (first.first.contains(" 401") && wa != null && user.isNotEmpty()) {
                        // auth only marks that a challenge was seen; the header is always rebuilt
                        // from challenge.
                        challenge = wa; auth = wa
                        return once(makeAuth(wa, method, target, user, pass))
                    }
                    return first
                }

                val desc = send("DESCRIBE", uri, "Accept: application/sdp\r\n")
                if (!desc.first.contains(" 200")) return "DESCRIBE ${desc.first}"
                val base = desc.second["content-base"] ?: "$uri/"
                val vTrack = desc.third.substringAfter("m=video", "")
                if (vTrack.isEmpty()) return "DESCRIBE ok, no video track"
                // The search is cut at the next media section, so the control found is the video
                // track's.
                val ctrlRaw = Regex("(?m)^a=control:(\\S+)").find(
                    vTrack.substringBefore("\nm=")
                )?.groupValues?.get(1) ?: ""
                val ctrl = when {
                    ctrlRaw.startsWith("rtsp://", true) -> ctrlRaw
                    ctrlRaw.isEmpty() || ctrlRaw == "*" -> base
                    else -> base.trimEnd('/') + "/" + ctrlRaw
                }
                val transport = if (tcp) "RTP/AVP/TCP;unicast;interleaved=0-1"
                else {
                    // An ephemeral port, for example 50000, is advertised as "50000-50001", but
                    // only the first port is bound and read.
                    udp = java.net.DatagramSocket(0).apply { soTimeout = 3000 }
                    "RTP/AVP;unicast;client_port=${udp!!.localPort}-${udp!!.localPort + 1}"
                }
                val setup = send("SETUP", ctrl, "Transport: $transport\r\n")
                if (!setup.first.contains(" 200")) return "SETUP ${setup.first}"
                // "12345678;timeout=60" becomes "12345678".
                val session = (setup.second["session"] ?: "").substringBefore(";")
                // PLAY and TEARDOWN address the aggregate base, not the track URL.
                val play = send("PLAY", base, "Session: $session\r\n")
                if (!play.first.contains(" 200")) return "PLAY ${play.first}"
                var got = false
                if (tcp) {
                    socket.soTimeout = 3000
                    // interleaved RTP frame: $ channel lenhi lenlo ...
                    try {
                        var b = input.read()
                        var scanned = 0
                        // Up to 4096 bytes after the PLAY reply are scanned for the '$' marker. A
                        // 3 s read timeout throws and is swallowed, which leaves got false.
                        while (b >= 0 && b != 0x24 && scanned < 4096) { b = input.read(); scanned++ }
                        got = b == 0x24
                    } catch (e: Exception) {}
                } else {
                    try {
                        val pkt = java.net.DatagramPacket(ByteArray(2048), 2048)
                        // Any datagram at all within 3 s counts as received media.
                        udp!!.receive(pkt)
                        got = true
                    } catch (e: Exception) {}
                }
                // Teardown failures are ignored so that the reported result reflects only PLAY.
                try { send("TEARDOWN", base, "Session: $session\r\n") } catch (e: Exception) {}
                "PLAY 200, ${if (got) "video received" else "NO video within 3 s"}"
            }
        } catch (e: Exception) {
            "FAILED ${e.javaClass.simpleName}: ${e.message ?: ""}"
        } finally {
            // The TCP socket is closed by use; only the UDP socket needs closing here.
            udp?.close()
        }
    }

    /**
     * Uses the same scheme choice as describe(), but with the method and target of the request
     * being signed.
     */
    private fun makeAuth(ch: String, method: String, uri: String, user: String, pass: String): String =
        if (ch.contains("digest", true))
            Nvr.digestAuthorization(ch, method, uri, user, pass, "", 1)
        else "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())

    /** DESCRIBE summary with the SDP lines, then the TCP and UDP play tests. */
    fun full(url: String): String {
        // Cleared so that a failed describe() cannot show SDP from an earlier probe.
        lastSdp = ""
        val d = describe(url)
        // every non-blank SDP line, indented and passed through hide()
        val sdp = lastSdp.lines().filter { it.isNotBlank() }
            .joinToString("\n") { "      " + hide(it) }
        return "   DESCRIBE: $d" +
                (if (sdp.isNotEmpty()) "\n${sdp}" else "") +
                "\n   TCP: ${playTest(url, tcp = true)}" +
                "\n   UDP: ${playTest(url, tcp = false)}"
    }

    fun hide(url: String) = Regex("//[^@/]*@").replace(url, "//***@")
}
