/*
 * Plays a server's AC-format video stream onto a Surface. start() sets the running flag, arms an
 * 8-second no-picture watchdog on the main looper and runs run() on a new worker thread. The
 * worker opens the HTTP stream and reads it part by part. For each video payload it may pace
 * playback, creates the MediaCodec decoder lazily from the first decodable frame, queues the frame
 * and drains all output to the surface. The running flag and the rendered count are shared between
 * the worker, the watchdog, stop() and fail(), and they decide whether a problem ends playback or
 * is only shown.
 */
package com.privivik.onesecure

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Client for the server's AC-format video stream: reads the stream parts, decodes the H.264/H.265
 * frames with MediaCodec and renders them to a Surface.
 * Auth = Basic when the server has a user set.
 */
class AcStreamPlayer(
    private val server: Server,
    private val path: String,
    private val surface: Surface,
    private val onState: (String) -> Unit,
    private val onSize: (Int, Int) -> Unit,
    private val onTime: (Long) -> Unit = {},
    private val pace: Boolean = false,
    private val onFail: ((message: String) -> Unit)? = null,
    private val fps: Int = 30,
    private val onEnd: (() -> Unit)? = null,   // stream ended after pictures were rendered
) {
    // Shared stop flag: start sets it, and stop, a startup failure or the end of the stream clears
    // it. Once it is cleared, no later failure or end is reported.
    @Volatile private var running = false
    @Volatile private var rendered = 0L   // frames actually rendered to the surface
    private val watch = Handler(Looper.getMainLooper())
    // Runs on the main thread 8 s after start. It acts only when running is still set, nothing has
    // been rendered and an onFail callback exists; otherwise it does nothing.
    private val noPicture = Runnable {
        if (running && rendered == 0L && onFail != null) { stop(); onFail.invoke(L.t(R.string.no_picture_timeout)) }
    }
    // Without an onFail callback, every failure, even at startup, goes to onState and running
    // stays set, unless reading gives up after it.
    private fun fail(msg: String) {
        if (!running) return
        if (onFail != null && rendered == 0L) {   // startup failure -> report to the caller and stop
            running = false; onFail.invoke(msg)
        } else onState(msg)                       // mid-stream glitch -> just show it, keep playing
    }
    // Counts frames queued into the decoder with data; it also drives the presentation timestamps
    // and the give-up check below.
    @Volatile var frames = 0L
        private set
    @Volatile var frameListener: ((ByteArray) -> Unit)? = null   // video payload of each frame
    @Volatile private var conn: HttpURLConnection? = null
    private var thread: Thread? = null
    @Volatile var codecName = ""   // "H.264" / "H.265" once the stream's format is known
        private set
    private var paceSec = 0L    // playback pacing: stream-time of last rendered frame
    private var paceWall = 0L   //   wall-clock (ms) at which it was rendered
    private var lastFrameWall = 0L   // frame-rate pacing (delay-only): wall-clock of the last rendered frame

    fun start() {
        // Removing first leaves only one pending watchdog when start is called again.
        watch.removeCallbacks(noPicture); watch.postDelayed(noPicture, 8000)
        running = true
        thread = Thread { run() }.also { it.start() }
    }

    fun stop() {
        // running is cleared before disconnecting, so the exception this causes in the worker's
        // blocking read is not reported through fail; interrupt wakes a pacing sleep.
        watch.removeCallbacks(noPicture); running = false
        try { conn?.disconnect() } catch (_: Exception) {}
        thread?.interrupt()
    }

    private fun run() {
        var codec: MediaCodec? = null
        try {
            onState(L.t(R.string.connecting))
            // conn is stored before connecting so that stop can disconnect while the request is
            // still in progress.
            val c = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).also { conn = it }
            c.connectTimeout = 6000; c.readTimeout = 15000
            if (server.user.isNotEmpty()) {   // Basic only when a user is set
                val auth = Base64.getEncoder().encodeToString("${server.user}:${server.password}".toByteArray())
                c.setRequestProperty("Authorization", "Basic $auth")
            }
            // Reading responseCode performs the request; network errors throw and are handled by
            // the catch below.
            val code = c.responseCode
            if (code != 200) { fail(L.t(R.string.stream_failed_http, code)); return }

            val input = BufferedInputStream(c.inputStream, 256 * 1024)
            val info = MediaCodec.BufferInfo()   // reused across output drains (allocation-free hot loop)
            onState(L.t(R.string.waiting_keyframe))

            // The callback returns true to keep reading parts and false to stop.
            AcFormat.readParts(input) { type, body ->
                if (!running) return@readParts false
                val nal = AcFormat.h264Payload(type, body)   // null for non-video parts -> skip
                if (nal == null) return@readParts true
                // The listener sees every video payload, even frames skipped before the decoder
                // exists; its exceptions are ignored.
                frameListener?.let { try { it(nal) } catch (_: Exception) {} }
                // Pace by the frame's stream time when it has one; otherwise, when pacing, space the
                // frames by the frame rate.
                val ts = AcFormat.b2Time(body)
                if (ts > 0) {
                    if (pace) {
                        val wall = System.currentTimeMillis()
                        // Example: anchor paceSec=100 at paceWall=5000 ms; a frame with ts=101
                        // arriving at 5300 ms waits 1000-300=700 ms. A frame with ts=115 or ts=99
                        // only re-anchors. Sleeps are capped at 2 s.
                        if (paceSec != 0L && ts >= paceSec && ts - paceSec <= 10) {
                            // only pace forward, over jumps of at most 10 s
                            if (ts > paceSec) {
                                val wait = (ts - paceSec) * 1000 - (wall - paceWall)
                                if (wait > 0) try { Thread.sleep(minOf(wait, 2000L)) } catch (_: InterruptedException) { return@readParts false }
                                paceSec = ts; paceWall = System.currentTimeMillis()   // re-anchor after the sleep
                            }
                            // ts == paceSec (several frames within the same second) -> output right away
                        } else { paceSec = ts; paceWall = wall }   // first frame or large jump: re-anchor
                    }
                    onTime(ts)
                } else if (pace && fps > 0) {
                    // Delay-only frame-rate pacing: never fast-forward, only wait for the rest of the
                    // frame interval measured on the wall clock.
                    val interval = 1000L / fps
                    // With fps=30 the interval is 33 ms (integer division); if the last frame was
                    // 10 ms ago, the worker sleeps 23 ms. There is no wait before the first frame,
                    // because lastFrameWall is still 0.
                    val wait = interval - (System.currentTimeMillis() - lastFrameWall)
                    if (lastFrameWall > 0 && wait > 0) try { Thread.sleep(wait) } catch (_: InterruptedException) { return@readParts false }
                    lastFrameWall = System.currentTimeMillis()
                }

                // Frames that arrive before the codec can be determined are dropped, so decoding
                // starts at the first frame that yields a MIME type.
                if (codec == null) {
                    val mime = AcFormat.codecOf(nal) ?: return@readParts true   // not decodable -> skip
                    val isHevc = mime == MediaFormat.MIMETYPE_VIDEO_HEVC
                    val dims = AcFormat.frameSize(nal, isHevc) ?: (1920 to 1080)   // fallback size when the frame gives none
                    if (!AcFormat.decoderSupports(dims.first, dims.second, mime)) {
                        fail(L.t(R.string.cannot_decode, if (isHevc) "H.265" else "H.264", dims.first, dims.second)); running = false; return@readParts false
                    }
                    codecName = if (isHevc) "H.265" else "H.264"
                    val fmt = MediaFormat.createVideoFormat(mime, dims.first, dims.second)
                    // Input buffer sized from the first frame: twice its size, at least 2 MB.
                    fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxOf(2_000_000, nal.size * 2))
                    codec = MediaCodec.createDecoderByType(mime).apply { configure(fmt, surface, null, 0); start() }
                    onSize(dims.first, dims.second)
                }
                val cc = codec
                if (cc == null) return@readParts true

                // Waits up to 200 ms for an input buffer; if none is free, this frame is dropped
                // and not counted.
                val inIdx = cc.dequeueInputBuffer(200_000)
                if (inIdx >= 0) {
                    val ib = cc.getInputBuffer(inIdx)
                    if (ib != null && ib.capacity() >= nal.size) {
                        ib.clear(); ib.put(nal)
                        // Timestamps are frames × 33,333 µs, about 30 per second whatever fps is.
                        cc.queueInputBuffer(inIdx, 0, nal.size, frames * 33_333L, 0)
                        frames++
                    } else cc.queueInputBuffer(inIdx, 0, 0, frames * 33_333L, 0)   // frame > buffer: queue an empty buffer instead
                }
                // Drains with zero timeout until the decoder has nothing ready, rendering each
                // buffer at once; any other negative index also ends the drain.
                while (true) {
                    when (val outIdx = cc.dequeueOutputBuffer(info, 0)) {
                        MediaCodec.INFO_TRY_AGAIN_LATER -> break
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {   // report the real resolution
                            val f = cc.outputFormat
                            val w = f.getInteger(MediaFormat.KEY_WIDTH); val h = f.getInteger(MediaFormat.KEY_HEIGHT)
                            if (w > 0 && h > 0) onSize(w, h)
                        }
                        else -> if (outIdx >= 0) { cc.releaseOutputBuffer(outIdx, /*render*/ true)
                            // The first rendered picture clears the status text.
                            if (rendered == 0L) onState("")
                            rendered++ } else break
                    }
                }
                // nothing rendered after more than 90 queued frames -> give up
                if (rendered == 0L && frames > 90) { fail(L.t(R.string.decode_failed)); running = false; return@readParts false }
                true
            }
            // A normal end calls onEnd only when pictures were rendered and onEnd is set;
            // otherwise it counts as a failure.
            if (running && onEnd != null && rendered > 0) { running = false; onEnd() }   // end of stream after pictures
            else if (running) fail(L.t(R.string.stream_ended))
        } catch (e: Exception) {
            // Exceptions caused by stop are not reported, because running is already false.
            if (running) fail(L.t(R.string.stream_error, "${e.javaClass.simpleName}: ${e.message ?: ""}"))
        } finally {
            // The codec is local to the worker, so it is always stopped and released here, on
            // every exit path.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
}
