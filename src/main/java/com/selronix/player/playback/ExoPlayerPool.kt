package com.selronix.player.playback

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log

/**
 * Limites de decodificação de vídeo do aparelho, consultados a cada início de layout.
 */
object ExoPlayerPool {

    private const val TAG = "ExoPlayerPool"
    private const val MIME_AVC = "video/avc"

    @Volatile private var maxVideoAreas: Int? = null

    /**
     * Quantos vídeos o aparelho decodifica ao mesmo tempo (no mínimo 1): o maior
     * maxSupportedInstances entre os decoders de hardware H.264 da lista de codecs.
     */
    fun getMaxSimultaneousVideoAreas(context: Context): Int {
        maxVideoAreas?.let { return it }
        var max = 0
        try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && isHardware(it) && it.supportedTypes.any { t -> t.equals(MIME_AVC, ignoreCase = true) } }
                .forEach { info ->
                    val instances = info.getCapabilitiesForType(MIME_AVC).maxSupportedInstances
                    Log.d(TAG, "Decoder ${info.name}: $instances instâncias")
                    if (instances > max) max = instances
                }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao consultar codecs: ${e.message}")
        }
        val result = max.coerceAtLeast(1)
        maxVideoAreas = result
        return result
    }

    private fun isHardware(info: MediaCodecInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
        val name = info.name.lowercase()
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
    }
}
