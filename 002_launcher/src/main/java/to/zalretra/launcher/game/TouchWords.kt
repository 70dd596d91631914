/*
 * The words the game screen shows, in the launcher's language as the launch hands them over; a
 * word the launch leaves out keeps its English default.
 */
package to.zalretra.launcher.game

class TouchWords(
    val decimal: String = ".",
    val gigabytes: String = "GB",
    val fpsHot: String = "Hot",
    val fpsMemory: String = "Low memory",
    val fpsHeavy: String = "Heavy",
    val lowerResolution: String = "Lower resolution",
)
