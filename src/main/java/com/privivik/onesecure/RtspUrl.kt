/*
 * Builds and inspects camera RTSP URLs: adds the server login to URLs that lack one, reads host
 * and port, and lists the main and sub stream candidates in the requested order.
 */
package com.privivik.onesecure

import java.net.URI

object RtspUrl {

    /** Insert camera login into an RTSP URL that has none; URLs with a login are kept as they are. */
    fun withLogin(url: String, s: Server): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty() || s.user.isEmpty()) return trimmed
        return try {
            val uri = URI(trimmed)
            // Only URLs without user info get the login; the scheme defaults to rtsp, and the raw
            // path and query are copied. A parse failure returns the trimmed input.
            if (uri.rawUserInfo == null) {
                val scheme = uri.scheme ?: "rtsp"
                val u = Nvr.enc(s.user)
                val p = Nvr.enc(s.password)
                val authority = uri.rawAuthority
                val path = uri.rawPath ?: ""
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                "$scheme://$u:$p@$authority$path$query"
            } else {
                trimmed
            }
        } catch (_: Exception) {
            trimmed
        }
    }

    fun host(url: String): String = try { URI(url.trim()).host ?: "" } catch (_: Exception) { "" }

    /**
     * Uses 554 when the URL has no port or cannot be parsed.
     */
    fun port(url: String): Int = try { URI(url.trim()).port.takeIf { it > 0 } ?: 554 } catch (_: Exception) { 554 }

    /** Candidate stream URLs with correct login, main/sub ordered by [mainFirst]. */
    fun order(s: Server, mainFirst: Boolean): List<String> {
        val candidates = if (mainFirst) listOf(s.rtspMain, s.rtspSub) else listOf(s.rtspSub, s.rtspMain)
        // Blank entries are dropped, and two identical results appear once.
        return candidates.filter { it.isNotBlank() }.map { withLogin(it, s) }.distinct()
    }
}
