/*
 * HTTP client for one configured server, and the paths of the recorder's /Media interface and of
 * the camera's /cgi-bin/system interface. Every call returns an HttpResult and never throws: a
 * connection or read failure comes back as code 0 with the error set. The default auth sends no
 * login first and answers a 401 once with the scheme the server asks for.
 */
package com.privivik.onesecure

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class Nvr(val server: Server) {
    /** AUTO: no login first, then the scheme the server's 401 challenge names. */
    enum class Auth { NONE, BASIC, DIGEST, AUTO }

    /** GET [path]. Reads at most [maxBytes] of the body; an image body is read only when [binary]. */
    fun get(path: String, auth: Auth = Auth.AUTO, maxBytes: Int = 4_000_000, binary: Boolean = false): HttpResult =
        request("GET", path, auth, null, null, maxBytes, binary)

    /** PUT or POST [body] as XML (or [type]) with the default auth, as the recorder's ISAPI wants. */
    fun send(method: String, path: String, body: String?, type: String = "application/xml; charset=UTF-8"): HttpResult =
        request(method, path, Auth.AUTO, body?.toByteArray(), type, 4_000_000, false)

    private fun request(method: String, path: String, auth: Auth, body: ByteArray?, type: String?,
                        maxBytes: Int, binary: Boolean): HttpResult {
        val first = when (auth) {
            Auth.BASIC -> once(method, path, basic(), "basic", body, type, maxBytes, binary)
            else -> once(method, path, null, "none", body, type, maxBytes, binary)
        }
        val challenge = first.headers["www-authenticate"] ?: return first
        if (first.code != 401 || auth == Auth.NONE || auth == Auth.BASIC) return first
        return if (challenge.startsWith("digest", true)) once(method, path,
            digestAuthorization(challenge, method, path, server.user, server.password, "", 1),
            "digest", body, type, maxBytes, binary)
        else if (auth == Auth.AUTO && challenge.startsWith("basic", true))
            once(method, path, basic(), "basic", body, type, maxBytes, binary)
        else first
    }

    private fun basic() = "Basic " + Base64.getEncoder().encodeToString("${server.user}:${server.password}".toByteArray())

    private fun once(method: String, path: String, authorization: String?, scheme: String, body: ByteArray?,
                     type: String?, maxBytes: Int, binary: Boolean): HttpResult {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method; connectTimeout = 5000; readTimeout = 8000
                instanceFollowRedirects = false
                if (authorization != null) setRequestProperty("Authorization", authorization)
                if (body != null) {
                    doOutput = true; setRequestProperty("Content-Type", type)
                    outputStream.use { it.write(body) }
                }
            }
            val code = c.responseCode
            val headers = HashMap<String, String>()
            for ((k, v) in c.headerFields) if (k != null) headers[k.lowercase()] = v.joinToString(", ")
            val image = headers["content-type"].orEmpty().startsWith("image/", true)
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val data = if (image && !binary) ByteArray(0) else stream?.let { read(it, maxBytes) } ?: ByteArray(0)
            HttpResult(code, headers, data, scheme, null)
        } catch (e: Exception) {
            HttpResult(0, emptyMap(), ByteArray(0), scheme, "${e.javaClass.simpleName}: ${e.message ?: ""}")
        } finally {
            try { c?.disconnect() } catch (_: Exception) {}
        }
    }

    /** Reads until the end or [max] bytes; a stream that stops sending ends the read at its timeout. */
    private fun read(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        try {
            while (out.size() < max) {
                val n = input.read(buf, 0, minOf(buf.size, max - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
        } catch (e: java.net.SocketTimeoutException) {
            if (out.size() == 0) throw e
        }
        return out.toByteArray()
    }

    // Recorder /Media interface.
    fun devicesPath() = "/Media/Device/getDevice"
    fun liveStreamPath(id: Int, stream: Int) = "/Media/Streaming?deviceid=$id&streamid=$stream"
    fun onvifStreamPath(id: Int, token: String) = "/Media/Streaming?deviceid=$id&profiletoken=${enc(token)}"
    fun snapshotPath(id: Int, w: Int = 1920, h: Int = 1080) = "/Media/Snapshot?deviceid=$id&width=$w&height=$h"
    fun playbackPath(session: String, id: Int, startMs: Long) =
        "/Media/SyncPlayback/Streaming?syncsession=$session&deviceid=$id&starttime=$startMs"
    /** A camera connection is its own PTZ target, through the camera interface. */
    fun ptzPath(id: Int, action: String, kind: String, speed: Int) =
        if (kind == Kind.CAMERA) cameraPtzPath(action, speed)
        else "/Media/PTZ/control?deviceid=$id&action=$action&speed=$speed"
    fun onvifPtzPath(id: Int, token: String, action: String, speed: Int) =
        "/Media/PTZ/control?deviceid=$id&profiletoken=${enc(token)}&action=$action&speed=$speed"

    // Camera /cgi-bin/system interface, with the login in the query as SdCard sends it.
    private fun cgi() = "/cgi-bin/system?USER=${enc(server.user)}&PWD=${enc(server.password)}"
    fun cameraSnapshotPath() = cgi() + "&GET_IMAGE"
    fun cameraPtzPath(action: String, speed: Int) = cgi() + "&PTZ=$action,$speed"
    fun cameraRtspUrl(stream: Int, withCredentials: Boolean): String =
        "rtsp://${if (withCredentials && server.user.isNotEmpty()) "${enc(server.user)}:${enc(server.password)}@" else ""}" +
            "${server.host}:${server.rtspPort}/stream$stream"

    /** RTSP OPTIONS on the server's RTSP port: the status line and the methods offered. */
    fun rtspProbe(): String = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(server.host, server.rtspPort), 4000)
            s.soTimeout = 5000
            s.getOutputStream().write("OPTIONS rtsp://${server.host}:${server.rtspPort}/ RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: OneSecure\r\n\r\n".toByteArray())
            val input = s.getInputStream()
            val status = AcFormat.readLine(input) ?: ""
            var methods = ""
            while (true) {
                val h = AcFormat.readLine(input) ?: break
                if (h.isEmpty()) break
                if (h.startsWith("public:", true)) methods = h.substringAfter(':').trim()
            }
            "$status  methods: ${methods.ifEmpty { "(none)" }}"
        }
    } catch (e: Exception) {
        "FAILED ${e.javaClass.simpleName}: ${e.message ?: ""}"
    }

    companion object {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        private fun hex(algorithm: String, s: String) =
            MessageDigest.getInstance(algorithm).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * The Authorization value that answers a Digest [challenge] (RFC 7616, MD5, MD5-sess or
         * SHA-256, qop auth or none). An empty [cnonce] takes a fresh one; [nc] counts the uses of
         * the nonce.
         */
        fun digestAuthorization(challenge: String, method: String, uri: String, user: String, pass: String,
                                cnonce: String, nc: Int): String {
            val p = HashMap<String, String>()
            Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))""").findAll(challenge.substringAfter(' '))
                .forEach { p[it.groupValues[1].lowercase()] = it.groupValues[2].ifEmpty { it.groupValues[3] } }
            val realm = p["realm"].orEmpty(); val nonce = p["nonce"].orEmpty()
            val algorithm = p["algorithm"] ?: "MD5"
            val md = if (algorithm.startsWith("SHA-256", true)) "SHA-256" else "MD5"
            val cn = cnonce.ifEmpty { UUID.randomUUID().toString().replace("-", "").take(16) }
            val ncs = "%08x".format(nc)
            var ha1 = hex(md, "$user:$realm:$pass")
            if (algorithm.endsWith("-sess", true)) ha1 = hex(md, "$ha1:$nonce:$cn")
            val ha2 = hex(md, "$method:$uri")
            val qop = p["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
            val response = if (qop != null) hex(md, "$ha1:$nonce:$ncs:$cn:$qop:$ha2") else hex(md, "$ha1:$nonce:$ha2")
            return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", " +
                "algorithm=$algorithm, response=\"$response\"" +
                (if (qop != null) ", qop=$qop, nc=$ncs, cnonce=\"$cn\"" else "") +
                (p["opaque"]?.let { ", opaque=\"$it\"" } ?: "")
        }

        private fun tag(xml: String, name: String) =
            Regex("(?is)<$name>\\s*([^<]*?)\\s*</$name>").find(xml)?.groupValues?.get(1).orEmpty()

        /**
         * The devices of a getDevice answer: id and name, and for a device with its own address
         * its host, ports and login. Sorted by id.
         */
        fun parseDevices(xml: String): List<Device> =
            Regex("(?is)<Device>.*?</Device>").findAll(xml).mapNotNull { m ->
                val b = m.value
                val id = tag(b, "ID").toIntOrNull() ?: return@mapNotNull null
                Device(id, tag(b, "Name").ifEmpty { "Camera $id" }, tag(b, "IP"),
                    tag(b, "HTTPPort").toIntOrNull() ?: 80, tag(b, "RTSPPort").toIntOrNull() ?: 554,
                    tag(b, "User"), tag(b, "Password"))
            }.sortedWith(DeviceIdComparator()).toList()

        /** Camera id to ONVIF profile token, from the view or user pages; the first one per id wins. */
        fun parseProfileTokens(xml: String): Map<Int, String> {
            val out = LinkedHashMap<Int, String>()
            Regex("(?is)<Channel>.*?</Channel>").findAll(xml).forEach { m ->
                val id = tag(m.value, "DeviceID").toIntOrNull() ?: return@forEach
                val token = tag(m.value, "ProfileToken")
                if (token.isNotEmpty()) out.putIfAbsent(id, token)
            }
            return out
        }
    }
}
