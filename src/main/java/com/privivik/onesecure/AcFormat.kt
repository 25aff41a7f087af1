/*
 * Splits a camera's multipart HTTP video stream into parts, pulls the Annex-B H.264/H.265 payload
 * out from behind a 44-byte vendor header, and inspects its NAL units for codec, keyframes and
 * coded frame size. readParts reads boundary-delimited parts through readLine and passes each body
 * to a callback, and h264Payload filters and strips them. codecOf, nalTypes and findNal scan for
 * 00 00 01 start codes, and frameSize hands the SPS it finds to a parser built on unescape and the
 * Bits reader. streamReachable and firstFrame join these over an HttpURLConnection and stop the
 * part loop through the callback's return value. No state is shared between calls.
 */
package com.privivik.onesecure

import android.media.MediaCodecList
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Helpers for the camera's multipart video stream: part parsing, timestamp/NAL logic,
 * plus the SPS decoder that reads the real coded frame size.
 */
object AcFormat {

    /** Size of the proprietary part header (starting 00 00 01 b2) that is stripped from video parts. */
    const val B2_HEADER = 44
    const val AVC = "video/avc"
    const val HEVC = "video/hevc"

    /**
     * NAL unit type from the first header byte. H.264: low 5 bits. HEVC: the 2-byte
     * nal_unit_header carries the type in bits 1..6 of byte0; slice NALs are 0..31,
     * VPS=32, SPS=33, PPS=34.
     */
    fun nalType(header: Byte, hevc: Boolean): Int =
        if (hevc) (header.toInt() shr 1) and 0x3F else (header.toInt() and 0x1F)

    /**
     * Raw video payload (Annex-B H.26x elementary stream) with the proprietary part header
     * stripped, or null when the part isn't video. The header is only stripped when the part
     * starts with 00 00 01 b2.
     */
    fun h264Payload(contentType: String, part: ByteArray): ByteArray? {
        // The content type is matched case-insensitively, and a part whose type mentions none of
        // these substrings yields null.
        if (!(contentType.contains("video", true) || contentType.contains("h26", true) || contentType.contains("hevc", true))) return null
        // Parts without the 00 00 01 b2 marker pass through whole from offset 0.
        var start = 0
        if (part.size >= 4 &&
            part[0].toInt() == 0 && part[1].toInt() == 0 && part[2].toInt() == 1 &&
            part[3] == 0xB2.toByte()
        ) {
            // Payload starts at the first 00 00 00 01 start code within the first 128 bytes,
            // otherwise right after the fixed-size header.
            start = B2_HEADER
            // The bound part.size - 4 keeps i + 3 inside the array. For a 50-byte part the loop
            // runs i = 4..45, and if no start code is found, start stays at 44.
            for (i in 4 until minOf(part.size - 4, 128)) {
                if (part[i].toInt() == 0 && part[i + 1].toInt() == 0 &&
                    part[i + 2].toInt() == 0 && part[i + 3].toInt() == 1
                ) { start = i; break }
            }
        }
        // A part that is all header, for example exactly 44 bytes with no start code, gives start
        // == size and returns null rather than an empty array.
        if (start >= part.size) return null
        return part.copyOfRange(start, part.size)
    }

    /** Whether some decoder on the device handles [mime] at this size; true if the codec list can't be read. */
    fun decoderSupports(w: Int, h: Int, mime: String = AVC): Boolean {
        // Any exception while querying the codec list yields true, so the size is treated as
        // supported.
        return try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                if (info.isEncoder) return@any false
                val typeOk = info.supportedTypes.any { it.equals(mime, true) }
                if (!typeOk) return@any false
                // Types without video capabilities count as unsupported.
                val caps = info.getCapabilitiesForType(mime).videoCapabilities ?: return@any false
                caps.isSizeSupported(w, h)
            }
        } catch (_: Exception) { true }
    }

    /** True if the multipart stream at [path] yields any video part within [timeoutMs]. */
    fun streamReachable(server: Server, path: String, timeoutMs: Int = 6000): Boolean {
        var c: HttpURLConnection? = null
        var ok = false
        try {
            // Basic authorization is sent only when a user name is set.
            c = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = timeoutMs
                if (server.user.isNotEmpty()) {
                    setRequestProperty("Authorization", "Basic " +
                        Base64.getEncoder().encodeToString("${server.user}:${server.password}".toByteArray()))
                }
            }
            if (c.responseCode != 200) return false
            val buf = BufferedInputStream(c.inputStream)
            // The callback compares the time elapsed since started against timeoutMs. The timeout
            // is only checked when a part arrives, so a silent stream ends through readTimeout
            // instead.
            val started = System.currentTimeMillis()
            readParts(buf) { ct, part ->
                if (h264Payload(ct, part) != null) ok = true
                // Reading continues only while no video part has been seen and the time limit has
                // not passed.
                !ok && System.currentTimeMillis() - started < timeoutMs
            }
            return ok
        } catch (_: Exception) {
            // A read timeout or other failure returns whatever ok had reached before the
            // exception.
            return ok
        } finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /** First video codec + decoded frame size ("H.264 2688x1512" / "H.265 3840x2160") within [timeoutMs]. */
    fun firstFrame(server: Server, path: String, timeoutMs: Int = 6000): String {
        var c: HttpURLConnection? = null
        try {
            c = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = timeoutMs
                if (server.user.isNotEmpty()) setRequestProperty("Authorization", "Basic " +
                    Base64.getEncoder().encodeToString("${server.user}:${server.password}".toByteArray()))
            }
            // Yields a message such as "HTTP 401" without reading the body.
            if (c.responseCode != 200) return "HTTP ${c.responseCode}"
            val buf = BufferedInputStream(c.inputStream)
            // Kept if the stream ends or time runs out. The integer division turns 6000 ms into "6
            // s" and 2500 ms into "2 s".
            var out = "no video within ${timeoutMs / 1000} s"
            val started = System.currentTimeMillis()
            readParts(buf) { ct, part ->
                val p = h264Payload(ct, part)
                val codec = if (p != null) codecOf(p) else null
                // Only parts carrying a parameter set count, so parts that hold only slices are
                // skipped.
                if (p != null && codec != null) {
                    val hevc = codec == HEVC
                    val size = frameSize(p, hevc)
                    // An SPS that is missing or can't be parsed prints "?" in place of the size.
                    out = (if (hevc) "H.265 " else "H.264 ") + (size?.let { "${it.first}x${it.second}" } ?: "?")
                    false
                } else System.currentTimeMillis() - started < timeoutMs
            }
            return out
        } catch (e: Exception) {
            // Connection and read failures are reported by exception class name.
            return "FAILED ${e.javaClass.simpleName}"
        } finally { try { c?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * Stream timestamp: the 4 bytes after the "b2 xx" marker (bytes 12..15), little-endian.
     */
    fun b2Time(part: ByteArray): Long {
        // Only byte 3 is checked for the marker. Short or unmarked parts give 0.
        if (part.size < 16 || part[3] != 0xb2.toByte()) return 0L
        // Example: bytes 12..15 = 10 27 00 00 give 0x2710 = 10000. The result is an unsigned
        // 32-bit value and is never negative.
        return (part[12].toLong() and 0xFF) or
            ((part[13].toLong() and 0xFF) shl 8) or
            ((part[14].toLong() and 0xFF) shl 16) or
            ((part[15].toLong() and 0xFF) shl 24)
    }

    /** Whether the payload contains a keyframe (H.264 IDR type 5, or H.265 IRAP 16..21). */
    fun isKey(b: ByteArray, hevc: Boolean): Boolean = nalTypes(b, hevc).any {
        // HEVC IRAP types 16..21 cover BLA, IDR and CRA pictures, while H.264 counts only IDR type
        // 5.
        if (hevc) it in 16..21 else it == 5
    }

    /** Whether a NAL type carries a frame slice. */
    fun isSlice(type: Int, hevc: Boolean): Boolean = if (hevc) type in 0..31 else type == 1 || type == 5

    /**
     * Codec of a blob: "video/hevc" at the first HEVC VPS/SPS/PPS (32..34), "video/avc" at the
     * first H.264 SPS (7), null if neither is found.
     */
    fun codecOf(b: ByteArray): String? {
        var i = 0
        // The bound i + 4 < size guarantees both header bytes after a start code are present.
        while (i + 4 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                val h = b[i + 3].toInt() and 0xFF
                val h2 = b[i + 4].toInt() and 0xFF
                val ht = (h shr 1) and 0x3F
                // HEVC needs the forbidden bit clear, a type of 32..34, and a second header byte
                // of 1. For example, 40 01 gives type 32 (VPS). An H.264 SPS byte 0x67 gives HEVC
                // type 51, so it falls through to the AVC test.
                if ((h and 0x80) == 0 && ht in 32..34 && h2 == 1) return HEVC
                if ((h and 0x1F) == 7) return AVC
                // Skipping three bytes moves past the start code. A 4-byte 00 00 00 01 code is
                // matched at its last three bytes.
                i += 3
            } else i++
        }
        return null
    }

    /**
     * Lists the type of the NAL unit after every 00 00 01 start code, in stream order. A blob with
     * no start code gives an empty list.
     */
    fun nalTypes(b: ByteArray, hevc: Boolean = false): List<Int> {
        val out = ArrayList<Int>()
        var i = 0
        while (i + 3 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                out.add(nalType(b[i + 3], hevc)); i += 3
            } else i++
        }
        return out
    }

    /** Bytes of the first [type] NAL (header included) in an Annex-B blob; null if absent. */
    fun findNal(b: ByteArray, type: Int, hevc: Boolean = false): ByteArray? {
        var i = 0; var start = -1
        while (i + 3 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                // When the next start code follows a match, one trailing zero is dropped so the
                // leading 00 of a 4-byte start code isn't included.
                if (start >= 0) { var end = i; if (end > start && b[end - 1].toInt() == 0) end--; return b.copyOfRange(start, end) }
                // start points at the header byte, so the returned NAL includes its header.
                if (nalType(b[i + 3], hevc) == type) start = i + 3
                i += 3
            } else i++
        }
        // A matching NAL with no later start code runs to the end of the blob.
        return if (start >= 0) b.copyOfRange(start, b.size) else null
    }

    /** Coded frame size from the SPS of an H.264/H.265 payload; null if no SPS is found or it can't be parsed. */
    fun frameSize(b: ByteArray, hevc: Boolean): Pair<Int, Int>? {
        // Type 33 is the HEVC SPS and type 7 the H.264 SPS.
        val sps = findNal(b, if (hevc) 33 else 7, hevc)
        return if (sps != null) (if (hevc) hevcSpsSize(sps) else spsSize(sps)) else null
    }

    /** Parse an HEVC SPS for pic_width/height_in_luma_samples (after conformance window crop). */
    fun hevcSpsSize(nal: ByteArray): Pair<Int, Int>? = try {
        val r = Bits(unescape(nal, 2))   // HEVC nal_unit_header is 2 bytes
        r.u(4)                           // sps_video_parameter_set_id
        val maxSub = r.u(3)              // sps_max_sub_layers_minus1
        r.u(1)                           // sps_temporal_id_nesting_flag
        // profile_tier_level(profilePresent=1, maxSub)
        r.u(2); r.u(1); r.u(5); r.u(32); r.u(4); r.u(32); r.u(11); r.u(1) // 88 bits
        r.u(8)                           // general_level_idc
        // maxSub is 0..7, read from 3 bits.
        val pp = IntArray(maxSub); val lp = IntArray(maxSub)
        for (i in 0 until maxSub) { pp[i] = r.u(1); lp[i] = r.u(1) }
        // The flag pairs are padded to 8 entries. For maxSub = 1 this reads 2 flag bits plus 7 × 2
        // reserved bits, 16 bits in all.
        if (maxSub > 0) for (i in maxSub until 8) r.u(2)   // reserved_zero_2bits
        for (i in 0 until maxSub) {
            // Each present sub-layer profile repeats the same 88 bits, and each sub-layer level
            // takes 8 bits.
            if (pp[i] == 1) { r.u(2); r.u(1); r.u(5); r.u(32); r.u(4); r.u(32); r.u(11); r.u(1) }
            if (lp[i] == 1) r.u(8)
        }
        r.ue()                           // sps_seq_parameter_set_id
        val chroma = r.ue()              // chroma_format_idc
        if (chroma == 3) r.u(1)          // separate_colour_plane_flag
        var w = r.ue(); var h = r.ue()   // pic_width/height_in_luma_samples
        if (r.u(1) == 1) {               // conformance_window_flag
            // Crop offsets are in chroma units. 4:2:0 scales both axes by 2, 4:2:2 only the width,
            // and 4:0:0 or 4:4:4 neither. Example: height 1088 with a bottom offset of 4 in 4:2:0
            // gives 1080.
            val sw = if (chroma == 1 || chroma == 2) 2 else 1
            val sh = if (chroma == 1) 2 else 1
            val l = r.ue(); val rt = r.ue(); val t = r.ue(); val bt = r.ue()
            w -= (l + rt) * sw; h -= (t + bt) * sh
        }
        // Non-positive sizes give null, and reading past the end throws inside Bits and also
        // returns null.
        if (w > 0 && h > 0) Pair(w, h) else null
    } catch (_: Exception) { null }

    /** Skip the NAL header and strip emulation-prevention bytes (00 00 03 -> 00 00). */
    private fun unescape(nal: ByteArray, header: Int): ByteArray {
        val rbsp = ByteArrayOutputStream()
        var zeros = 0
        for (k in header until nal.size) {
            val v = nal[k].toInt() and 0xFF
            // After two zeros, a 03 is dropped and the count resets, so 00 00 03 01 becomes 00 00
            // 01. The skipped header bytes never enter the count.
            if (zeros >= 2 && v == 3) { zeros = 0; continue }
            rbsp.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return rbsp.toByteArray()
    }

    /** MSB-first bit reader with Exp-Golomb. */
    private class Bits(val d: ByteArray) {
        /**
         * Absolute bit index into d, counting from the most significant bit of byte 0.
         */
        var pos = 0
        fun u(n: Int): Int {
            var v = 0L
            for (i in 0 until n) {
                // Reading past the data throws IllegalStateException, which the SPS parsers catch.
                if (pos / 8 >= d.size) error("end of SPS")
                v = (v shl 1) or ((d[pos / 8].toInt() ushr (7 - pos % 8)) and 1).toLong()
                pos++
            }
            // A 32-bit read can come out negative as an Int. Callers only skip such fields.
            return v.toInt()
        }
        fun ue(): Int {
            var z = 0
            // Leading zero bits are counted, and more than 31 throws.
            while (u(1) == 0) { z++; if (z > 31) error("bad ue") }
            // codeNum = 2^z - 1 + the next z bits. For the bits 0 0 1 1 1, z = 2 and the suffix 11
            // is 3, so the result is 3 + 3 = 6.
            return (1 shl z) - 1 + if (z > 0) u(z) else 0
        }
        /**
         * Maps 1, 2, 3, 4 to 1, -1, 2, -2.
         */
        fun se(): Int { val k = ue(); return if (k % 2 == 1) (k + 1) / 2 else -(k / 2) }
    }

    /** Read the coded frame size (after crop) from an H.264 SPS NAL. */
    fun spsSize(nal: ByteArray): Pair<Int, Int>? = try {
        // The H.264 NAL header is a single byte.
        val r = Bits(unescape(nal, 1))
        val profile = r.u(8)
        r.u(8) // constraint flags
        r.u(8) // level
        r.ue() // seq_parameter_set_id
        var chromaIdc = 1
        // Only these profiles carry chroma and bit-depth fields. All others keep chromaIdc 1
        // (4:2:0).
        if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
            chromaIdc = r.ue()
            if (chromaIdc == 3) r.u(1) // separate_colour_plane_flag
            r.ue(); r.ue() // bit_depth_luma/chroma minus8
            r.u(1) // qpprime_y_zero
            if (r.u(1) == 1) { // seq_scaling_matrix_present_flag
                // Eight lists, or twelve for 4:4:4. The first six are 4x4 lists with 16
                // coefficients, the rest 8x8 lists with 64.
                val lists = if (chromaIdc != 3) 8 else 12
                for (i in 0 until lists) {
                    if (r.u(1) == 1) {
                        var last = 8; var next = 8
                        val size = if (i < 6) 16 else 64
                        for (j in 0 until size) {
                            // Deltas wrap modulo 256. Once next reaches 0, the remaining entries
                            // consume no bits.
                            if (next != 0) next = (last + r.se() + 256) % 256
                            last = if (next == 0) last else next
                        }
                    }
                }
            }
        }
        r.ue() // log2_max_frame_num_minus4
        val pocType = r.ue()
        // Type 0 reads the lsb length. Type 1 reads a flag, two offsets, and a counted list of
        // offsets. Type 2 reads nothing more.
        if (pocType == 0) r.ue()
        else if (pocType == 1) { r.u(1); r.se(); r.se(); val n = r.ue(); for (i in 0 until n) r.se() }
        r.ue() // max_num_ref_frames
        r.u(1) // gaps_in_frame_num
        // Dimensions are stored as counts of 16-pixel macroblocks minus one.
        val mbW = r.ue() + 1
        val mbH = r.ue() + 1
        val frameOnly = r.u(1)
        if (frameOnly == 0) r.u(1) // mb_adaptive_frame_field_flag
        r.u(1) // direct_8x8_inference
        var cl = 0; var cr = 0; var ct = 0; var cb = 0
        if (r.u(1) == 1) { cl = r.ue(); cr = r.ue(); ct = r.ue(); cb = r.ue() } // crop
        val subW = if (chromaIdc == 0 || chromaIdc == 3) 1 else 2
        // When frame_mbs_only is 0 (field coding), both the frame height and the vertical crop
        // unit double.
        val subH = (if (chromaIdc == 1) 2 else 1) * (2 - frameOnly)
        val w = mbW * 16 - (cl + cr) * subW
        // Example: mbW 120, mbH 68, frameOnly 1, 4:2:0, crop bottom 4 gives w = 1920 and h = 1088
        // - 8 = 1080.
        val h = (2 - frameOnly) * mbH * 16 - (ct + cb) * subH
        Pair(w, h)
    } catch (_: Exception) { null }

    /** Read one \n-terminated header line with a trailing \r removed (bounded); null at EOF. */
    fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            // EOF after some data returns the partial line. Only EOF on an empty line gives null.
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            // Removing the \r lets CRLF lines compare as their plain text, so a blank CRLF line is
            // empty.
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            // Each byte becomes one char. Past 4096 chars the fragment is returned and the rest is
            // read as the next line.
            sb.append(c.toChar()); if (sb.length > 4096) return sb.toString()
        }
    }

    /**
     * Parse the multipart boundary stream, calling [onPart] with the content type and body of each
     * part that has a Content-Length; stops at EOF or when [onPart] returns false.
     */
    fun readParts(input: InputStream, onPart: (contentType: String, part: ByteArray) -> Boolean) {
        while (true) {
            var line = readLine(input) ?: return
            // Lines are skipped until one begins with "--". The boundary's value itself is never
            // compared.
            while (!line.startsWith("--")) { line = readLine(input) ?: return }
            var cType = ""; var cLen = -1
            // Headers run until a blank line. Lines without a colon are ignored, and keys are
            // lowercased.
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val i = h.indexOf(':')
                if (i < 0) continue
                val k = h.substring(0, i).trim().lowercase(); val v = h.substring(i + 1).trim()
                // An unparsable Content-Length becomes -1.
                when (k) { "content-type" -> cType = v; "content-length" -> cLen = v.toIntOrNull() ?: -1 }
            }
            // Parts with no length or over 16 MB are skipped without consuming their body, so
            // those bytes are then scanned as lines until the next "--".
            if (cLen < 0 || cLen > 16_000_000) continue
            val buf = ByteArray(cLen); var got = 0
            // The body is read fully. EOF mid-body drops the partial part and ends parsing.
            while (got < cLen) { val n = input.read(buf, got, cLen - got); if (n < 0) return; got += n }
            if (!onPart(cType, buf)) return
        }
    }
}
