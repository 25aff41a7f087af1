/*
 * Estimates how much H.264 decoding the device can handle. The result is computed once, on first
 * use. It lists the AVC decoders and prefers hardware ones. Each decoder gets a pixel budget: on
 * API 29+, from the first probe tier its performance points cover, scaled to 30 fps; otherwise
 * from its maximum size, capped at 4K. The decoder with the largest budget supplies the instance
 * count. Any exception gives the fallback of 4 instances and a 4K budget. isDecoderTrouble decides
 * whether a failure message is about decoding.
 */
package com.privivik.onesecure

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * 这台手机的视频解码容量。
 *
 * 优先读硬件解码器（名字不以 OMX.google / c2.android 开头的）的能力；
 * 读不到时用回退值。
 */
object DecoderBudget {

    /** 解码器可同时开的实例数，及像素预算。 */
    class Capacity(val instances: Int, val pixels: Long)

    /** 假定每路的像素数（1280×720）。 */
    const val ASSUMED_PIXELS = 1280L * 720

    /**
     * Read on first access, then reused.
     */
    val capacity: Capacity by lazy { read() }

    private fun read(): Capacity {
        // 读不到时的回退值：4 路、4K 像素预算
        val fallback = Capacity(4, 3840L * 2160)
        return try {
            // 所有 H.264 解码器
            val all = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos.filter {
                    !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) }
                }
            // 优先硬件解码器；没有就用全部
            val hw = all.filter {
                // API 29+ uses the platform's hardware flag; older versions judge by name prefix.
                // If no decoder counts as hardware, ifEmpty falls back to all of them.
                if (Build.VERSION.SDK_INT >= 29) it.isHardwareAccelerated
                else !it.name.startsWith("OMX.google", true) && !it.name.startsWith("c2.android", true)
            }.ifEmpty { all }

            // 取像素预算最大的解码芯片
            var bestBudget = -1L
            var best = fallback
            for (info in hw) {
                val caps = info.getCapabilitiesForType("video/avc")
                // Instance count is clamped to the range 1..32.
                val instances = caps.maxSupportedInstances.coerceIn(1, 32)
                // Decoders without video capabilities are skipped.
                val vc = caps.videoCapabilities ?: continue
                // For example, 4096×2304 gives 9437184, which the next line caps to 8294400.
                var budget = vc.supportedWidths.upper.toLong() * vc.supportedHeights.upper
                budget = minOf(budget, 3840L * 2160)   // 上限 4K
                if (Build.VERSION.SDK_INT >= 29) {
                    // 有性能点时，取第一个能覆盖的档位作为像素预算
                    val pp = vc.supportedPerformancePoints
                    if (!pp.isNullOrEmpty()) {
                        // 从高到低的探测档位
                        val probes = listOf(
                            Triple(7680, 4320, 30),   // 8K30
                            Triple(3840, 2160, 60),   // 4K60
                            Triple(3840, 2160, 30),   // 4K30
                            Triple(2560, 1440, 60),   // 2K60
                            Triple(1920, 1080, 60),   // 1080p60
                            Triple(2560, 1440, 30),   // 2K30
                            Triple(1920, 1080, 30)    // 1080p30
                        )
                        for ((w, h, fps) in probes) {
                            val target = MediaCodecInfo.VideoCapabilities.PerformancePoint(w, h, fps)
                            // The first covered tier replaces the budget and can exceed the 4K
                            // cap. 4K60 gives 3840*2160*60/30 = 16588800, and 8K30 gives 33177600.
                            if (pp.any { it.covers(target) }) {
                                // 该点的像素预算 = w*h*fps/30（按 30fps 折算）
                                budget = w.toLong() * h * fps / 30
                                break
                            }
                        }
                    }
                }
                // Strict greater-than keeps the earliest decoder on ties. Starting at -1 means the
                // first decoder with capabilities always wins the first comparison. If no decoder
                // has capabilities, the fallback is returned.
                if (budget > bestBudget) {
                    bestBudget = budget
                    best = Capacity(instances, budget)
                }
            }
            best
        } catch (_: Exception) {
            fallback
        }
    }

    /** 这条原因是不是在说「解码不动了」。 */
    fun isDecoderTrouble(reason: String): Boolean {
        // Matches "DECOD", "CODEC" or the localized decode_failed text without regard to case. It
        // also checks, case-sensitively, the first six characters of cannot_decode formatted with
        // an empty string and zeros.
        val up = reason.uppercase()
        return up.contains("DECOD") || up.contains("CODEC") ||
               up.contains(L.t(R.string.decode_failed).uppercase()) ||
               reason.contains(L.t(R.string.cannot_decode, "", 0, 0).take(6))
    }
}
