/*
 * Holds one camera's address and login, and turns it into a Server for the probing and streaming
 * code.
 */
package com.privivik.onesecure

// One camera; asServer gives a Server with the same address and login.
data class Device(
    val id: Int,
    val name: String,
    val host: String = "",
    val httpPort: Int = 80,
    val rtspPort: Int = 554,
    val user: String = "",
    val password: String = "",
) {
    val direct: Boolean get() = host.isNotEmpty() && host != "localhost" && host != "127.0.0.1"

    fun asServer() = Server(name, host, httpPort, rtspPort, user, password, false)
}
