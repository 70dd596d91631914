/*
 * Filters the rates a panel reports down to usable ones, picks the rate to request from the choice
 * and the strong and held flags, and checks whether the panel kept a lower rate than asked. pick
 * runs usable first, so sixty and last() see an ascending list with one rate per whole Hz.
 */
package to.zalretra.launcher.game

import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/** Rules for picking and checking refresh rates from the rates the panel offers. */
object PaceRules {
    const val SIXTY = "60"

    const val HOT = "hot"

    const val AUTO = "auto"

    const val MOST = "max"

    const val MAX_HZ = 120

    /**
     * RATE, HINT, SUSTAINED and CORES match PacePlan.PARTS; SAVER does not, so PacePlan.from drops
     * it from a saved off list.
     */
    const val RATE = "rate"
    const val HINT = "hint"
    const val SUSTAINED = "sustained"
    const val CORES = "cores"
    const val SAVER = "saver"

    const val PHONE = "phone"

    /** What the cards offer. */
    val CHOICES = listOf(AUTO, SIXTY, MOST)

    /** The stored choice if it is one of [CHOICES], else auto. */
    fun choice(value: String?): String = if (value in CHOICES) value!! else AUTO

    /** Finite rates between 29.5 and [maxHz] + 0.5, ascending, one per whole Hz. */
    fun usable(rates: List<Float>, maxHz: Int): List<Float> {
        // With maxHz 120, [120, 60, 59.94, 90, 144] keeps [59.94, 90, 120]: 144 is above 120.5,
        // and 60 rounds to the same whole Hz as 59.94.
        val floatSafe = rates.filter { it.isFinite() && it >= 29.5f && it <= maxHz + 0.5f }
        // Sorted ascending, so of two rates rounding to the same whole Hz the lower is kept.
        return floatSafe.sorted().distinctBy { it.roundToInt() }
    }

    /** The rate within 1.01 Hz of 60 that lies closest to 60, or null if there is none. */
    fun sixty(rates: List<Float>): Float? =
        rates.filter { (it - 60f).absoluteValue <= 1.01f }.minByOrNull { (it - 60f).absoluteValue }

    /** Whether any usable rate is above 61.5 Hz. */
    fun offersMore(rates: List<Float>, maxHz: Int): Boolean =
        usable(rates, maxHz).any { it > 61.5f }

    /** The rate to ask for: the highest usable rate for Max, or for Auto when [strong],
     *  unless [held]; otherwise the usable rate nearest 60. Null when no rate is usable. */
    fun pick(rates: List<Float>, choice: String, strong: Boolean, maxHz: Int, held: Boolean): Float? {
        val offered = usable(rates, maxHz)
        if (offered.isEmpty()) return null
        // Held overrides any choice. This path and the else branch return null when no usable rate
        // lies within 1.01 Hz of 60, as with offered [90, 120].
        if (held) return sixty(offered)
        return when {
            choice == MOST || (choice == AUTO && strong) -> offered.last()
            else -> sixty(offered)
        }
    }

    /** True when [asked] was above 61.5 Hz and the panel reports a valid rate [shown]
     *  more than 5 Hz below it. */
    fun phoneKept(asked: Float, shown: Float): Boolean =
        asked > 61.5f && shown.isFinite() && shown > 0f && shown < asked - 5f

    /** The nominal rate name for [hz]. */
    fun rateWord(hz: Int): String = when {
        // Each bound is one above its name, so 61 gives "60" and 62 through 91 give "90".
        hz <= 61 -> "60"
        hz <= 91 -> "90"
        hz <= 121 -> "120"
        else -> "144"
    }
}
