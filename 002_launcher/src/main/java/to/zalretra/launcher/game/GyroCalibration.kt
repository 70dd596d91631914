/*
 * Collects gyroscope rate triples and decides whether their average can serve as a drift offset.
 * Callers add samples, then call result, which needs at least MIN_SAMPLES, computes the per-axis
 * mean and refuses when any sample or any mean exceeds STILL. The class has no reset, so a fresh
 * calibration needs a new instance.
 */
package to.zalretra.launcher.game

import kotlin.math.abs

/**
 * Works out the gyroscope drift from rate samples taken while the phone lies
 * still.
 *
 * It refuses when it has too few samples, and when something moved while
 * they were taken.
 */
class GyroCalibration {

    private val samples = ArrayList<FloatArray>()

    fun add(gx: Float, gy: Float, gz: Float) {
        if (!gx.isFinite() || !gy.isFinite() || !gz.isFinite()) return
        // Once full, later samples are ignored, so the first MAX_SAMPLES decide the result.
        if (samples.size >= MAX_SAMPLES) return
        samples += floatArrayOf(gx, gy, gz)
    }

    /** The drift and [DONE], or null and the reason it was refused. */
    fun result(): Pair<FloatArray?, String> {
        if (samples.size < MIN_SAMPLES) return null to FEW
        val mean = FloatArray(3)
        // Dividing each sample before adding gives the mean directly: 40 samples of 0.02 on x give
        // a mean of 0.02.
        for (sample in samples) for (axis in 0 until 3) mean[axis] += sample[axis] / samples.size
        // Moved: a sample strays from the mean by more than [STILL].
        var wobble = 0f
        for (sample in samples) for (axis in 0 until 3) {
            wobble = maxOf(wobble, abs(sample[axis] - mean[axis]))
        }
        if (wobble > STILL) return null to MOVED
        // A mean above [STILL] on any axis is a steady turn, not drift.
        for (axis in 0 until 3) if (abs(mean[axis]) > STILL) return null to MOVED
        // Returns the same mean array that was used for the checks.
        return mean to DONE
    }

    companion object {
        const val FEW = "few"
        const val MOVED = "moved"
        const val DONE = "done"

        /** How long the phone has to lie still for. */
        const val MILLIS = 2_000L
        const val MIN_SAMPLES = 40
        const val MAX_SAMPLES = 2_000

        /** Largest allowed deviation from the mean, and largest allowed drift, per axis. */
        const val STILL = 0.1f
    }
}
