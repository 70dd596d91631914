/*
 * Exposes the gyro test mode as one of three words, along with the current three-axis rates.
 */
package to.zalretra.launcher.game

/**
 * Controls of the gyro test mode.
 */
interface GyroLabControl {

    /** The current mode: [OFF], [FAKE] or [REAL]. */
    fun word(): String

    /** The three current rates. */
    fun rates(): FloatArray

    companion object {
        const val OFF = "off"
        const val FAKE = "fake"
        const val REAL = "real"
    }
}
