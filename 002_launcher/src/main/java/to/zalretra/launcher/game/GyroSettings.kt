/*
 * Holds the gyro's user settings as an immutable value and converts them to and from a flat map.
 * values writes each field under its own key, splitting bias into three per-axis entries. from
 * reads those keys back, keeping only listed mode and steer strings, treating any non-Boolean as
 * false and clamping finite numbers into range.
 */
package to.zalretra.launcher.game

/** The gyro's user settings, one immutable copy. */
class GyroSettings(
    val on: Boolean = false,
    /** ALWAYS, TOUCHING or AIMING. */
    val mode: String = ALWAYS,
    /** Turn speed multiplier, between MIN_SENSITIVITY and MAX_SENSITIVITY. */
    val sensitivity: Float = USUAL_SENSITIVITY,
    /** TURN or TILT: which screen rate turns the view. */
    val steer: String = TURN,
    val invertY: Boolean = false,
    val steady: Boolean = false,
    /** Per-axis zero offset of the gyro, rad/s. */
    val bias: FloatArray = FloatArray(3),
) {
    /**
     * Returns a new instance with the named fields replaced. The chosen bias array is copied, so
     * the result never shares an array with the caller or with this instance.
     */
    fun with(
        on: Boolean = this.on,
        mode: String = this.mode,
        sensitivity: Float = this.sensitivity,
        steer: String = this.steer,
        invertY: Boolean = this.invertY,
        steady: Boolean = this.steady,
        bias: FloatArray = this.bias,
    ) = GyroSettings(on, mode, sensitivity, steer, invertY, steady, bias.copyOf())

    /** Flat map form of these settings, with the keys [from] reads. */
    fun values(): Map<String, Any> = mapOf(
        "gyroOn" to on,
        "gyroMode" to mode,
        "gyroSensitivity" to sensitivity,
        "gyroSteer" to steer,
        "gyroInvertY" to invertY,
        "gyroSteady" to steady,
        "gyroBiasX" to bias[0],
        "gyroBiasY" to bias[1],
        "gyroBiasZ" to bias[2],
    )

    companion object {
        const val ALWAYS = "always"
        const val TOUCHING = "touching"
        const val AIMING = "aiming"
        // ALWAYS comes first because from falls back to a list's first entry. Reordering MODES or
        // STEERS changes the default that an unknown saved value reads as.
        val MODES = listOf(ALWAYS, TOUCHING, AIMING)

        const val TURN = "turn"
        const val TILT = "tilt"
        val STEERS = listOf(TURN, TILT)

        // Saved sensitivities are clamped to this range: a stored 12 reads back as 10, and 0.2 as
        // 0.5.
        const val MIN_SENSITIVITY = 0.5f
        const val MAX_SENSITIVITY = 10f

        /** Default sensitivity. */
        const val USUAL_SENSITIVITY = 3f

        const val PREFS = "gyro"

        // A missing key, a non-String value or an unknown string all give list[0]. The !! cannot
        // fail, because null is never in list.
        private fun from(map: Map<String, Any?>, key: String, list: List<String>): String {
            val value = map[key] as? String
            return if (value in list) value!! else list[0]
        }

        // Only a stored Boolean counts: a missing key or the string "true" reads as false.
        private fun flag(map: Map<String, Any?>, key: String) = map[key] as? Boolean ?: false

        // Any Number, Int or Double, becomes a Float. NaN and infinities give null, as does a
        // Double such as 1e40 that overflows Float, so the caller's default applies.
        private fun number(map: Map<String, Any?>, key: String): Float? =
            (map[key] as? Number)?.toFloat()?.takeIf { it.isFinite() }

        /** Reads settings from a flat map, falling back to defaults and clamping numbers into range. */
        fun from(values: Map<String, Any?>): GyroSettings = GyroSettings(
            on = flag(values, "gyroOn"),
            mode = from(values, "gyroMode", MODES),
            sensitivity = number(values, "gyroSensitivity")?.coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY)
                ?: USUAL_SENSITIVITY,
            steer = from(values, "gyroSteer", STEERS),
            invertY = flag(values, "gyroInvertY"),
            steady = flag(values, "gyroSteady"),
            bias = floatArrayOf(
                number(values, "gyroBiasX")?.coerceIn(-MAX_BIAS, MAX_BIAS) ?: 0f,
                number(values, "gyroBiasY")?.coerceIn(-MAX_BIAS, MAX_BIAS) ?: 0f,
                number(values, "gyroBiasZ")?.coerceIn(-MAX_BIAS, MAX_BIAS) ?: 0f,
            ),
        )

        /** Largest bias magnitude, rad/s, kept when reading saved values. */
        const val MAX_BIAS = 0.1f
    }
}
