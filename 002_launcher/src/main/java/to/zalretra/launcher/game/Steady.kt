/*
 * Smooths a stick vector by adding the raw input, scaled by how far it is past the still zone, to
 * the mean of an eight-slot ring of damped samples. apply must be called once per sample, and
 * clear empties the ring between touches.
 */
package to.zalretra.launcher.game

import kotlin.math.hypot

/**
 * Steadies a stick: near rest its output is the mean of the last few damped samples, so small shakes are
 * smoothed out, while a stick pushed clearly away from the centre passes through untouched.
 */
internal class Steady {
    private val xs = FloatArray(SIZE)
    private val ys = FloatArray(SIZE)
    private var at = 0  // the oldest sample, overwritten next

    /**
     * The filtered output for the raw stick vector (-1..1). Below [LOW] it is the mean of the last [SIZE]
     * samples, past [HIGH] the raw vector is passed through, and between the two they blend.
     */
    fun apply(x: Float, y: Float): FloatArray {
        val len = hypot(x, y)
        // Example: a length of 0.055 gives (0.055 - 0.03) / 0.05 = 0.5, so half the sample enters
        // the ring and half passes straight through.
        val moving = ((len - LOW) / (HIGH - LOW)).coerceIn(0f, 1f) // 0 in the still zone, 1 outside it
        xs[at] = x * (1f - moving)
        ys[at] = y * (1f - moving)
        // Wraps from slot 7 back to slot 0, so the ring holds the last eight damped samples.
        at = (at + 1) % SIZE
        // The raw part grows with the blend; the ring's mean carries the damped part.
        return floatArrayOf(x * moving + xs.average().toFloat(), y * moving + ys.average().toFloat())
    }

    /** Forgets the stored samples, so the next touch starts fresh. */
    fun clear() {
        xs.fill(0f)
        ys.fill(0f)
        at = 0
    }

    companion object {
        /** The number of samples averaged. */
        const val SIZE = 8

        /** Below LOW a stick counts as still and is smoothed; beyond HIGH it has clearly begun to move and
         *  passes through, so aiming never drags. */
        const val LOW = 0.03f
        const val HIGH = 0.08f
    }
}
