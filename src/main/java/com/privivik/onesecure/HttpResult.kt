/*
 * Holds one HTTP call's status, headers, body and error; ok needs no error and a 2xx code.
 */
package com.privivik.onesecure

/** Result of one HTTP call. */
class HttpResult(
    val code: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
    val auth: String,
    val error: String?,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    val ok: Boolean get() = error == null && code in 200..299
}
