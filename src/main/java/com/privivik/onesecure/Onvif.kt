/*
 * ONVIF client: SOAP 1.2 over HTTP with a WS-Security UsernameToken password digest, sent through
 * Nvr so that an HTTP Digest challenge is answered too. The device service tells whether a device
 * is there and who made it, and which media service it offers: Media2 when listed, else Media.
 * channels groups the profiles by video source and packs the main (largest) and sub (smallest)
 * profile of each source into one token, read back by mainToken, subToken, mainPixels, subPixels
 * and hasPtz.
 */
package com.privivik.onesecure

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Onvif {
    class Login(val ok: Boolean, val message: String)

    /** Whether the last channels() read its profiles through Media2. */
    @Volatile var usedMedia2 = false
    /** The raw GetProfiles answer of the last channels(), for the connection test. */
    @Volatile var lastProfilesAnswer = ""

    private const val DEVICE = "/onvif/device_service"
    private const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
    private const val MEDIA2 = "http://www.onvif.org/ver20/media/wsdl"
    private const val PTZ = "http://www.onvif.org/ver20/ptz/wsdl"
    private const val WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-"

    /** WS-Security PasswordDigest: Base64(SHA-1(nonce + created + password)). */
    fun passwordDigest(nonce: ByteArray, created: String, password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest(nonce + created.toByteArray() + password.toByteArray()))

    private fun x(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun security(s: Server): String {
        if (s.user.isEmpty()) return ""
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        return "<wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"${WSSE}wssecurity-secext-1.0.xsd\" " +
            "xmlns:wsu=\"${WSSE}wssecurity-utility-1.0.xsd\"><wsse:UsernameToken>" +
            "<wsse:Username>${x(s.user)}</wsse:Username>" +
            "<wsse:Password Type=\"${WSSE}username-token-profile-1.0#PasswordDigest\">" +
            "${passwordDigest(nonce, created, s.password)}</wsse:Password>" +
            "<wsse:Nonce EncodingType=\"${WSSE}soap-message-security-1.0#Base64Binary\">" +
            "${Base64.getEncoder().encodeToString(nonce)}</wsse:Nonce><wsu:Created>$created</wsu:Created>" +
            "</wsse:UsernameToken></wsse:Security>"
    }

    private fun call(s: Server, path: String, body: String, login: Boolean = true): HttpResult =
        Nvr(s).send("POST", path,
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"$MEDIA\" xmlns:tr2=\"$MEDIA2\" " +
                "xmlns:tptz=\"$PTZ\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
                "<s:Header>${if (login) security(s) else ""}</s:Header><s:Body>$body</s:Body></s:Envelope>",
            "application/soap+xml; charset=utf-8")

    private fun tag(xml: String, name: String) =
        Regex("(?is)<(?:\\w+:)?$name\\b[^>]*>\\s*([^<]*?)\\s*</(?:\\w+:)?$name>").find(xml)?.groupValues?.get(1).orEmpty()

    private fun why(r: HttpResult) = r.error ?: tag(r.text, "Text").ifEmpty { "HTTP ${r.code}" }

    /** The device service answers GetSystemDateAndTime without a login. */
    fun present(s: Server): Boolean =
        call(s, DEVICE, "<tds:GetSystemDateAndTime/>", false).let { it.ok && it.text.contains("GetSystemDateAndTimeResponse") }

    /** GetDeviceInformation with the login; the message is maker and model, or the reason. */
    fun login(s: Server): Login {
        val r = call(s, DEVICE, "<tds:GetDeviceInformation/>")
        if (!r.ok || !r.text.contains("GetDeviceInformationResponse")) return Login(false, why(r))
        return Login(true, listOf(tag(r.text, "Manufacturer"), tag(r.text, "Model")).filter { it.isNotEmpty() }.joinToString(" "))
    }

    /** Paths of the media service (and whether it is Media2) and of the PTZ service. */
    private fun services(s: Server): Triple<String, Boolean, String> {
        val r = call(s, DEVICE, "<tds:GetServices><tds:IncludeCapability>false</tds:IncludeCapability></tds:GetServices>")
        val list = Regex("(?is)<(\\w+:)?Service>.*?</\\1Service>").findAll(r.text).map { it.value }.toList()
        fun path(ns: String) = list.firstOrNull { tag(it, "Namespace") == ns }
            ?.let { runCatching { URI(tag(it, "XAddr")).rawPath }.getOrNull() }
        val m2 = path(MEDIA2)
        return Triple(m2 ?: path(MEDIA) ?: "/onvif/media_service", m2 != null, path(PTZ) ?: "/onvif/ptz_service")
    }

    /** One device per video source, its profiles packed into the token. */
    fun channels(s: Server): CameraList {
        val (media, m2, _) = services(s)
        usedMedia2 = m2
        val r = call(s, media, if (m2) "<tr2:GetProfiles><tr2:Type>All</tr2:Type></tr2:GetProfiles>" else "<trt:GetProfiles/>")
        lastProfilesAnswer = r.text
        if (!r.ok) return CameraList(Kind.ONVIF, emptyList(), emptyMap(), why(r))
        class P(val token: String, val name: String, val source: String, val pixels: Long, val ptz: Boolean)
        val profiles = Regex("(?is)<(\\w+:)?Profiles\\b([^>]*)>(.*?)</\\1Profiles>").findAll(r.text).map { m ->
            val b = m.groupValues[3]
            P(Regex("token=\"([^\"]*)\"").find(m.groupValues[2])?.groupValues?.get(1).orEmpty(), tag(b, "Name"),
                tag(b, "SourceToken"), (tag(b, "Width").toLongOrNull() ?: 0) * (tag(b, "Height").toLongOrNull() ?: 0),
                Regex("(?i)<(\\w+:)?PTZ(Configuration)?\\b").containsMatchIn(b))
        }.filter { it.token.isNotEmpty() }.toList()
        val devices = ArrayList<Device>()
        val tokens = HashMap<Int, String>()
        profiles.groupBy { it.source }.values.forEachIndexed { i, group ->
            val main = group.maxByOrNull { it.pixels }!!
            val sub = group.minByOrNull { it.pixels }!!
            devices.add(Device(i + 1, main.name.ifEmpty { "Camera ${i + 1}" }))
            tokens[i + 1] = listOf(main.token, sub.token, main.pixels, sub.pixels, if (group.any { it.ptz }) 1 else 0).joinToString("|")
        }
        return CameraList(Kind.ONVIF, devices, tokens, null)
    }

    private fun part(token: String, i: Int) = token.split("|").getOrNull(i)
    fun mainToken(token: String) = part(token, 0).orEmpty()
    fun subToken(token: String) = part(token, 1) ?: mainToken(token)
    fun mainPixels(token: String) = part(token, 2)?.toLongOrNull() ?: 0L
    fun subPixels(token: String) = part(token, 3)?.toLongOrNull() ?: 0L
    fun hasPtz(token: String) = part(token, 4) == "1"

    /** RTSP URL of the main or sub profile, with the login put in; null on failure. */
    fun streamUri(s: Server, token: String, main: Boolean): String? {
        val (media, m2, _) = services(s)
        val t = x(if (main) mainToken(token) else subToken(token))
        val r = call(s, media, if (m2) "<tr2:GetStreamUri><tr2:Protocol>RTSP</tr2:Protocol><tr2:ProfileToken>$t</tr2:ProfileToken></tr2:GetStreamUri>"
            else "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol>" +
                "</tt:Transport></trt:StreamSetup><trt:ProfileToken>$t</trt:ProfileToken></trt:GetStreamUri>")
        val uri = tag(r.text, "Uri").replace("&amp;", "&")
        return if (r.ok && uri.isNotEmpty()) RtspUrl.withLogin(uri, s) else null
    }

    /** GetSnapshotUri of the main profile, then the picture's bytes; null on failure. */
    fun snapshot(s: Server, token: String): ByteArray? {
        val (media, m2, _) = services(s)
        val ns = if (m2) "tr2" else "trt"
        val r = call(s, media, "<$ns:GetSnapshotUri><$ns:ProfileToken>${x(mainToken(token))}</$ns:ProfileToken></$ns:GetSnapshotUri>")
        val u = runCatching { URI(tag(r.text, "Uri").replace("&amp;", "&")) }.getOrNull() ?: return null
        if (!r.ok || u.host == null) return null
        val https = u.scheme.equals("https", true)
        val img = Nvr(s.copy(host = u.host, httpPort = if (u.port > 0) u.port else if (https) 443 else 80, https = https))
            .get((u.rawPath ?: "/") + (u.rawQuery?.let { "?$it" } ?: ""), binary = true)
        return if (img.ok && img.body.isNotEmpty()) img.body else null
    }

    /** ContinuousMove at speed 1..10 for the directions and zoom, Stop, or GotoHomePosition. */
    fun ptz(s: Server, profileToken: String, action: String, speed: Int): HttpResult {
        val t = "<tptz:ProfileToken>${x(profileToken)}</tptz:ProfileToken>"
        val v = speed.coerceIn(1, 10) / 10.0
        val body = when (action) {
            "PANTILTHOME" -> "<tptz:GotoHomePosition>$t</tptz:GotoHomePosition>"
            // Without PanTilt and Zoom flags a Stop stops both.
            "PANTILTSTOP", "ZOOMSTOP" -> "<tptz:Stop>$t</tptz:Stop>"
            else -> {
                val (px, py, z) = when (action) {
                    "PANLEFT" -> Triple(-v, 0.0, 0.0); "PANRIGHT" -> Triple(v, 0.0, 0.0)
                    "TILTUP" -> Triple(0.0, v, 0.0); "TILTDOWN" -> Triple(0.0, -v, 0.0)
                    "ZOOMIN" -> Triple(0.0, 0.0, v); "ZOOMOUT" -> Triple(0.0, 0.0, -v)
                    "MOVEUPLEFT" -> Triple(-v, v, 0.0); "MOVEUPRIGHT" -> Triple(v, v, 0.0)
                    "MOVEDOWNLEFT" -> Triple(-v, -v, 0.0); "MOVEDOWNRIGHT" -> Triple(v, -v, 0.0)
                    else -> Triple(0.0, 0.0, 0.0)
                }
                "<tptz:ContinuousMove>$t<tptz:Velocity><tt:PanTilt x=\"$px\" y=\"$py\"/><tt:Zoom x=\"$z\"/></tptz:Velocity></tptz:ContinuousMove>"
            }
        }
        return call(s, services(s).third, body)
    }
}
