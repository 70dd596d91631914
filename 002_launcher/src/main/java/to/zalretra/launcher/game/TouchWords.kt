/*
 * The words the game screen shows, in the launcher's language as the launch hands them over; a
 * word the launch leaves out keeps its English default.
 */
package to.zalretra.launcher.game

import org.json.JSONObject

class TouchWords(
    val decimal: String = ".",
    val gigabytes: String = "GB",
    val fpsHot: String = "Hot",
    val fpsMemory: String = "Low memory",
    val fpsHeavy: String = "Heavy",
    val lowerResolution: String = "Lower resolution",
) {
    companion object {
        /** The words under their field names in [json]; a missing or blank one keeps its default. */
        fun from(json: JSONObject?): TouchWords {
            val o = json ?: JSONObject()
            val d = TouchWords()
            fun word(key: String, fallback: String) = o.optString(key).takeIf { it.isNotBlank() } ?: fallback
            return TouchWords(
                word("decimal", d.decimal),
                word("gigabytes", d.gigabytes),
                word("fpsHot", d.fpsHot),
                word("fpsMemory", d.fpsMemory),
                word("fpsHeavy", d.fpsHeavy),
                word("lowerResolution", d.lowerResolution),
            )
        }
    }
}
