/*
 * Accumulates gyro samples into yaw and pitch degrees under a lock, and hands them out as pixel
 * deltas when take is called. add subtracts the bias, maps sensor rates to screen axes through
 * GyroMath, optionally passes them through Steady, and integrates over the gap since the previous
 * sample. take reads and zeroes the sums. After reset, the next sample only sets a starting
 * timestamp.
 */
package to.zalretra.launcher.game

import android.view.Surface
import kotlin.math.abs

/**
 * Integrates gyro rates into yaw and pitch angles, which the frame loop takes as pixel deltas.
 */
class GyroTurn {
    /** The current settings, read on every sample. */
    @Volatile var settings: GyroSettings = GyroSettings()

    /** Display rotation, a Surface.ROTATION_* value, used to map sensor axes to the screen. */
    @Volatile var rotation: Int = Surface.ROTATION_90

    /**
     * Guards lastNanos, pitch, yaw and steady, which add, take and reset all touch.
     */
    private val lock = Object()
    private var lastNanos = 0L
    private var pitch = 0f
    private var yaw = 0f
    private val steady = Steady()

    /** One sample: rates in rad/s about the sensor axes, timestamp in nanoseconds. */
    fun add(gx: Float, gy: Float, gz: Float, nanos: Long) {
        synchronized(lock) {
            val before = lastNanos
            // The timestamp is stored before the checks, so a rejected sample still ends the
            // interval and the next sample integrates only from it.
            lastNanos = nanos
            // Non-finite or implausibly fast rates are dropped
            if (!gx.isFinite() || !gy.isFinite() || !gz.isFinite() ||
                abs(gx) > GyroMath.MAX_RATE || abs(gy) > GyroMath.MAX_RATE || abs(gz) > GyroMath.MAX_RATE) return
            // The first sample after construction or reset only sets the timestamp.
            if (before == 0L) return
            val dt = nanos - before
            // Only gaps of up to 50 ms are integrated
            if (dt <= 0 || dt > GyroMath.MAX_GAP_NANOS) return
            // Read once, so the whole sample uses one settings object even if another thread
            // replaces it.
            val s = settings
            val (pitchRate, rollRate, yawRate) = GyroMath.screenRates(
                gx - s.bias[0], gy - s.bias[1], gz - s.bias[2], rotation)
            // which spatial axis turns the view is the saved steering mode's decision
            var rate = if (s.steer == GyroSettings.TILT) yawRate else rollRate
            var p = pitchRate
            // Steady takes and returns the pair in the order turn rate, pitch rate.
            if (s.steady) steady.apply(rate, pitchRate).also { rate = it[0]; p = it[1] }
            // For example, 1 rad/s over a 10 ms gap adds 0.01 × 57.3 ≈ 0.57 degrees.
            val seconds = dt / 1e9f
            yaw += rate * seconds * DEGREES
            pitch += p * seconds * DEGREES
        }
    }

    /**
     * The angles accumulated so far, each clamped to 30 degrees, as pixel deltas at
     * [degreesPerPixel] scaled by the sensitivity; the angles are reset.
     */
    fun take(degreesPerPixel: Float): FloatArray {
        val p: Float
        val y: Float
        synchronized(lock) {
            y = yaw
            p = pitch
            yaw = 0f
            pitch = 0f
        }
        val s = settings
        // The negated comparison also catches NaN. The sums are already cleared, so in that case
        // the motion is discarded.
        if (!(degreesPerPixel > 0f)) return FloatArray(2)
        val sensitivity = s.sensitivity / degreesPerPixel
        // With sensitivity 3 and 0.1 degrees per pixel, a 2° yaw gives dx = -60 pixels, and a 45°
        // yaw is clamped to 30° for -900.
        val dx = -(y.coerceIn(-GyroMath.MAX_FRAME_DEGREES, GyroMath.MAX_FRAME_DEGREES)) * sensitivity
        val dy = -(p.coerceIn(-GyroMath.MAX_FRAME_DEGREES, GyroMath.MAX_FRAME_DEGREES)) * sensitivity *
            (if (s.invertY) -1f else 1f)
        return floatArrayOf(dx, dy)
    }

    /** Clears the last timestamp, the accumulated angles and the steady filter. */
    fun reset() {
        synchronized(lock) {
            lastNanos = 0L
            yaw = 0f
            pitch = 0f
            steady.clear()
        }
    }

    private companion object {
        /** Radians to degrees. */
        const val DEGREES = 57.29578f
    }
}
