/*
 * Defines the recorder kind codes and maps each one to a display label and to the kind whose
 * handlers it uses. detect turns a configured kind into a concrete one. It probes with Detect only
 * when the configured value is not an explicit kind, and keeps each found result in memory and in
 * Store.
 */
package com.privivik.onesecure

/** Recorder spec: single source of truth for kinds, base kind, labels, auto-detect. */
object Kind {
    const val AUTO = "auto"
    const val ENR = "enr"      // NVR-1204/09/16
    const val HIK = "hik"      // Gemini NVR
    const val HIKCAM = "hikcam" // Gemini Camera
    const val NVR = "nvr"      // Hubble Software NVR
    const val CAMERA = "camera" // Hubble Camera
    const val ONVIF = "onvif"
    const val RTSP = "rtsp"

    /** Behavioural base: hikcam shares the hik handlers. */
    fun base(k: String): String = if (k == "hikcam") HIK else k

    /**
     * AUTO and any unrecognised value both fall through to the localized auto-detect label, so
     * this needs L.app to be set.
     */
    fun label(kind: String): String = when (kind) {
        RTSP -> "RTSP"
        ONVIF -> "ONVIF"
        HIK -> "Gemini NVR"
        HIKCAM -> "Gemini Camera"
        ENR -> "NVR-1204/09/16"
        NVR -> "Hubble Software NVR"
        CAMERA -> "Hubble Camera"
        else -> L.t(R.string.auto_detect)
    }

    private val detected = HashMap<String, String>()

    /** Resolve the real behavioural kind. Explicit kinds return immediately;
     *  anything else probes the device, with the result cached per server key
     *  and saved through Store. */
    fun detect(nvr: Nvr): String {
        val k = nvr.server.kind
        when (k) {
            CAMERA, HIKCAM, ENR, HIK, NVR, RTSP, ONVIF -> return k
        }
        val key = Store.key(nvr.server)
        // The lock is released while Detect.run probes, so two calls for one key may both probe;
        // the later put overwrites.
        synchronized(detected) { detected[key]?.let { return it } }
        val found = Detect.run(nvr.server).kind
        // An AUTO result means nothing was found: it is returned but neither cached nor saved, so
        // the next call probes again. Save failures are ignored and leave only the in-memory
        // entry.
        if (found != AUTO) {
            synchronized(detected) { detected[key] = found }
            try { Store.saveDetectedKind(L.app, key, found) } catch (_: Exception) {}
        }
        return found
    }
}
