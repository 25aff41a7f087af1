/*
 * Fetches one still picture from a video stream over HTTP. `grab` opens the connection and hands
 * each part the stream yields to a callback that feeds the decoder. The first usable part picks
 * the codec and frame size, and the decoder draws into an `ImageReader` surface. The first image
 * that comes out of the reader goes through `toBitmap`, and the callback then returns false. Every
 * resource is released in `finally`, whether the grab succeeded or not.
 */
package com.privivik.onesecure

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlin.math.max

object FrameGrabber {
    /** One-shot preview: open the stream, decode until the first frame comes
     *  out, disconnect. Returns null on any failure or when the time runs out. */
    fun grab(server: Server, path: String, timeoutMs: Long = 8000): Bitmap? {
        var conn: HttpURLConnection? = null
        var codec: MediaCodec? = null
        var reader: ImageReader? = null
        var result: Bitmap? = null
        // One wall-clock deadline covers the whole grab; the read timeout below uses the same span
        // for each blocking read.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Presentation timestamps in microseconds; they only need to rise from part to part.
        var pts = 0L
        try {
            conn = URL(server.baseUrl + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = timeoutMs.toInt()
            if (server.user.isNotEmpty())
                // HTTP Basic credentials are sent only when a user name is set.
                conn.setRequestProperty("Authorization", "Basic " +
                    Base64.getEncoder().encodeToString("${server.user}:${server.password}".toByteArray()))
            if (conn.responseCode != 200) return null
            val info = MediaCodec.BufferInfo()
            AcFormat.readParts(BufferedInputStream(conn.inputStream, 256 * 1024)) { type, payload ->
                if (System.currentTimeMillis() > deadline) return@readParts false
                // Parts with no payload for the decoder are skipped, and reading goes on.
                val h264 = AcFormat.h264Payload(type, payload) ?: return@readParts true
                // The decoder is built lazily from the first payload, because the codec type and
                // frame size are read from that data.
                if (codec == null) {
                    val mime = AcFormat.codecOf(h264) ?: return@readParts true
                    val dim = AcFormat.frameSize(h264, mime == "video/hevc") ?: return@readParts false
                    if (!AcFormat.decoderSupports(dim.first, dim.second, mime)) return@readParts false
                    reader = ImageReader.newInstance(dim.first, dim.second, ImageFormat.YUV_420_888, 2)
                    val fmt = MediaFormat.createVideoFormat(mime, dim.first, dim.second)
                        .apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max(2_000_000, h264.size * 2)) }
                    codec = MediaCodec.createDecoderByType(mime).also {
                        // Output goes to the reader's surface, so decoded frames arrive as
                        // `Image`s there, not in output buffers.
                        it.configure(fmt, reader!!.surface, null, 0)
                        it.start()
                    }
                }
                val c = codec ?: return@readParts false
                val i = c.dequeueInputBuffer(200_000)
                if (i >= 0) {
                    val buf = c.getInputBuffer(i)
                    // A payload too big for the buffer is not queued; an empty buffer is queued
                    // instead so the index still goes back to the codec.
                    if (buf != null && buf.capacity() >= h264.size) {
                        buf.clear()
                        buf.put(h264)
                        c.queueInputBuffer(i, 0, h264.size, pts, 0)
                    } else c.queueInputBuffer(i, 0, 0, pts, 0)
                    // Each queued part moves the timestamp on by 33,333 µs, about 30 parts per
                    // second.
                    pts += 33_333
                }
                while (true) {
                    // Waits up to 50 ms per output buffer; any negative index, including try-later
                    // and format-change signals, ends the drain.
                    val o = c.dequeueOutputBuffer(info, 50_000)
                    if (o < 0) break
                    // Passing true renders the buffer to the surface, which is what puts an image
                    // in the reader.
                    c.releaseOutputBuffer(o, true)
                }
                var img: Image? = null
                // Rendering reaches the reader asynchronously, so it is polled up to ten times, 20
                // ms apart, about 200 ms in all.
                for (tries in 0 until 10) {
                    img = reader?.acquireLatestImage()
                    if (img != null) break
                    Thread.sleep(20)
                }
                // No image yet: the callback returns true and the next part is decoded.
                if (img == null) return@readParts true
                result = img.use { toBitmap(it) }
                false
            }
            return result
        } catch (_: Exception) {
            return null
        } finally {
            // Each release step has its own try, so one failing call does not skip the rest; the
            // codec stops before the reader it draws into is closed.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { reader?.close() } catch (_: Exception) {}
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Repacks a YUV_420_888 image into a tight NV21 array, then goes through JPEG at quality 85 so
     * `BitmapFactory` can build the bitmap.
     */
    private fun toBitmap(img: Image): Bitmap {
        val w = img.width
        val h = img.height
        // A 640×480 image needs 460,800 bytes: 307,200 for luma and 153,600 for interleaved
        // chroma.
        val nv21 = ByteArray(w * h * 3 / 2)
        val y = img.planes[0]
        var pos = 0
        val yb = y.buffer
        for (row in 0 until h)
            // Row and pixel strides are honoured, because plane buffers may pad rows or interleave
            // samples.
            for (col in 0 until w) nv21[pos++] = yb[row * y.rowStride + col * y.pixelStride]
        val u = img.planes[1]
        val v = img.planes[2]
        val ub = u.buffer
        val vb = v.buffer
        for (row in 0 until h / 2)
            for (col in 0 until w / 2) {
                // NV21 stores each chroma pair V first, then U, one pair per 2×2 block of pixels.
                nv21[pos++] = vb[row * v.rowStride + col * v.pixelStride]
                nv21[pos++] = ub[row * u.rowStride + col * u.pixelStride]
            }
        val out = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 85, out)
        val b = out.toByteArray()
        return BitmapFactory.decodeByteArray(b, 0, b.size)
    }
}
