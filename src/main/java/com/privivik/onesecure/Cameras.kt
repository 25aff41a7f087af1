/*
 * Loads a server's channel list into a CameraList and opens a live view for a device. load() sends
 * Kind.detect's result to a per-kind source: a single synthesized device, an error, the Onvif or
 * Hik readers, or the NVR device page with optional profile tokens. open() packs a device and its
 * kind into an Intent for LiveActivity.
 */
package com.privivik.onesecure

import android.content.Context
import android.content.Intent

/**
 * Camera list loading and opening.
 */
object Cameras {

    /** Fetch a server's channel list per its connection type. */
    fun load(server: Server): CameraList {
        val nvr = Nvr(server)
        val kind = Kind.detect(nvr)
        return when {
            // A plain camera becomes one device, id 1, built from the server's own address, ports
            // and credentials.
            kind == "camera" -> {
                val name = if (server.name.isNotEmpty()) server.name else server.host
                CameraList(kind, listOf(
                    Device(1, name, server.host, server.httpPort, server.rtspPort,
                        server.user, server.password)), emptyMap(), null)
            }
            // "auto" means detection found no type; the result is an empty list carrying an error.
            kind == "auto" ->
                CameraList(kind, emptyList(), emptyMap(),
                    L.t(R.string.unknown_type, server.host, server.httpPort))
            kind == "onvif" -> Onvif.channels(server)
            kind == "rtsp" -> {
                // Only id and name are set; an unnamed server is named after the host of its main
                // RTSP URL.
                val name = server.name.ifEmpty { RtspUrl.host(server.rtspMain) }
                CameraList(kind, listOf(Device(1, name)), emptyMap(), null)
            }
            // Both "hik" and "hikcam" are stored as "hik", and the detected kind is kept in
            // shownKind; the flag is true only for "hikcam".
            Kind.base(kind) == "hik" -> {
                val (chs, herr) = Hik.channels(nvr, kind == "hikcam")
                CameraList("hik", chs, emptyMap(), herr,
                    // model only when the channels could be read
                    model = if (herr == null) Hik.levelOneModel(nvr) else "",
                    shownKind = kind)
            }
            else -> {
                val r = nvr.get(nvr.devicesPath())
                // Without an error text, the HTTP status code is shown, e.g. "HTTP 404".
                if (!r.ok) return CameraList(kind, emptyList(), emptyMap(), r.error ?: "HTTP ${r.code}")
                val devices = Nvr.parseDevices(r.text)
                val tokens = HashMap<Int, String>()
                // Only "nvr" gets profile tokens; other kinds get an empty map.
                if (kind == "nvr") {
                    // collect profile tokens from both pages; the first one found for a camera wins
                    for (path in listOf("/Media/View/getView", "/Media/UserGroup/getUser")) {
                        val pr = nvr.get(path)
                        // A page that fails to load is skipped without an error.
                        if (pr.ok) for ((id, token) in Nvr.parseProfileTokens(pr.text)) if (!tokens.containsKey(id)) tokens[id] = token
                    }
                }
                CameraList(kind, devices, tokens, null)
            }
        }
    }

    /**
     * Open the live view for a device. The camera's own connection details are passed
     * for direct devices unless the kind is nvr.
     */
    fun open(c: Context, d: Device, kind: String, token: String?,
             conn: Int = -1) {
        c.startActivity(Intent(c, LiveActivity::class.java).apply {
            // conn < 0: no connection passed
            if (conn >= 0) putExtra("conn", conn)
            putExtra("id", d.id)
            putExtra("name", d.name)
            putExtra("kind", kind)
            if (token != null) putExtra("token", token)
            // Connection details are passed only for direct devices and never for "nvr"; otherwise
            // LiveActivity gets only id, name, kind and the optional token and connection.
            if (d.direct && kind != "nvr") {
                putExtra("host", d.host)
                putExtra("httpPort", d.httpPort)
                putExtra("rtspPort", d.rtspPort)
                putExtra("user", d.user)
                putExtra("password", d.password)
            }
        })
    }
}
