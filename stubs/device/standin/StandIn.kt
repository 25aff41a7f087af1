/*
 * Device stand-in: one plain program that plays the recorders and cameras the app talks to, on
 * this machine only. It is not any maker's firmware. Each kind gets its own HTTP port (and RTSP
 * port) on 127.0.0.1, the /cgi-bin camera on 127.0.0.2, since the app treats a camera on
 * 127.0.0.1 as reached through its recorder:
 *   hik, hikcam  ISAPI over HTTP Digest, RTSP with Digest
 *   enr, nvr     /Media over HTTP Basic, the multipart "AC" video stream, SyncPlayback
 *   onvif        SOAP with a WS-Security password digest, Media2 or Media, PTZ
 *   camera       /cgi-bin/system?USER=..&PWD=.. snapshots, SD-card list and frames, PTZ
 *   rtsp         plain RTSP with Digest
 * Channels, names and recordings come from a small setting (see Setting). The video is real
 * H.264 (H264.kt), sent as the AC stream and as RTP over RTSP, TCP interleaved or UDP. Every
 * request is kept in [log]. Run it alone with StandIn.main (README).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** What the devices hold: the login, the channels (id to name) they serve, those they list but
 *  cannot serve, and the recorded spans (epoch ms) of every channel. */
class Setting(
    val user: String = "admin",
    val password: String = "secret",
    val channels: Map<Int, String> = linkedMapOf(1 to "Door", 2 to "Garage"),
    val offline: Map<Int, String> = linkedMapOf(3 to "Yard"),
    val recordings: List<LongRange> = emptyList(),
    val rtspTcp: Boolean = true,
    val media2: Boolean = true,
    val ptzChannels: Set<Int> = setOf(1),
    /** The Hik search writes local time with a "Z", as some recorders do. */
    val localZ: Boolean = false,
) {
    companion object {
        /** key=value lines: user, password, channels=1:Door,2:Garage, offline=3:Yard,
         *  recordings=-7200:-3600 (seconds from now), rtspTcp, media2, ptz=1. */
        fun read(f: File): Setting {
            val p = java.util.Properties().apply { f.inputStream().use { load(it) } }
            fun chans(k: String, d: String) = p.getProperty(k, d).split(',').filter { it.contains(':') }
                .associateTo(LinkedHashMap()) { it.substringBefore(':').trim().toInt() to it.substringAfter(':').trim() }
            val now = System.currentTimeMillis()
            return Setting(p.getProperty("user", "admin"), p.getProperty("password", "secret"),
                chans("channels", "1:Door,2:Garage"), chans("offline", "3:Yard"),
                p.getProperty("recordings", "").split(',').filter { it.contains(':') }.map {
                    now + it.substringBefore(':').trim().toLong() * 1000..now + it.substringAfter(':').trim().toLong() * 1000
                },
                p.getProperty("rtspTcp", "true").toBoolean(), p.getProperty("media2", "true").toBoolean(),
                p.getProperty("ptz", "1").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet())
        }
    }
}

class StandIn(val s: Setting = Setting()) {
    val host = "127.0.0.1"
    val cameraHost = "127.0.0.2"
    val http = HashMap<String, Int>()
    val rtsp = HashMap<String, Int>()
    val log = CopyOnWriteArrayList<String>()
    private val servers = ArrayList<HttpServer>()
    private val sockets = ArrayList<ServerSocket>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    @Volatile private var running = true
    private val main = H264(128, 96)
    private val sub = H264(64, 48)

    fun start(): StandIn {
        System.setProperty("java.awt.headless", "true")
        for (k in listOf("hik", "hikcam", "enr", "nvr", "onvif", "camera", "rtsp")) {
            val addr = InetAddress.getByName(if (k == "camera") cameraHost else host)
            val rs = ServerSocket(0, 50, addr); sockets += rs; rtsp[k] = rs.localPort
            pool.execute { acceptRtsp(k, rs) }
            if (k == "rtsp") continue
            val hs = HttpServer.create(InetSocketAddress(addr, 0), 50)
            hs.executor = pool
            hs.createContext("/") { ex -> try { handle(k, ex) } catch (_: Exception) {} finally { ex.close() } }
            hs.start(); servers += hs; http[k] = hs.address.port
        }
        return this
    }

    fun stop() {
        running = false
        servers.forEach { it.stop(0) }
        sockets.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    private fun served(ch: Int) = ch in s.channels
    private fun name(ch: Int) = s.channels[ch] ?: s.offline[ch]
    private fun all() = (s.channels.keys + s.offline.keys).sorted()

    // ---- HTTP ----

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { ex.responseHeaders.add(it.first, it.second) }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun xml(ex: HttpExchange, body: String, code: Int = 200) = send(ex, code, "application/xml", body.toByteArray())

    private fun basicOk(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization") ==
        "Basic " + Base64.getEncoder().encodeToString("${s.user}:${s.password}".toByteArray())

    /**
     * Any nonce passes here: only the user and the response are checked, and neither the issued
     * nonces nor nc are kept. A Digest server under RFC 2617 rejects a nonce it did not issue or
     * that has gone stale.
     */
    private fun digestOk(method: String, header: String?): Boolean {
        if (header == null || !header.startsWith("Digest ", true)) return false
        val p = Regex("""(\w+)=(?:"([^"]*)"|([^\s,]+))""").findAll(header).associate {
            it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        if (p["username"] != s.user) return false
        val ha1 = md5("${s.user}:${p["realm"]}:${s.password}")
        val ha2 = md5("$method:${p["uri"]}")
        val want = if (p["qop"] != null) md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
            else md5("$ha1:${p["nonce"]}:$ha2")
        return want == p["response"]
    }

    private fun md5(t: String) = MessageDigest.getInstance("MD5").digest(t.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun challenge(realm: String) = "Digest realm=\"$realm\", nonce=\"${md5(System.nanoTime().toString())}\", qop=\"auth\""

    private fun handle(k: String, ex: HttpExchange) {
        val path = ex.requestURI.path
        log += "$k ${ex.requestMethod} ${ex.requestURI}"
        when (k) {
            "hik", "hikcam" -> hik(k, ex, path)
            "enr", "nvr" -> recorder(k, ex, path)
            "onvif" -> onvif(ex, path)
            "camera" -> camera(ex)
        }
    }

    private fun jpeg(shade: Int): ByteArray {
        val img = BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color(shade % 256, 120, 60); g.fillRect(0, 0, 128, 96); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val compact = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun hik(k: String, ex: HttpExchange, path: String) {
        if (path == "/SDK/activateStatus") return xml(ex, "<ActivateStatus><Activated>true</Activated></ActivateStatus>")
        if (!digestOk(ex.requestMethod, ex.requestHeaders.getFirst("Authorization")))
            return send(ex, 401, "text/plain", "Unauthorized".toByteArray(), "WWW-Authenticate" to challenge("stand-in"))
        val cam = k == "hikcam"
        val chans = if (cam) listOf(1) else all()
        val ch = Regex("/channels/(\\d+)").find(path)?.groupValues?.get(1)?.toInt() ?: 0
        when {
            path == "/ISAPI/System/deviceInfo" -> xml(ex, "<?xml version=\"1.0\"?><DeviceInfo>" +
                (if (cam) "<deviceName>IP CAMERA</deviceName><model>DS-2CD2520F</model><deviceType>IPCamera</deviceType>"
                else "<deviceName>Office NVR</deviceName><model>DS-7608NI-K2/8P</model><deviceType>NVR</deviceType>") +
                "<firmwareVersion>V4.30.0</firmwareVersion></DeviceInfo>")
            path == "/ISAPI/ContentMgmt/InputProxy/channels" && !cam -> xml(ex, "<InputProxyChannelList>" +
                chans.joinToString("") { "<InputProxyChannel><id>$it</id><name>${name(it)}</name></InputProxyChannel>" } +
                "</InputProxyChannelList>")
            path == "/ISAPI/ContentMgmt/InputProxy/channels/status" && !cam -> xml(ex, "<InputProxyChannelStatusList>" +
                chans.joinToString("") { "<InputProxyChannelStatus><id>$it</id><online>${served(it)}</online></InputProxyChannelStatus>" } +
                "</InputProxyChannelStatusList>")
            path.endsWith("/picture") -> {
                val c = Regex("/channels/(\\d+)0\\d/picture").find(path)?.groupValues?.get(1)?.toInt() ?: 0
                if (cam && c == 1 || !cam && served(c)) send(ex, 200, "image/jpeg", jpeg(60 + c * 40)) else send(ex, 404, "text/plain", ByteArray(0))
            }
            path.endsWith("/capabilities") ->
                if (ch in s.ptzChannels) xml(ex, "<PTZChanelCap><AbsolutePanTiltPositionSpace/></PTZChanelCap>")
                else send(ex, 404, "text/plain", ByteArray(0))
            path.startsWith("/ISAPI/PTZCtrl/") -> {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                log += "$k PTZ ${path.substringAfterLast('/')} $body"
                xml(ex, "<ResponseStatus><statusCode>1</statusCode><statusString>OK</statusString></ResponseStatus>")
            }
            path == "/ISAPI/ContentMgmt/search" -> {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val track = Regex("<trackID>(\\d+)</trackID>").find(body)?.groupValues?.get(1)?.toInt() ?: 0
                val c = track / 100
                val items = if (cam && c == 1 || !cam && (c in s.channels || c in s.offline)) s.recordings else emptyList()
                xml(ex, "<CMSearchResult><responseStatus>true</responseStatus><responseStatusStrg>OK</responseStatusStrg>" +
                    "<numOfMatches>${items.size}</numOfMatches><matchList>" + items.joinToString("") { r ->
                        val z = if (s.localZ) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) else utc
                        "<searchMatchItem><timeSpan><startTime>${z.format(Date(r.first))}</startTime>" +
                            "<endTime>${z.format(Date(r.last))}</endTime></timeSpan><mediaSegmentDescriptor>" +
                            "<playbackURI>rtsp://$host:${rtsp[k]}/Streaming/tracks/$track?starttime=${compact.format(Date(r.first))}" +
                            "&amp;endtime=${compact.format(Date(r.last))}</playbackURI></mediaSegmentDescriptor></searchMatchItem>"
                    } + "</matchList></CMSearchResult>")
            }
            else -> send(ex, 404, "text/plain", ByteArray(0))
        }
    }

    private fun recorder(k: String, ex: HttpExchange, path: String) {
        if (!basicOk(ex)) return send(ex, 401, "text/plain", ByteArray(0),
            "WWW-Authenticate" to (if (k == "enr") "Basic realm=\"XYZ\"" else "Basic realm=\"/123\""))
        val q = query(ex)
        val id = q["deviceid"]?.toIntOrNull() ?: 0
        when (path) {
            "/Media/Product/getProductInfo" -> xml(ex, "<ProductInfo><Model>${if (k == "enr") "ENR-1216" else "SoftNVR"}</Model></ProductInfo>")
            "/Media/Device/getDevice" -> xml(ex, "<DeviceList>" + all().filter { id == 0 || it == id }.joinToString("") { c ->
                "<Device><ID>$c</ID><Name>${name(c)}</Name>" +
                    (if (k == "enr" && c == 1) "<IP>$cameraHost</IP><HTTPPort>${http["camera"]}</HTTPPort><RTSPPort>${rtsp["camera"]}</RTSPPort>" +
                        "<User>${s.user}</User><Password>${s.password}</Password>" else "") + "</Device>"
            } + "</DeviceList>")
            "/Media/View/getView", "/Media/UserGroup/getUser" -> xml(ex,
                if (k == "nvr") "<ViewList><Channel><DeviceID>1</DeviceID><ProfileToken>Profile_1</ProfileToken></Channel></ViewList>" else "<ViewList/>")
            "/Media/Snapshot" -> if (served(id)) send(ex, 200, "image/jpeg", jpeg(60 + id * 40)) else send(ex, 404, "text/plain", ByteArray(0))
            "/Media/Streaming" -> if (served(id)) ac(ex, if (q["streamid"] == "2") sub else main, { System.currentTimeMillis() / 1000 }, Int.MAX_VALUE)
                else send(ex, 404, "text/plain", ByteArray(0))
            "/Media/SyncPlayback/Streaming" -> {
                val start = (q["starttime"]?.toLongOrNull() ?: 0) / 1000
                val t0 = System.currentTimeMillis()
                if (served(id) || id in s.offline) ac(ex, main, { start + (System.currentTimeMillis() - t0) / 1000 }, Int.MAX_VALUE)
                else send(ex, 404, "text/plain", ByteArray(0))
            }
            "/Media/SearchTrack" -> {
                val from = q["starttime"]?.toLongOrNull() ?: 0; val to = q["endtime"]?.toLongOrNull() ?: 0
                val part = q["part"]?.toIntOrNull() ?: 1
                val on = (0 until part).map { i -> val t = from + (to - from) * (2 * i + 1) / (2 * part); s.recordings.any { t in it } }
                val runs = ArrayList<Int>(); var i = 0
                while (i < part) { var j = i; while (j < part && on[j] == on[i]) j++; runs += j - i; i = j }
                xml(ex, "<TrackList><Record>${if (on.firstOrNull() == true) 1 else 0}-${runs.joinToString("-")}</Record><Motion>0-$part</Motion></TrackList>")
            }
            else -> if (path.startsWith("/Media/SyncPlayback/") || path.startsWith("/Media/PTZ/")) xml(ex, "<Result>OK</Result>")
                else send(ex, 404, "text/plain", ByteArray(0))
        }
    }

    /** The multipart AC stream: each part a 44-byte header (00 00 01 b2, time at 12..15) and the frame. */
    private fun ac(ex: HttpExchange, enc: H264?, clock: () -> Long, frames: Int, sd: Boolean = false) {
        ex.responseHeaders.add("Content-Type", "multipart/x-mixed-replace; boundary=standin")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val h = enc ?: main
        var i = 0
        while (running && i < frames) {
            val frame = H264.annexB(h.frame(i))
            val head = ByteArray(if (sd) 0 else 44) { 0x11 }
            if (!sd) {
                head[0] = 0; head[1] = 0; head[2] = 1; head[3] = 0xB2.toByte()
                val t = clock(); for (b in 0..3) head[12 + b] = (t shr (8 * b)).toByte()
            }
            out.write("--standin\r\nContent-Type: video/h264\r\nContent-Length: ${head.size + frame.size}\r\n\r\n".toByteArray())
            out.write(head); out.write(frame); out.write("\r\n".toByteArray()); out.flush()
            i++
            if (!sd) Thread.sleep(66)
        }
        out.close()
    }

    private fun onvif(ex: HttpExchange, path: String) {
        val base = "http://$host:${http["onvif"]}"
        if (path.startsWith("/onvif/snapshot/")) {
            return if (basicOk(ex)) send(ex, 200, "image/jpeg", jpeg(90))
            else send(ex, 401, "text/plain", ByteArray(0), "WWW-Authenticate" to "Basic realm=\"onvif\"")
        }
        if (!path.startsWith("/onvif/")) return send(ex, 404, "text/plain", ByteArray(0))
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val action = Regex("<s:Body>\\s*<(\\w+:)?(\\w+)").find(body)?.groupValues?.get(2) ?: ""
        log += "onvif $action"
        fun answer(inner: String, code: Int = 200) = send(ex, code, "application/soap+xml",
            ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" " +
                "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\" " +
                "xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"><s:Body>$inner</s:Body></s:Envelope>").toByteArray())
        fun fault(text: String) = answer("<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en\">$text</s:Text></s:Reason></s:Fault>", 400)
        if (action == "GetSystemDateAndTime") return answer("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime>" +
            "<tt:DateTimeType>NTP</tt:DateTimeType></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>")
        fun tag(n: String) = Regex("<(\\w+:)?$n\\b[^>]*>([^<]*)<").find(body)?.groupValues?.get(2).orEmpty()
        val digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest(Base64.getDecoder().decode(tag("Nonce")) + tag("Created").toByteArray() + s.password.toByteArray()))
        // Only the user and the digest are compared, so Created may be any age and a Nonce may
        // repeat. The WS-Security UsernameToken profile lets a server reject old timestamps and
        // reused nonces.
        if (tag("Username") != s.user || tag("Password") != digest) return fault("Sender not authorized")
        val media2 = s.media2
        val m = if (media2) "tr2" else "trt"
        val token = tag("ProfileToken")
        val tokenCh = Regex("Profile_(\\d+)").find(token)?.groupValues?.get(1)?.toInt() ?: 0
        when (action) {
            "GetDeviceInformation" -> answer("<tds:GetDeviceInformationResponse><tds:Manufacturer>StandIn</tds:Manufacturer>" +
                "<tds:Model>ONVIF-Cam</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion></tds:GetDeviceInformationResponse>")
            "GetServices" -> answer("<tds:GetServicesResponse>" +
                listOfNotNull("http://www.onvif.org/ver10/device/wsdl" to "device_service",
                    "http://www.onvif.org/ver10/media/wsdl" to "media_service",
                    if (media2) "http://www.onvif.org/ver20/media/wsdl" to "media2_service" else null,
                    "http://www.onvif.org/ver20/ptz/wsdl" to "ptz_service").joinToString("") {
                    "<tds:Service><tds:Namespace>${it.first}</tds:Namespace><tds:XAddr>$base/onvif/${it.second}</tds:XAddr></tds:Service>"
                } + "</tds:GetServicesResponse>")
            "GetProfiles" -> answer("<$m:GetProfilesResponse>" + all().joinToString("") { c ->
                listOf("" to main, "_sub" to sub).joinToString("") { (suffix, e) ->
                    val enc = "<tt:Name>enc</tt:Name><tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>${e.width}</tt:Width>" +
                        "<tt:Height>${e.height}</tt:Height></tt:Resolution>"
                    val ptz = c in s.ptzChannels
                    "<$m:Profiles token=\"Profile_$c$suffix\" fixed=\"true\"><tt:Name>${name(c)}$suffix</tt:Name>" + (if (media2)
                        "<tr2:Configurations><tr2:VideoSource token=\"vsc$c\"><tt:Name>vs</tt:Name><tt:SourceToken>VideoSource_$c</tt:SourceToken></tr2:VideoSource>" +
                            "<tr2:VideoEncoder token=\"ve$c$suffix\">$enc</tr2:VideoEncoder>" +
                            (if (ptz) "<tr2:PTZ token=\"ptz$c\"><tt:Name>ptz</tt:Name></tr2:PTZ>" else "") + "</tr2:Configurations>"
                    else "<tt:VideoSourceConfiguration token=\"vsc$c\"><tt:Name>vs</tt:Name><tt:SourceToken>VideoSource_$c</tt:SourceToken></tt:VideoSourceConfiguration>" +
                        "<tt:VideoEncoderConfiguration token=\"ve$c$suffix\">$enc</tt:VideoEncoderConfiguration>" +
                        (if (ptz) "<tt:PTZConfiguration token=\"ptz$c\"><tt:Name>ptz</tt:Name></tt:PTZConfiguration>" else "")) +
                        "</$m:Profiles>"
                }
            } + "</$m:GetProfilesResponse>")
            "GetStreamUri" -> if (served(tokenCh)) answer("<$m:GetStreamUriResponse>" + (if (media2) "<tr2:Uri>rtsp://$host:${rtsp["onvif"]}/onvif/$token</tr2:Uri>"
                else "<trt:MediaUri><tt:Uri>rtsp://$host:${rtsp["onvif"]}/onvif/$token</tt:Uri></trt:MediaUri>") + "</$m:GetStreamUriResponse>")
                else fault("No such profile")
            "GetSnapshotUri" -> if (served(tokenCh)) answer("<$m:GetSnapshotUriResponse>" + (if (media2) "<tr2:Uri>$base/onvif/snapshot/$token</tr2:Uri>"
                else "<trt:MediaUri><tt:Uri>$base/onvif/snapshot/$token</tt:Uri></trt:MediaUri>") + "</$m:GetSnapshotUriResponse>")
                else fault("No such profile")
            "ContinuousMove", "Stop", "GotoHomePosition" -> {
                log += "onvif PTZ $action $token " + Regex("<tt:(PanTilt|Zoom) [^>]*>").findAll(body).joinToString(" ") { it.value }
                answer("<tptz:${action}Response/>")
            }
            else -> fault("Action not supported")
        }
    }

    private fun camera(ex: HttpExchange) {
        val q = query(ex)
        if (ex.requestURI.path != "/cgi-bin/system") return send(ex, 404, "text/plain", ByteArray(0))
        if (q["USER"] != s.user || q["PWD"] != s.password) return send(ex, 200, "text/plain", "ERROR: PWD".toByteArray())
        fun text(t: String) = send(ex, 200, "text/plain", t.toByteArray())
        when {
            "GET_IMAGE" in q -> send(ex, 200, "image/jpeg", jpeg(150))
            "PTZ" in q -> { log += "camera PTZ ${q["PTZ"]}"; text("OK") }
            "QUERYLS" in q -> {
                val a = q["QUERYLS"]!!.split(',')
                val from = a[0].toLong() * 1000; val to = a[1].toLong() * 1000; val serial = a.getOrNull(3)?.toIntOrNull() ?: 1
                val hits = s.recordings.filter { it.last > from && it.first < to }.sortedBy { it.first }
                val page = hits.drop(serial - 1).take(2)
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                text(page.joinToString("") { "recording=${fmt.format(Date(it.first))}(${it.first / 1000}), stop=${fmt.format(Date(it.last))}(${it.last / 1000})\n" } +
                    if (serial - 1 + page.size < hits.size) "SerialNumber=${serial - 1 + page.size}\n" else "")
            }
            "GET_FRAMES" in q -> {
                val a = q["GET_FRAMES"]!!.split(',')
                val from = a[0].toLong() * 1000
                val span = s.recordings.firstOrNull { from in it } ?: return text("ERROR: NO RECORDING")
                ac(ex, main, { 0 }, minOf(a.getOrNull(1)?.toIntOrNull() ?: 0, ((span.last - from) / 1000 * 30).toInt()), sd = true)
            }
            else -> text("ERROR: UNKNOWN")
        }
    }

    // ---- RTSP ----

    private fun acceptRtsp(k: String, ss: ServerSocket) {
        while (running) {
            val c = try { ss.accept() } catch (_: Exception) { return }
            pool.execute { try { c.use { rtspSession(k, it) } } catch (_: Exception) {} }
        }
    }

    /** Which stream a URL names, or null when this kind serves none there. */
    private fun stream(k: String, path: String): H264? {
        val subStream = path.endsWith("2") || path.contains("sub")
        val ok = when (k) {
            "hik", "hikcam" -> Regex("/Streaming/(Channels|tracks)/(\\d+)0\\d").find(path)?.groupValues?.get(2)?.toInt()
                ?.let { if (k == "hikcam") it == 1 else served(it) || path.contains("tracks") } ?: false
            "onvif" -> Regex("Profile_(\\d+)").find(path)?.groupValues?.get(1)?.toInt()?.let { served(it) } ?: false
            "camera" -> path.startsWith("/stream")
            "rtsp" -> path.startsWith("/live/")
            else -> path.startsWith("/stream")
        }
        return if (!ok) null else if (subStream && !path.contains("tracks")) sub else main
    }

    private fun rtspSession(k: String, c: Socket) {
        val input = c.getInputStream().buffered()
        val out = c.getOutputStream()
        var udp: Pair<DatagramSocket, InetSocketAddress>? = null
        var enc: H264? = null
        var sender: Thread? = null
        val session = (100000..999999).random().toString()
        val realm = "stand-in"
        val nonce = md5(System.nanoTime().toString())
        try {
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) continue
                val (method, url) = line.split(' ').let { it[0] to it.getOrElse(1) { "" } }
                val h = HashMap<String, String>()
                while (true) { val l = readLine(input) ?: return; if (l.isEmpty()) break; h[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim() }
                h["content-length"]?.toIntOrNull()?.let { n -> repeat(n) { input.read() } }
                log += "$k RTSP $method $url"
                val cseq = h["cseq"] ?: "0"
                fun reply(status: String, vararg hs: String, body: String = "") = synchronized(out) {
                    out.write(("RTSP/1.0 $status\r\nCSeq: $cseq\r\n" + hs.joinToString("") { "$it\r\n" } +
                        (if (body.isNotEmpty()) "Content-Length: ${body.toByteArray().size}\r\n" else "") + "\r\n$body").toByteArray())
                    out.flush()
                }
                if (method == "OPTIONS") { reply("200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER"); continue }
                if (!digestOk(method, h["authorization"])) {
                    reply("401 Unauthorized", "WWW-Authenticate: Digest realm=\"$realm\", nonce=\"$nonce\""); continue
                }
                val path = runCatching { java.net.URI(url).path }.getOrNull() ?: ""
                when (method) {
                    "DESCRIBE" -> {
                        val e = stream(k, path) ?: run { reply("404 Not Found"); null } ?: continue
                        val b64 = Base64.getEncoder()
                        reply("200 OK", "Content-Type: application/sdp", "Content-Base: ${url.substringBefore('?').trimEnd('/')}/",
                            body = "v=0\r\no=- 1 1 IN IP4 $host\r\ns=stand-in\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=range:npt=0-\r\n" +
                                "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=42c01e;" +
                                "sprop-parameter-sets=${b64.encodeToString(e.sps)},${b64.encodeToString(e.pps)}\r\na=control:trackID=1\r\n")
                        enc = e
                    }
                    "SETUP" -> {
                        val t = h["transport"] ?: ""
                        if (enc == null) enc = stream(k, path.substringBeforeLast("/trackID")) ?: main
                        if (t.contains("TCP")) {
                            if (!s.rtspTcp) { reply("461 Unsupported Transport"); continue }
                            reply("200 OK", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1", "Session: $session;timeout=60")
                        } else {
                            val port = Regex("client_port=(\\d+)").find(t)?.groupValues?.get(1)?.toInt() ?: 0
                            val ds = DatagramSocket(0, InetAddress.getByName(if (k == "camera") cameraHost else host))
                            udp = ds to InetSocketAddress(c.inetAddress, port)
                            // Only the RTP socket is opened: the second server port advertised has
                            // no socket and no RTCP goes out, whereas RFC 3550 pairs each RTP
                            // session with RTCP reports.
                            reply("200 OK", "Transport: RTP/AVP;unicast;client_port=$port-${port + 1};server_port=${ds.localPort}-${ds.localPort + 1}",
                                "Session: $session;timeout=60")
                        }
                    }
                    "PLAY" -> {
                        reply("200 OK", "Session: $session", "Range: npt=0.000-")
                        if (sender == null) {
                            val e = enc ?: main; val u = udp
                            sender = Thread { rtp(e, out, u) }.apply { isDaemon = true; start() }
                        }
                    }
                    "TEARDOWN" -> { reply("200 OK", "Session: $session"); return }
                    else -> reply("200 OK", "Session: $session")
                }
            }
        } finally {
            sender?.interrupt(); udp?.first?.close()
        }
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }

    /** RTP (RFC 6184): small NALs whole, larger ones as FU-A; marker on the last packet of a frame. */
    private fun rtp(e: H264, out: OutputStream, udp: Pair<DatagramSocket, InetSocketAddress>?) {
        var seq = 0; var i = 0
        try {
            while (running && !Thread.currentThread().isInterrupted) {
                val nals = e.frame(i)
                val ts = i * 6000L
                fun packet(payload: ByteArray, marker: Boolean) {
                    val p = ByteArray(12 + payload.size)
                    p[0] = 0x80.toByte(); p[1] = ((if (marker) 0x80 else 0) or 96).toByte()
                    // Sequence numbers and timestamps start at 0 and the SSRC below is a fixed
                    // value, whereas RFC 3550 asks for random starting values and a randomly
                    // chosen SSRC.
                    p[2] = (seq shr 8).toByte(); p[3] = seq.toByte(); seq = (seq + 1) and 0xFFFF
                    for (b in 0..3) p[4 + b] = (ts shr (24 - 8 * b)).toByte()
                    p[8] = 0x12; p[9] = 0x34; p[10] = 0x56; p[11] = 0x78
                    System.arraycopy(payload, 0, p, 12, payload.size)
                    if (udp != null) udp.first.send(DatagramPacket(p, p.size, udp.second))
                    else synchronized(out) {
                        out.write(byteArrayOf(0x24, 0, (p.size shr 8).toByte(), p.size.toByte())); out.write(p); out.flush()
                    }
                }
                nals.forEachIndexed { n, nal ->
                    val last = n == nals.size - 1
                    if (nal.size <= 1400) packet(nal, last)
                    else {
                        var off = 1
                        while (off < nal.size) {
                            val len = minOf(1400, nal.size - off)
                            val start = off == 1; val end = off + len == nal.size
                            val fu = byteArrayOf(((nal[0].toInt() and 0xE0) or 28).toByte(),
                                ((if (start) 0x80 else 0) or (if (end) 0x40 else 0) or (nal[0].toInt() and 0x1F)).toByte())
                            packet(fu + nal.copyOfRange(off, off + len), last && end)
                            off += len
                        }
                    }
                }
                i++
                Thread.sleep(66)
            }
        } catch (_: Exception) {}
    }

    companion object {
        /** Starts the stand-in with the setting file given (or the defaults) and prints its ports. */
        @JvmStatic fun main(args: Array<String>) {
            val st = StandIn(if (args.isNotEmpty()) Setting.read(File(args[0])) else Setting()).start()
            for (k in listOf("hik", "hikcam", "enr", "nvr", "onvif", "camera", "rtsp"))
                println("%-7s host %s  http %s  rtsp %d".format(k, if (k == "camera") st.cameraHost else st.host, st.http[k] ?: "-", st.rtsp[k]))
            println("user ${st.s.user}  password ${st.s.password}; Ctrl-C ends it")
            Thread.currentThread().join()
        }
    }
}
