package com.privivik.onesecure

data class Server(
    val name: String,
    val host: String,
    val httpPort: Int,
    val rtspPort: Int,
    val user: String,
    val password: String,
    val https: Boolean,
    val kind: String = "auto",
    val folder: String = "OneSecure",
    val rtspMain: String = "",
    val rtspSub: String = ""
) {
    val baseUrl: String get() = "${if (https) "https" else "http"}://$host:$httpPort"
}
