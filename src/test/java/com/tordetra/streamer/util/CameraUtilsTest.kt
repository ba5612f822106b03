/*
 * Registers fake cameras in Robolectric's CameraManager shadow, which starts empty for each test.
 * It checks that CameraUtils.isResolutionSupported answers only from a back-facing camera's output
 * sizes.
 */
package com.tordetra.streamer.util

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import com.tordetra.streamer.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

class CameraUtilsTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The camera id is the facing constant as text, and its only YUV_420_888 output size is
     * 1280x720.
     */
    private fun addCamera(facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build()
        )
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("$facing", characteristics)
    }

    @Test
    fun backCameraSupportsOnlyItsOwnSizes() {
        addCamera(CameraCharacteristics.LENS_FACING_BACK)

        assertTrue(CameraUtils.isResolutionSupported(context, 1280, 720))
        // 1920x1080 is absent from the stream map, so it must be refused.
        assertFalse(CameraUtils.isResolutionSupported(context, 1920, 1080))
    }

    @Test
    fun withoutBackCameraNothingIsSupported() {
        addCamera(CameraCharacteristics.LENS_FACING_FRONT)

        // A front camera alone, even one offering 1280x720, must not count.
        assertFalse(CameraUtils.isResolutionSupported(context, 1280, 720))
    }
}
