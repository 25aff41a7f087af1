/*
 * Holds the result of loading a server's channel list: the detected kind, its devices, per-camera
 * profile tokens and an error message when loading failed.
 */
package com.privivik.onesecure

class CameraList(
    val kind: String,                      // connection type detected for the server
    val devices: List<Device>,
    val tokens: Map<Int, String>,          // nvr: camera id -> media profile token
    val error: String?,                    // error message, or null
    /** Device model read from the server; empty when it was not read. */
    val model: String = "",
    /** Kind to show for the server; defaults to `kind`. */
    val shownKind: String = kind,
)
