/*
 * Writes video access units into an MP4 through MediaMuxer. feed settles the codec from the first
 * recognisable frame and keeps the latest parameter sets. It opens the muxer at the first key
 * frame once those sets are complete, then writes only slice NALs with its own timestamps. stop
 * finalises the file and either publishes or removes it. Both methods are synchronized, so they
 * never interleave.
 */
package com.privivik.onesecure

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** Continuous stream recorder: writes incoming Annex B h264/h265 access units to
 *  an .mp4 in Movies/<folder> until stopped. Parameter sets (VPS/SPS/PPS) seen in
 *  the stream build the csd codec config, so recording starts at the first key
 *  frame after they are known. */
class Recorder(private val c: Context, private val camera: String, private val folder: String) {
    private val name = MediaSave.fileName(camera, "mp4")
    val startedAt = System.currentTimeMillis()
    /**
     * Counts only samples the muxer accepted; stop keeps the file only when this is above zero.
     */
    var frames = 0L; private set
    private var hevc: Boolean? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var vps: ByteArray? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var uri: Uri? = null
    private var pfd: ParcelFileDescriptor? = null
    private var file: File? = null
    private var firstUs = -1L
    private var lastUs = -1L

    @Synchronized
    fun feed(frame: ByteArray) {
        val codec = AcFormat.codecOf(frame)
        // Frames are dropped until one has a recognisable codec; after that, the codec choice
        // never changes.
        if (hevc == null) {
            if (codec == null) return
            hevc = (codec == "video/hevc")
        }
        val h = hevc ?: return
        // Capture parameter sets whenever present.
        if (h) {
            // HEVC types 32, 33 and 34 are VPS, SPS and PPS, and AVC types 7 and 8 are SPS and
            // PPS; only the sets held when open runs go into csd.
            AcFormat.findNal(frame, 32, true)?.let { vps = it }
            AcFormat.findNal(frame, 33, true)?.let { sps = it }
            AcFormat.findNal(frame, 34, true)?.let { pps = it }
        } else {
            AcFormat.findNal(frame, 7)?.let { sps = it }
            AcFormat.findNal(frame, 8)?.let { pps = it }
        }
        val key = AcFormat.isKey(frame, h)
        if (muxer == null) {
            if (!key) return                               // wait for a key frame
            val s = sps ?: return
            val p = pps ?: return
            if (h && vps == null) return
            // A failed open releases what it made and leaves muxer null, so the next key frame
            // tries again.
            if (!open(h, s, p)) return
        }
        val m = muxer ?: return
        // Keep only slice NALs: the csd config already carries the parameter sets.
        val out = ByteArrayOutputStream()
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 3 < frame.size) {
            // Each 00 00 01 records the index just after it; a four-byte start code 00 00 00 01
            // matches at index 1, giving a NAL start of 4.
            if (frame[i].toInt() == 0 && frame[i + 1].toInt() == 0 && frame[i + 2].toInt() == 1) { starts.add(i + 3); i += 3 } else i++
        }
        for (k in starts.indices) {
            val st = starts[k]
            var end = (if (k + 1 < starts.size) starts[k + 1] - 3 else frame.size)
            // A NAL ends three bytes before the next start, minus trailing zeros such as a
            // four-byte start code's leading zero; the last NAL keeps its zeros.
            while (end > st && frame[end - 1].toInt() == 0 && k + 1 < starts.size) end--
            if (AcFormat.isSlice(AcFormat.nalType(frame[st], h), h)) {
                out.write(byteArrayOf(0, 0, 0, 1)); out.write(frame, st, end - st)
            }
        }
        val data = out.toByteArray()
        // Frames holding no slice NALs, such as parameter-set-only frames, produce no sample.
        if (data.isEmpty()) return
        val now = System.nanoTime() / 1000
        if (firstUs < 0) firstUs = now
        // Force strictly increasing presentation timestamps.
        var pts = now - firstUs
        // Timestamps are microseconds since the first sample; if lastUs is 5000 and now minus
        // firstUs is also 5000, the sample gets 5001.
        if (pts <= lastUs) pts = lastUs + 1
        lastUs = pts
        val info = MediaCodec.BufferInfo()
        info.set(0, data.size, pts, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        try { m.writeSampleData(track, ByteBuffer.wrap(data), info); frames++ } catch (_: Exception) {}
    }

    private fun open(h: Boolean, s: ByteArray, p: ByteArray): Boolean = try {
        val sc = byteArrayOf(0, 0, 0, 1)
        // Falls back to 1920 by 1080 when the SPS cannot be parsed.
        val wh = (if (h) AcFormat.hevcSpsSize(s) else AcFormat.spsSize(s)) ?: (1920 to 1080)
        val fmt = MediaFormat.createVideoFormat(if (h) "video/hevc" else "video/avc", wh.first, wh.second)
        // HEVC packs VPS, SPS and PPS into csd-0, each behind a start code; AVC puts SPS in csd-0
        // and PPS in csd-1.
        if (h) fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sc + (vps ?: byteArrayOf()) + sc + s + sc + p))
        else {
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(sc + s))
            fmt.setByteBuffer("csd-1", ByteBuffer.wrap(sc + p))
        }
        val m = if (Build.VERSION.SDK_INT >= 29) {
            val v = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + folder)
                // IS_PENDING 1 keeps the entry hidden from other apps until stop clears it.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val u = c.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v) ?: return false
            uri = u
            pfd = c.contentResolver.openFileDescriptor(u, "rw") ?: run { stop(); return false }
            MediaMuxer(pfd!!.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } else {
            val d = MediaSave.legacyDir(c, Environment.DIRECTORY_MOVIES, folder).apply { mkdirs() }
            file = File(d, name)
            MediaMuxer(file!!.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }
        muxer = m; track = m.addTrack(fmt); m.start(); true
    } catch (e: Exception) { stop(); false }

    /** Stop + finalize. Returns the stored path description, or null if nothing
     *  usable was recorded. */
    @Synchronized
    fun stop(): String? {
        // ok holds only when the muxer stopped cleanly and at least one sample was written.
        val m = muxer; muxer = null; var ok = false
        if (m != null) { try { m.stop(); ok = frames > 0 } catch (_: Exception) {}; try { m.release() } catch (_: Exception) {} }
        try { pfd?.close() } catch (_: Exception) {}
        if (uri != null) {
            // From API 29, a kept recording is published by clearing IS_PENDING; otherwise its
            // entry is deleted.
            if (ok) { try { c.contentResolver.update(uri!!, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null) } catch (_: Exception) {} }
            else { try { c.contentResolver.delete(uri!!, null, null) } catch (_: Exception) {} }
        }
        // Before 29, a kept file is scanned and any other file is deleted; the result is null
        // unless the recording was kept.
        if (ok) file?.let { MediaSave.scan(c, it) } else file?.delete()
        return if (ok) MediaSave.describe(c, folder, true) + "/" + name else null
    }
}
