package com.tordetra.streamer.util

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import android.util.Size

object CameraUtils {
    /**
     * Verifica se a câmera traseira suporta a resolução desejada.
     * @param context O contexto da aplicação.
     * @param width Largura desejada (ex.: 1280).
     * @param height Altura desejada (ex.: 720).
     * @return true se a resolução for suportada, false caso contrário.
     */
    fun isResolutionSupported(context: Context, width: Int, height: Int): Boolean {
        // Only the first back-facing camera is checked; with none present the result is false.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Camera service calls can throw; any exception makes the check report unsupported instead
        // of crashing.
        try {
            // Encontra o ID da câmera traseira
            val cameraId = cameraManager.cameraIdList.find { id ->
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return false

            // Obtém as resoluções suportadas
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            // Tries YUV_420_888, then NV21, then YV12; the first format with a non-null size list
            // wins, even an empty one.
            val supportedSizes: Array<Size>? = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888) // Formato típico para vídeo
                ?: characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.NV21)
                ?: characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.YV12)

            // Null when no stream configuration map exists or every format lookup returned null.
            if (supportedSizes == null) {
                Log.w("CameraUtils", "Não foi possível obter as resoluções suportadas.")
                return false
            }

            // Verifica se a resolução desejada está na lista
            val isSupported = supportedSizes.any { it.width == width && it.height == height }
            if (isSupported) {
                Log.d("CameraUtils", "Resolução $width x $height suportada.")
            } else {
                Log.d("CameraUtils", "Resolução $width x $height não suportada.")
            }
            return isSupported

        } catch (e: Exception) {
            Log.e("CameraUtils", "Erro ao verificar a resolução: ${e.message}")
            return false
        }
    }
}
