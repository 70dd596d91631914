/*
 * Holds the pointer options as an immutable value compared by all four fields. with makes altered
 * copies, values writes them under fixed keys and from reads those keys back, replacing any
 * missing, mistyped or out-of-range entry with its default.
 */
package to.zalretra.launcher.game

/**
 * Everything the pointer is set up with.
 */
class PointerSettings(
    val arrow: Boolean = false,
    val size: Int = USUAL_SIZE,
    val speed: Int = USUAL_SPEED,
    val snap: Boolean = true,
) {
    /**
     * Works like a data class copy: named arguments replace fields, the rest carry over.
     */
    fun with(arrow: Boolean = this.arrow, size: Int = this.size, speed: Int = this.speed, snap: Boolean = this.snap) =
        PointerSettings(arrow, size, speed, snap)

    /** The settings as a map, keyed the way [from] reads them. */
    fun values(): Map<String, Any> =
        mapOf(
            "pointerArrow" to arrow,
            "pointerSize" to size,
            "pointerSpeed" to speed,
            "pointerSnap" to snap,
        )

    // Compared by value.
    override fun equals(other: Any?) =
        other is PointerSettings &&
            other.arrow == arrow &&
            other.size == size &&
            other.speed == speed &&
            other.snap == snap

    /**
     * The fields are weighted by powers of 31, so equal settings always hash alike.
     */
    override fun hashCode() = (if (arrow) 1 else 0) + size * 31 + speed * 961 + (if (snap) 29791 else 0)

    companion object {
        const val USUAL_SIZE = 28

        /** The sizes accepted for the pointer. */
        val SIZES = listOf(20, USUAL_SIZE, 36)

        /** The speed scale: gain in percent. */
        const val USUAL_SPEED = 100
        const val MIN_SPEED = 50
        const val MAX_SPEED = 200
        // Valid speeds are 50, 75 and so on up to 200; from rejects 110, since (110 - 50) % 25 is
        // 10.
        const val SPEED_STEP = 25

        /** The preferences file's name. */
        const val PREFS = "pointer"

        /**
         * Настройки из сохранённых значений. Кривое значение падает к умолчанию.
         */
        fun from(values: Map<String, Any?>) =
            PointerSettings(
                arrow = values["pointerArrow"] as? Boolean ?: false,
                size = (values["pointerSize"] as? Int)?.takeIf { it in SIZES } ?: USUAL_SIZE,
                speed =
                    (values["pointerSpeed"] as? Int)
                        ?.takeIf { it in MIN_SPEED..MAX_SPEED && (it - MIN_SPEED) % SPEED_STEP == 0 }
                        ?: USUAL_SPEED,
                snap = values["pointerSnap"] as? Boolean ?: true,
            )
    }
}
