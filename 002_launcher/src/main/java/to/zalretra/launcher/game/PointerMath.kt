/*
 * Turns touch deltas into pointer motion and sorts gestures, with no state. gain gives a
 * multiplier from the speed setting and the velocity, moved applies it and clamps to 0 through
 * size minus 1, and tap and hold compare duration and travel against an 8 px radius; a still touch
 * between 250 and 300 ms is neither.
 */
package to.zalretra.launcher.game

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The pointer's motion model: gain scaled by the speed setting and boosted
 * by how fast the movement is (dx/dt), not by how far it goes.
 * The thresholds of the tap and hold gestures live here as well.
 */
object PointerMath {
    private const val SLOW = 0.3f // px/ms, slower than this the gain is just speed/100
    private const val FAST = 2.0f
    private const val MOST_GAIN = 2.5f

    /** A gesture that moves farther than this, in px, isn't a tap but steering. */
    const val TAP_SLOP = 8f

    /** A touch released earlier than this can be a tap. */
    const val TAP_MS = 250L

    /** A touch held at least this long without moving is a long press. */
    const val HOLD_MS = 300L

    /**
     * Gain for a movement of [dx] × [dy] px over [ms] ms at the given [speed]
     * setting: speed/100, boosted up to [MOST_GAIN] times for fast movements.
     * Without a duration there's no boost.
     */
    fun gain(dx: Float, dy: Float, ms: Long, speed: Int): Float {
        val base = speed.coerceIn(PointerSettings.MIN_SPEED, PointerSettings.MAX_SPEED) / 100f
        if (ms <= 0L) return base
        val v = hypot(dx, dy) / ms
        if (v <= SLOW) return base
        // Example: 30 × 40 px in 50 ms is 1.0 px/ms, t = 0.7 / 1.7 ≈ 0.41, so at speed 100 the
        // gain is 1 + 1.5 × 0.41 ≈ 1.62; from 2.0 px/ms on it stays at 2.5 times base.
        val t = (v - SLOW) / (FAST - SLOW)
        return base * (1f + (MOST_GAIN - 1f) * min(1f, t))
    }

    /** The new position from the old one, with a delta by gain, inside the bounds. */
    fun moved(x: Float, y: Float, dx: Float, dy: Float, gain: Float, width: Float, height: Float) =
        (x + dx * gain).coerceIn(0f, max(0f, width - 1f)) to (y + dy * gain).coerceIn(0f, max(0f, height - 1f))

    /** Was the gesture a tap rather than steering. */
    fun tap(ms: Long, dx: Float, dy: Float) =
        ms < TAP_MS && abs(dx) <= TAP_SLOP && abs(dy) <= TAP_SLOP && hypot(dx, dy) <= TAP_SLOP

    /** Did a stillness turn into a long touch. */
    fun hold(ms: Long, dx: Float, dy: Float) =
        ms >= HOLD_MS && hypot(dx, dy) <= TAP_SLOP
}
