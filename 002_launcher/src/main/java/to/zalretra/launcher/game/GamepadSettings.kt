/*
 * Holds immutable gamepad preferences and converts them between an object, a flat key map, JSON
 * and a prefixed Base64 share code. Writing goes through values, then json, then either the file
 * (save) or the code (code). Reading goes from the file (load) or the code (fromCode) through
 * parse into from, which keeps only numbers and booleans, clamps the camera numbers and falls back
 * to the default bindings when the stored set is incomplete or conflicting. Changes produce new
 * instances through with and bind rather than mutating. logical remaps button masks for the
 * Nintendo face layout, using the button numbers as bit positions.
 */
package to.zalretra.launcher.game

import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Gamepad preferences: camera tuning, layout and button bindings.
 *
 * They can be shared as a code (see [code] and [fromCode]) and are saved as
 * JSON (see [save] and [load]).
 */
class GamepadSettings(
    val look: Float = USUAL_LOOK,
    val pointer: Float = USUAL_POINTER,
    val dead: Float = USUAL_DEAD,
    val invertY: Boolean = false,
    val leftHanded: Boolean = false,
    val nintendo: Boolean = false,
    val buttons: Map<String, Int> = DEFAULT_BUTTONS
) {

    /** The settings as flat key-value pairs. */
    fun values(): Map<String, Any> = buildMap {
        put("gamepadLook", look)
        put("gamepadPointer", pointer)
        put("gamepadDead", dead)
        put("gamepadInvertY", invertY)
        put("gamepadLeftHanded", leftHanded)
        put("gamepadNintendo", nintendo)
        // Each binding gets its own key with the action appended, such as "gamepadButton.jump" to
        // 0, and from reads it back by the same pattern.
        for ((action, button) in buttons) put("gamepadButton.$action", button)
    }

    /** Moves [action] to [button] rather than leaving two functions on one button. */
    fun bind(action: String, button: Int): GamepadSettings {
        // Unknown actions, unbindable buttons such as GUIDE, and actions absent from the map leave
        // the settings unchanged and return this same instance.
        if (action !in ACTIONS || button !in BINDABLE) return this
        val old = buttons[action] ?: return this
        if (old == button) return this
        val next = buttons.toMutableMap()
        // Any action already on the target button takes over the moving action's old button, so
        // the mapping stays one-to-one: with the defaults, binding jump (A) to B moves sneak from
        // B to A.
        for ((other, bound) in buttons) if (bound == button) next[other] = old
        next[action] = button
        return with(buttons = next)
    }

    /**
     * Copies the settings with every argument defaulting to the current value, so callers name
     * only the fields that change.
     */
    fun with(
        look: Float = this.look,
        pointer: Float = this.pointer,
        dead: Float = this.dead,
        invertY: Boolean = this.invertY,
        leftHanded: Boolean = this.leftHanded,
        nintendo: Boolean = this.nintendo,
        buttons: Map<String, Int> = this.buttons
    ) = GamepadSettings(look, pointer, dead, invertY, leftHanded, nintendo, buttons)

    /** With the Nintendo layout, swaps the A/B and X/Y bits of a button mask. */
    fun logical(bits: Int): Int =
        if (!nintendo) bits else swap(swap(bits, A, B), X, Y)

    /** The settings as a shareable code: the prefix followed by the JSON in Base64. */
    fun code(): String {
        // The JSON is encoded as UTF-8 before Base64, matching the UTF-8 decode in fromCode.
        val text = json()
        val bytes = text.toByteArray(Charsets.UTF_8)
        // URL-safe Base64 without padding or line breaks.
        val body = android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
        // fromCode looks for this same prefix, so a code reads as the prefix followed directly by
        // the Base64 body.
        return CODE + body
    }

    /** The JSON that is saved to the file and encoded in the code. */
    fun json(): String = JSONObject(values()).toString()

    companion object {

        const val PREFS = "gamepad"
        private const val CODE = "GP1."
        // Limits the number of Base64 characters after the prefix that fromCode accepts.
        const val MAX_CODE = 2048
        // load compares this against the file length in bytes, and parse compares it against the
        // text length in characters.
        private const val MAX_BYTES = 4096L

        // Default values and ranges of the camera settings.
        const val USUAL_LOOK = 0.5f
        // The MIN and MAX pairs are the bounds that from clamps stored camera values into.
        const val MIN_LOOK = 0.1f
        const val MAX_LOOK = 1.5f
        const val USUAL_POINTER = 0.8f
        const val MIN_POINTER = 0.2f
        const val MAX_POINTER = 2.0f
        const val USUAL_DEAD = 0.15f
        const val MIN_DEAD = 0.05f
        const val MAX_DEAD = 0.4f

        // Button numbers, which are also their bit positions in a button mask.
        const val A = 0
        const val B = 1
        const val X = 2
        const val Y = 3
        const val LEFT_BUMPER = 4
        const val RIGHT_BUMPER = 5
        const val BACK = 6
        const val START = 7
        const val GUIDE = 8
        const val LEFT_THUMB = 9
        const val RIGHT_THUMB = 10
        const val UP = 11
        const val RIGHT = 12
        const val DOWN = 13
        const val LEFT = 14

        /** The actions that can be bound to a button. */
        val ACTIONS = listOf(
            "jump", "sneak", "drop", "inventory", "sprint", "perspective", "players",
            "pause", "hotbarLeft", "hotbarRight"
        )
        // Gives each of the ten actions a distinct bindable button, and from falls back to this
        // whole map whenever the stored bindings fail its checks.
        val DEFAULT_BUTTONS: Map<String, Int> = mapOf(
            "jump" to A,
            "sneak" to B,
            "drop" to X,
            "inventory" to Y,
            "sprint" to LEFT_THUMB,
            "perspective" to RIGHT_THUMB,
            "players" to BACK,
            "pause" to START,
            "hotbarLeft" to LEFT_BUMPER,
            "hotbarRight" to RIGHT_BUMPER
        )
        /** What can be bound: every button but the guide button. */
        val BINDABLE = setOf(
            A, B, X, Y, LEFT_BUMPER, RIGHT_BUMPER, BACK, START,
            LEFT_THUMB, RIGHT_THUMB, UP, RIGHT, DOWN, LEFT
        )

        /** The text of a button. */
        fun buttonName(button: Int) = when (button) {
            A -> "A"
            B -> "B"
            X -> "X"
            Y -> "Y"
            LEFT_BUMPER -> "LB"
            RIGHT_BUMPER -> "RB"
            // BACK and START show symbols, while any other number, GUIDE included, shows "?".
            BACK -> "⧉"
            START -> "☰"
            LEFT_THUMB -> "L3"
            RIGHT_THUMB -> "R3"
            UP -> "↑"
            RIGHT -> "→"
            DOWN -> "↓"
            LEFT -> "←"
            else -> "?"
        }

        // save stages its write in this name with ".part" appended, in the same directory.
        const val FILE = "launcher-gamepad.json"

        // Returns null when dir is null, when the file is missing, not a regular file or longer
        // than MAX_BYTES, or when reading or parsing throws.
        fun load(dir: File?): GamepadSettings? =
            try {
                val file = dir?.let { File(it, FILE) }
                if (file == null || !file.isFile || file.length() > MAX_BYTES) null
                else parse(file.readText())
            } catch (e: Exception) {
                null
            }

        /** Writes a temporary file and renames it, so the file is written whole or not at all. */
        @Throws(IOException::class)
        fun save(dir: File, settings: GamepadSettings) {
            val file = File(dir, FILE)
            val part = File(dir, "$FILE.part")
            part.writeText(settings.json())
            // renameTo reports failure by returning false rather than throwing.
            if (!part.renameTo(file)) {
                // Removed rather than left on disk half-finished.
                part.delete()
                // error throws IllegalStateException, while failures in writeText surface as
                // IOException.
                error("the gamepad settings were not written")
            }
        }

        /** Reads settings from JSON; null when the text is too long or not valid. */
        fun parse(text: String): GamepadSettings? {
            // Checking the character count first bounds the parsing work on oversized input.
            if (text.length > MAX_BYTES) return null
            return try {
                val root = JSONObject(text)
                val values = mutableMapOf<String, Any>()
                for (key in root.keys()) {
                    // Only booleans and numbers are kept, so strings, arrays, nested objects and
                    // JSON null are dropped and take their defaults in from.
                    when (val it = root.get(key)) {
                        is Boolean, is Number -> values[key] = it
                    }
                }
                from(values)
            } catch (e: Exception) {
                null
            }
        }

        /** Reads settings from a shared code, which may be surrounded by other text. */
        fun fromCode(text: String): GamepadSettings? {
            val at = text.indexOf(CODE)
            if (at < 0) return null
            // Text copied along after the code is cut off.
            val body = text.substring(at + CODE.length)
                .takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
            if (body.isEmpty() || body.length > MAX_CODE) return null
            // Invalid Base64 is rejected.
            val raw = try {
                android.util.Base64.decode(body, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
            } catch (e: IllegalArgumentException) {
                return null
            }
            // The decoded text goes through the same size and type checks as a saved file.
            return parse(String(raw, Charsets.UTF_8))
        }

        /** Builds settings from stored values, clamping numbers to their ranges. */
        fun from(values: Map<String, Any?>): GamepadSettings {
            // A missing or non-numeric value, NaN or infinity gives usual; any other value is
            // clamped, so a gamepadLook of 3 becomes 1.5.
            fun number(key: String, low: Float, high: Float, usual: Float): Float {
                val value = (values[key] as? Number)?.toFloat() ?: return usual
                if (value.isNaN() || value.isInfinite()) return usual
                return value.coerceIn(low, high)
            }
            // Anything other than a stored Boolean, such as a number 1, reads as false.
            fun flag(key: String) = values[key] as? Boolean ?: false

            // A binding that is missing, not bindable, or shared by two
            // actions makes the defaults take over.
            val stored = ACTIONS.map {
                // A missing or non-numeric binding turns that action's entry into null; a number
                // is truncated by toInt, so 2.9 becomes X (2).
                it to (((values["gamepadButton.$it"]) as? Number)?.toInt() ?: return@map null)
            }
            // All ten entries must be present and bindable, and distinct too: if jump and sneak
            // are both 0, the set has nine members and the defaults replace every binding, not
            // only the two clashing ones.
            val binds = if (stored.all { it != null && it.second in BINDABLE }
                && stored.mapNotNull { it?.second }.toSet().size == ACTIONS.size
            ) {
                // The all check above has already ruled out null entries, so this assertion does
                // not throw.
                stored.associate { it!! }
            } else DEFAULT_BUTTONS
            return GamepadSettings(
                look = number("gamepadLook", MIN_LOOK, MAX_LOOK, USUAL_LOOK),
                pointer = number("gamepadPointer", MIN_POINTER, MAX_POINTER, USUAL_POINTER),
                dead = number("gamepadDead", MIN_DEAD, MAX_DEAD, USUAL_DEAD),
                invertY = flag("gamepadInvertY"),
                leftHanded = flag("gamepadLeftHanded"),
                nintendo = flag("gamepadNintendo"),
                buttons = binds
            )
        }

        // Equal bits need no change; otherwise flipping both exchanges them, so mask 0b01 (A
        // pressed) swapped over A and B becomes 0b10.
        private fun swap(bits: Int, a: Int, b: Int): Int {
            val one = (bits shr a) and 1
            if (one == (bits shr b) and 1) return bits
            return bits xor (1 shl a) xor (1 shl b)
        }
    }
}
