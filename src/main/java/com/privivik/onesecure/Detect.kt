/*
 * Works out what kind of device answers at a server address and whether its login works. It
 * returns a Result holding the kind, a localized message and the RTSP port to use. run first
 * checks that the HTTP port accepts a TCP connection. identify then probes fixed paths in a set
 * order to pick a kind string, and login runs the check that fits that kind. hubbleCamera is
 * shared by the onvif and fallback branches, and its null return means the snapshot probe gave no
 * recognisable answer.
 */
package com.privivik.onesecure

import java.net.InetSocketAddress
import java.net.Socket

object Detect {

    class Result(val ok: Boolean, val kind: String, val message: String, val rtspPort: Int)

    /**
     * Reports only whether a TCP connection succeeds within ms milliseconds; any exception,
     * including a timeout or an unknown host, yields false.
     */
    private fun open(host: String, port: Int, ms: Int = 3000): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), ms); true }
    } catch (e: Exception) {
        false
    }

    // Identifies a host by its signatures, then tries the matching login.
    fun run(input: Server): Result {
        // The probes work on a copy whose kind is "auto", so the caller's Server keeps its own
        // kind.
        val s = input.copy(kind = "auto")
        if (!open(s.host, s.httpPort, 4000)) {
            return Result(false, "auto", L.t(R.string.cannot_reach, s.host, s.httpPort), s.rtspPort)
        }
        val nvr = Nvr(s)
        val match = identify(nvr)
        return login(nvr, match, s)
    }

    private fun identify(nvr: Nvr): String {
        nvr.get("/SDK/activateStatus", Nvr.Auth.NONE).let {
            if (it.ok && it.text.contains("activated", ignoreCase = true)) return "hik"
        }
        val en = nvr.get("/Media/Product/getProductInfo", Nvr.Auth.NONE)
        val server = en.headers["server"].orEmpty()
        val challenge = en.headers["www-authenticate"].orEmpty()
        return when {
            // Order matters: the "hik" probe wins first, and the enr test runs before the nvr
            // test, so a reply whose body holds both "ENR" and "ProductInfo" is classed as "enr".
            en.text.contains("ENR", ignoreCase = true) ||
                server.contains("ENR", ignoreCase = true) ||
                challenge.contains("XYZ") -> "enr"
            en.text.contains("ProductInfo", ignoreCase = true) ||
                challenge.contains("realm=\"/123\"") -> "nvr"
            else -> if (Onvif.present(nvr.server)) "onvif" else "camera"
        }
    }

    private fun login(nvr: Nvr, match: String, s: Server): Result = when (match) {
        "hik" -> {
            val info = nvr.get("/ISAPI/System/deviceInfo", Nvr.Auth.DIGEST)
            if (!info.text.contains("<DeviceInfo", ignoreCase = true)) {
                Result(false, "hik", L.t(R.string.hik_bad_login), s.rtspPort)
            } else {
                val kind = Hik.kindOf(info.text)
                // Keeps the configured RTSP port when it is open, or when 554 is also closed; only
                // a closed configured port with 554 open switches to 554, e.g. 8554 closed and 554
                // open gives 554.
                val rtsp = if (open(s.host, s.rtspPort) || !open(s.host, 554)) s.rtspPort else 554
                Result(true, kind, L.t(R.string.found_type, Kind.label(kind)), rtsp)
            }
        }
        "enr", "nvr" -> {
            val dev = nvr.get(nvr.devicesPath())
            if (dev.ok) Result(true, match, L.t(R.string.found_type, Kind.label(match)), s.rtspPort)
            else Result(false, match,
                L.t(R.string.bad_login, Kind.label(match)) +
                    (if (dev.code in listOf(401, 406, 0)) "" else L.t(R.string.http_code, dev.code)),
                s.rtspPort)
        }
        "onvif" -> {
            val bridged = hubbleCamera(nvr)
            if (bridged != null) bridged
            else {
                val auth = Onvif.login(s)
                if (auth.ok) Result(true, "onvif", L.t(R.string.found_type, Kind.label("onvif") + " · " + auth.message), s.rtspPort)
                else Result(false, "onvif", L.t(R.string.bad_login, Kind.label("onvif")), s.rtspPort)
            }
        }
        else -> hubbleCamera(nvr)
            ?: Result(false, "auto", L.t(R.string.unknown_type, s.host, s.httpPort), s.rtspPort)
    }

    private fun hubbleCamera(nvr: Nvr): Result? {
        val s = nvr.server
        val snap = nvr.get(nvr.cameraSnapshotPath(), Nvr.Auth.NONE, 3000000, true)
        if (snap.ok && snap.headers["content-type"].orEmpty().startsWith("image/")) {
            // Uses the first of the configured port, 7070 and 554 that accepts a connection,
            // falling back to the configured port when none does.
            val port = listOf(s.rtspPort, 7070, 554).firstOrNull { open(s.host, it) } ?: s.rtspPort
            return Result(true, "camera", L.t(R.string.found_camera_port, Kind.label("camera"), port), port)
        }
        // Hubble answers a bad login with ERROR/PWD; anything else here is not it.
        if (snap.ok && snap.text.contains("ERROR", ignoreCase = true) && snap.text.contains("PWD", ignoreCase = true)) {
            return Result(false, "camera", L.t(R.string.bad_login, Kind.label("camera")), s.rtspPort)
        }
        return null
    }
}
