/*
 * Holds one game's saved pace settings and builds them from JSON through from, which checks each
 * field on its own, so one bad value resets only that field. The off set is filtered against
 * PARTS, and on() treats every part not named in it as on.
 */
package to.zalretra.launcher.game

import org.json.JSONArray
import org.json.JSONObject

/** The pace choices saved for a game. Values read from JSON that are not whole
 *  numbers, or fall outside the accepted range, are replaced by the default. */
class PacePlan(
    val strong: Boolean = false,
    val maxHz: Int = PaceRules.MAX_HZ,
    val hotStatus: Int = 2,
    val coolSeconds: Int = 120,
    /** Which parts the player switched off, of [PARTS] — on by default. */
    val off: Set<String> = emptySet(),
    /** The saved hint setting and hint choice, each 0 or 1; 0 when absent. */
    val hintSetting: Int = 0,
    val hintChoice: Int = 0,
) {
    fun on(part: String): Boolean = part !in off

    companion object {
        /** The part names that can appear in the "off" list. */
        val PARTS = setOf(PaceRules.RATE, PaceRules.HINT, PaceRules.SUSTAINED, PaceRules.CORES)

        fun from(json: JSONObject?): PacePlan {
            if (json == null) return PacePlan()
            val defaults = PacePlan()
            val off = LinkedHashSet<String>()
            json.optJSONArray("off")?.let { array ->
                for (i in 0 until array.length()) {
                    PARTS.find { it == array.optString(i) }?.let(off::add)
                }
            }
            return PacePlan(
                strong = json.optBoolean("strong", false),
                maxHz = json.fromWhole("max_hz", 60..144, defaults.maxHz),
                hintSetting = json.fromWhole("hint_setting", 0..1, 0),
                hintChoice = json.fromWhole("hint_choice", 0..1, 0),
                hotStatus = json.fromWhole("hot_status", 1..6, defaults.hotStatus),
                coolSeconds = json.fromWhole("cool_seconds", 30..900, defaults.coolSeconds),
                off = off,
            )
        }

        private fun JSONObject.fromWhole(key: String, range: IntRange, fallback: Int): Int {
            // as? Int accepts only values held as Int, so a string such as "90" falls back; max_hz
            // 165 lies outside 60..144 and gives 120.
            val number = opt(key) as? Int ?: return fallback
            return if (number in range) number else fallback
        }
    }
}
