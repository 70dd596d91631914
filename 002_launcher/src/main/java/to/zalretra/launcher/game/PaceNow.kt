package to.zalretra.launcher.game

/** The current rate [hz], the held pace if any, and the rate that was [asked], which defaults
 *  to [hz]. */
data class PaceNow(val hz: Int, val held: String?, val asked: Int = hz)
