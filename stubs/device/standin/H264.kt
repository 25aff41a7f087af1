/*
 * Part of the device stand-in (see StandIn.kt): a tiny real H.264 encoder for its streams.
 * Constrained Baseline, CAVLC: the key frame is an IDR slice of I_PCM macroblocks in a flat
 * colour, every other frame a P slice that skips all macroblocks. The parameter sets describe the
 * size, so AcFormat and any decoder read it.
 */
package standin

import java.io.ByteArrayOutputStream

class H264(val width: Int, val height: Int) {
    private val mbs = (width / 16) * (height / 16)

    private class Bits {
        val out = ByteArrayOutputStream(); private var cur = 0; private var n = 0
        fun u(bits: Int, v: Int) { for (i in bits - 1 downTo 0) bit((v shr i) and 1) }
        fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) bit(0) }
        fun trailing(): ByteArray { bit(1); align(); return out.toByteArray() }
    }

    /** NAL unit with header byte and emulation prevention (00 00 0x -> 00 00 03 0x). */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(); o.write(header); var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { o.write(3); zeros = 0 }
            o.write(v); zeros = if (v == 0) zeros + 1 else 0
        }
        return o.toByteArray()
    }

    val sps: ByteArray = Bits().run {
        u(8, 66); u(8, 0xC0); u(8, 30); ue(0)      // profile, constraint set 0+1, level 3.0, id
        ue(0); ue(2); ue(1); u(1, 0)               // log2_max_frame_num-4, poc type 2, 1 ref, no gaps
        ue(width / 16 - 1); ue(height / 16 - 1); u(1, 1); u(1, 1); u(1, 0); u(1, 0)
        nal(0x67, trailing())
    }

    val pps: ByteArray = Bits().run {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)
        se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)
        nal(0x68, trailing())
    }

    /** IDR picture: every macroblock I_PCM, luma [shade], grey chroma. */
    fun idr(shade: Int): ByteArray = Bits().run {
        ue(0); ue(7); ue(0); u(4, 0); ue(0)        // first mb, I slice, pps, frame_num, idr_pic_id
        u(1, 0); u(1, 0); se(0); ue(1)             // ref marking, qp delta, no deblocking
        repeat(mbs) {
            ue(25); align()
            repeat(256) { u(8, shade) }; repeat(128) { u(8, 128) }
        }
        nal(0x65, trailing())
    }

    /** P picture [frameNum] (1..15 after the IDR) that repeats the reference. */
    fun skip(frameNum: Int): ByteArray = Bits().run {
        ue(0); ue(5); ue(0); u(4, frameNum and 15)
        u(1, 0); u(1, 0); u(1, 0); se(0); ue(1)   // no ref override, no list change, no marking
        ue(mbs)
        nal(0x41, trailing())
    }

    /** Frame [i] of a stream as NAL units: parameter sets and IDR every [gop] frames. */
    fun frame(i: Int, gop: Int = 15): List<ByteArray> =
        if (i % gop == 0) listOf(sps, pps, idr(40 + (i / gop * 37) % 180)) else listOf(skip(i % gop))

    companion object {
        fun annexB(nals: List<ByteArray>): ByteArray = ByteArrayOutputStream().apply {
            nals.forEach { write(byteArrayOf(0, 0, 0, 1)); write(it) }
        }.toByteArray()
    }
}
