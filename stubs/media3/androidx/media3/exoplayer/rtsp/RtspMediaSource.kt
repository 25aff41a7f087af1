/*
 * Stand-in for Media3's RTSP source (media3-exoplayer-rtsp), which no registry here serves. It has
 * only the members RtspPlayer calls, and its source reports that it cannot play, so RtspPlayer goes
 * on to its own RawRtspPlayer.
 */
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import java.io.IOException

class RtspMediaSource private constructor(private val item: MediaItem) : BaseMediaSource() {
    class Factory {
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean) = this
        fun setTimeoutMs(timeoutMs: Long) = this
        fun createMediaSource(mediaItem: MediaItem): MediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem() = item
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {}
    override fun maybeThrowSourceInfoRefreshError() = throw IOException("RTSP is not available in this build")
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw UnsupportedOperationException()
    override fun releasePeriod(mediaPeriod: MediaPeriod) {}
    override fun releaseSourceInternal() {}
}
