/*
 * Plays an RTSP stream onto a SurfaceView, first through a Media3 ExoPlayer and, if that fails
 * before any frame appears, through RawRtspPlayer, switching between TCP and UDP on each path.
 * start() picks the first path from per-camera SharedPreferences flags, and the first-frame
 * callbacks write the path that worked back there, so the next start goes straight to it. Every
 * switch goes through play() or playRaw(), and both call release() first, so only one player and
 * one watchdog are live at a time. The shared flags below decide in failed() which attempt comes
 * next.
 */
package com.privivik.onesecure

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource

/**
 * RTSP player with two paths:
 *  1) Media3 RTSP
 *  2) RawRtspPlayer (direct RTP player) as a fallback when Media3 fails,
 *     e.g. on SDP parsing errors.
 *
 * onFail is called when no picture could be shown on either path.
 */
class RtspPlayer(
    private val context: Context,
    private val surface: SurfaceView,
    private val onState: (String) -> Unit,
    private val onSize: (Int, Int) -> Unit,
    private val onFail: ((String) -> Unit)? = null
) {
    private var player: ExoPlayer? = null
    private var raw: RawRtspPlayer? = null
    private var url = ""
    private var tcp = true
    /**
     * Set once the current attempt shows a frame; after that, errors are only reported through
     * onState and no further switching happens.
     */
    private var rendered = false
    /**
     * Allows one Media3 retry with the other transport; start() resets it and play() does not.
     */
    private var triedOther = false
    private var triedRawOther = false
    private var usingRaw = false

    private val watch = Handler(Looper.getMainLooper())
    /**
     * Watchdog posted by play(). If no frame has arrived after NO_PICTURE_MS, it counts as a
     * Media3 failure. The first frame or release() cancels it.
     */
    private val noPicture = Runnable {
        if (!rendered && player != null) {
            failed(L.t(R.string.no_picture_timeout), preferRawNow = false)
        }
    }

    fun start(url: String) {
        this.url = url
        triedOther = false
        triedRawOther = false
        // Respect what we already learned for this camera.
        if (prefersRaw(url)) playRaw(!prefersUdp(url)) else play(!prefersUdp(url))
    }

    /**
     * Returns true if the error code is a malformed-parsing code, or if any throwable in the cause
     * chain has one of the keywords in its message or class name. A true result sends failed()
     * straight to the raw player.
     */
    private fun isSdpFormatError(error: PlaybackException): Boolean {
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) return true
        var cur: Throwable? = error
        while (cur != null) {
            val msg = (cur.message ?: "") + " " + cur.javaClass.simpleName
            if (msg.contains("fmtp", true) ||
                msg.contains("sprop", true) ||
                msg.contains("SDP", true) ||
                msg.contains("clock", true) ||
                msg.contains("RtspSessionTiming", true) ||
                msg.contains("No valid tracks", true) ||
                msg.contains("ParserException", true)) return true
            cur = cur.cause
        }
        return false
    }

    /** Try the other network path; fall back to RawRtspPlayer or give up via onFail. */
    private fun failed(msg: String, preferRawNow: Boolean) {
        // While Media3 has rendered nothing, SDP errors jump to raw; other errors retry Media3
        // once with the other transport, then go to raw over TCP. For example, a start over TCP
        // times out, UDP is tried and times out, then playRaw(true) runs.
        if (!rendered && !usingRaw) {
            if (preferRawNow) {
                playRaw(!prefersUdp(url))
                return
            }
            if (!triedOther) {
                triedOther = true
                play(!tcp)
                return
            }
            playRaw(true)
            return
        }
        // Reached when raw is active or a frame was shown; onFail fires, after releasing
        // everything, only if nothing rendered.
        val f = onFail
        if (f != null && !rendered) {
            release()
            f(msg)
        } else {
            onState(msg)
        }
    }

    // ---- RawRtspPlayer fallback ----

    private fun playRaw(useTcp: Boolean) {
        release()
        usingRaw = true
        tcp = useTcp
        rendered = false
        // The frame callback stores both preferences so the next start() uses raw with this
        // transport. The error callback retries raw once with the other transport before giving
        // up.
        val r = RawRtspPlayer(
            surface,
            onState,
            onSize,
            {
                rendered = true
                remember(url, !tcp)
                rememberRaw(url, true)
            },
            { msg ->
                if (!rendered && !triedRawOther) {
                    triedRawOther = true
                    playRaw(!tcp)
                } else {
                    val f = onFail
                    if (f != null && !rendered) { release(); f(msg) } else onState(msg)
                }
            }
        )
        raw = r
        r.start(url, useTcp)
    }

    // ---- Media3 path ----

    @OptIn(UnstableApi::class)
    private fun play(useTcp: Boolean) {
        release()
        usingRaw = false
        tcp = useTcp
        rendered = false

        // Posted before the player is built, so a stalled prepare still ends in failed() after
        // NO_PICTURE_MS.
        watch.postDelayed(noPicture, NO_PICTURE_MS)

        val p = ExoPlayer.Builder(context).build()
        player = p
        p.setVideoSurfaceView(surface)
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> if (!rendered) onState(L.t(R.string.connecting))
                    // Clears the status text only once a frame has been shown.
                    Player.STATE_READY -> if (rendered) onState("")
                    Player.STATE_ENDED -> onState(L.t(R.string.stream_ended))
                }
            }
            override fun onRenderedFirstFrame() {
                rendered = true
                watch.removeCallbacks(noPicture)
                remember(url, !tcp)
                rememberRaw(url, false)
                onState("")
            }
            override fun onPlayerError(error: PlaybackException) {
                val cause = error.cause
                // Before a frame, the error drives the fallback chain; afterwards, it is shown
                // with the cause's class and message appended.
                if (!rendered) failed(L.t(R.string.rtsp_error, error.errorCodeName), isSdpFormatError(error))
                else {
                    val detail = cause?.let { "\n${it.javaClass.simpleName}: ${it.message ?: ""}" } ?: ""
                    onState(L.t(R.string.rtsp_error, error.errorCodeName + detail))
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) onSize(videoSize.width, videoSize.height)
            }
        })
        // The RTSP timeout equals the watchdog delay of 8 seconds.
        val rtspSource = RtspMediaSource.Factory()
            .setForceUseRtpTcp(useTcp)
            .setTimeoutMs(NO_PICTURE_MS)
            .createMediaSource(MediaItem.fromUri(url))
        p.setMediaSource(rtspSource)
        p.playWhenReady = true
        p.prepare()
    }

    private fun release() {
        watch.removeCallbacks(noPicture)
        player?.release(); player = null
        raw?.stop(); raw = null
    }

    fun stop() = release()

    companion object {
        const val NO_PICTURE_MS = 8_000L

        private fun key(url: String) = url.replace(Regex("""//[^@/]*@"""), "//").substringBefore("?")

        // Camera URL (without login) -> "this access path needed UDP".
        fun prefersUdp(url: String): Boolean =
            L.app.getSharedPreferences("rtsp", 0).getBoolean(key(url), false)

        fun remember(url: String, udp: Boolean) {
            L.app.getSharedPreferences("rtsp", 0).edit().putBoolean(key(url), udp).apply()
        }

        // "this access path needed the raw RTP fallback".
        fun prefersRaw(url: String): Boolean =
            L.app.getSharedPreferences("rtsp_raw", 0).getBoolean(key(url), false)

        fun rememberRaw(url: String, useRaw: Boolean) {
            L.app.getSharedPreferences("rtsp_raw", 0).edit().putBoolean(key(url), useRaw).apply()
        }
    }
}
