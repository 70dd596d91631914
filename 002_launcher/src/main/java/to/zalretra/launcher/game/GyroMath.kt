/*
 * Stateless helpers that map gyroscope rates into screen axes and turn mouse sensitivity into
 * camera degrees per pixel, plus limits on frame gaps, rates and per-frame turns.
 */
package to.zalretra.launcher.game

import android.view.Surface

/**
 * Math for turning gyroscope rates into turns of the camera.
 */
object GyroMath {

    /**
     * The gyroscope always speaks in the axes of the upright phone; this turns
     * its rates into the axes of the screen as it is rotated.
     */
    fun screenRates(gx: Float, gy: Float, gz: Float, rotation: Int): FloatArray =
        when (rotation) {
            // At ROTATION_90, rates (1, 2, 3) become (2, -1, 3); z never changes.
            Surface.ROTATION_90 -> floatArrayOf(gy, -gx, gz)
            Surface.ROTATION_180 -> floatArrayOf(-gx, -gy, gz)
            Surface.ROTATION_270 -> floatArrayOf(-gy, gx, gz)
            else -> floatArrayOf(gx, gy, gz)
        }

    /**
     * Camera degrees per pixel of pointer movement for the given mouse
     * sensitivity; NaN counts as the middle setting.
     */
    fun degreesPerPixel(mouseSensitivity: Float): Float {
        val base = if (mouseSensitivity.isNaN()) 0.5f else mouseSensitivity.coerceIn(0f, 1f)
        val curve = base * 0.6f + 0.2f
        // The cubic curve gives 1.2 × 0.2³ ≈ 0.0096 at sensitivity 0, 0.15 at 0.5, and 1.2 × 0.8³
        // ≈ 0.614 at 1.
        return 1.2f * curve * curve * curve
    }

    /** Largest gap between samples that still counts as one frame. */
    const val MAX_GAP_NANOS = 50_000_000L

    /** Largest rate accepted on one axis. */
    const val MAX_RATE = 40f

    /** The largest turn one frame carries. */
    const val MAX_FRAME_DEGREES = 30f
}
