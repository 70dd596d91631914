/*
 * Holds a touch-control layout in memory and moves it between three forms: the object itself, JSON
 * text written to a file, and a short share code that is that JSON deflated and Base64-encoded.
 * Writing goes json() to save, saveFallback or code(); reading goes load or fromCode to parse,
 * which rebuilds a fresh layout and clamps every number into the ranges kept in the companion
 * object. The preset builder and parse both start from a default TouchLayout and overwrite only
 * what they set, so the field defaults end up in every loaded layout. A place whose x and y are
 * NaN has a size and visibility but no fixed position.
 */
package to.zalretra.launcher.game

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/**
 * Раскладка сенсорных кнопок: где стоит каждая, какого она размера, прозрачности и видна ли.
 * Места — доли экрана от нуля до единицы, а не пиксели.
 */
class TouchLayout {

    /** Общая прозрачность кнопок ([MIN_OPACITY]–1). */
    var opacity = 1f

    /** Кнопки по идентификатору: где стоит, какого размера и видна ли. */
    val places = HashMap<String, Place>()

    /** То, как мы рисуем движение: [PAD] / [JOYSTICK] / [CROSSHAIR]. */
    var scheme = JOYSTICK

    /** Чувствительность взгляда пальцем: 1f — по умолчанию, больше чем 1 — быстрее, меньше — медленнее. */
    var sensitivity = 1f

    /** Движение взгляда по вертикали переставить местами — кто как привык. */
    var invertY = false

    /** Время удержания в миллисекундах ([MIN_HOLD_MS]–[MAX_HOLD_MS]). */
    var holdMs = USUAL_HOLD_MS

    /** Лёгкая отдача на нажатие, если телефон может. */
    var vibrate = true

    /** Скрытность залипает по нажатию, а не держится, пока палец на кнопке. */
    var sneakHold = false

    /** Раскладка для левой руки. */
    var leftHanded = false

    /** Дополнительные клавиши, не больше [MAX_KEYS]: [Key.x] и [Key.y] — доли экрана. */
    val keys = ArrayList<Key>()

    /** Номер заготовки из [PRESET_NAMES], -1 — своя раскладка. */
    var preset = 0

    /**[MIN_SIZE]..[MAX_SIZE]: 1f — обычный размер, больше — крупнее. */
    class Place(var x: Float, var y: Float, var size: Float, var hidden: Boolean, var opacity: Float = 1f)

    /** [code] — код клавиши из [KEYS]. */
    class Key(val code: Int, var x: Float, var y: Float, var size: Float, var opacity: Float = 1f)

    /**
     * Builds a deep copy: each Place and Key is created anew, so editing the copy's buttons leaves
     * this layout untouched.
     */
    fun copy() = TouchLayout().also { copy ->
        copy.preset = preset
        copy.opacity = opacity
        copy.scheme = scheme
        copy.sensitivity = sensitivity
        copy.invertY = invertY
        copy.holdMs = holdMs
        copy.vibrate = vibrate
        copy.sneakHold = sneakHold
        copy.leftHanded = leftHanded
        places.forEach { (id, p) -> copy.places[id] = Place(p.x, p.y, p.size, p.hidden, p.opacity) }
        keys.forEach { copy.keys += Key(it.code, it.x, it.y, it.size, it.opacity) }
    }

    /** Подпись к раскладу: как движение рисуем и из какого он. */
    fun word(): String {
        // A preset of -1, or any index past the name list, reads as "own"; for example JOYSTICK
        // with preset 2 gives "joystick fight".
        val pr = PRESET_NAMES.getOrNull(preset) ?: "own"
        return "$scheme $pr"
    }

    /** Раскладка в JSON — для файла и для кода. */
    fun json(): String {
        val controls = JSONObject()
        for ((id, p) in places) {
            val o = JSONObject().put("size", p.size.toDouble()).put("hidden", p.hidden)
            // Opacity and position are written only when they differ from the values parse falls
            // back to, so the missing keys read back the same.
            if (p.opacity != 1f) o.put("opacity", p.opacity.toDouble())
            // Без места (NaN) x и y не пишем.
            if (!p.x.isNaN() && !p.y.isNaN()) o.put("x", p.x.toDouble()).put("y", p.y.toDouble())
            controls.put(id, o)
        }
        val keysJson = JSONArray()
        for (k in keys) {
            val o = JSONObject().put("key", k.code)
                .put("x", k.x.toDouble()).put("y", k.y.toDouble()).put("size", k.size.toDouble())
            if (k.opacity != 1f) o.put("opacity", k.opacity.toDouble())
            keysJson.put(o)
        }
        // The preset number is written only for 0..6, so a custom layout (-1) leaves it out and
        // parse reads it back as -1. Because "controls" and "keys" are always written, even when
        // empty, text from this method never takes the preset shortcut in parse.
        return JSONObject().put("version", FORMAT)
            .apply { if (preset in 0 until PRESETS) put("preset", preset) }
            .put("opacity", opacity.toDouble())
            .put("scheme", scheme).put("sensitivity", sensitivity.toDouble())
            .put("invertY", invertY).put("holdMs", holdMs).put("vibrate", vibrate)
            .put("sneakHold", sneakHold).put("leftHanded", leftHanded)
            .put("controls", controls)
            .put("keys", keysJson)
            .toString()
    }

    companion object {
        private const val TAG = "LauncherGame"

        /** Имя файла раскладки и версия его формата. */
        const val FILE = "launcher-touch.json"
        private const val FORMAT = 2

        /** Наибольшее число дополнительных клавиш и пределы размера. */
        const val MAX_KEYS = 12
        const val MIN_SIZE = 0.6f
        const val MAX_SIZE = 1.8f

        /** Пределы времени удержания и обычное время. */
        const val MIN_HOLD_MS = 150
        const val MAX_HOLD_MS = 600
        const val USUAL_HOLD_MS = 300
        const val MIN_OPACITY = 0.3f
        const val MIN_SENSITIVITY = 0.25f
        const val MAX_SENSITIVITY = 3f

        /** Названия схем движения. */
        const val PAD = "pad"
        const val JOYSTICK = "joystick"
        const val CROSSHAIR = "crosshair"

        /** Основные кнопки. */
        val IDS = setOf("pad", "jump", "sprint", "sneak", "attack", "use",
            "inventory", "chat", "view", "pause", "more")

        /** Дополнительные кнопки: в раскладку они попадают только с местом. */
        val EXTRAS = setOf("drop", "swap", "players", "pick", "screenshot", "hideHud", "gyro")

        /** Схемы движения. */
        val SCHEMES = listOf(PAD, JOYSTICK, CROSSHAIR)

        /** Дополнительные клавиши: код клавиши Android и подпись. */
        val KEYS = ('A'..'Z').map { it.code - 'A'.code + 29 to "$it" } +
            ('0'..'9').map { it.code - '0'.code + 7 to "$it" } +
            (1..12).map { 130 + it to "F$it" } +
            listOf(
                61 to "Tab", 59 to "Shift", 113 to "Ctrl", 57 to "Alt",
                68 to "`", 69 to "-", 70 to "=", 71 to "[", 72 to "]",
                74 to ";", 75 to "'", 55 to ",", 56 to ".", 76 to "/", 73 to "\\",
                19 to "↑", 20 to "↓", 21 to "←", 22 to "→",
            )
        /**
         * Lookup used by name() and by parse to accept only codes listed in KEYS; for example 'C'
         * maps to 2 + 29 = 31, '5' to 5 + 7 = 12 and F3 to 133.
         */
        private val NAMES = KEYS.toMap()
        /**
         * A code missing from KEYS is shown as "?".
         */
        fun name(code: Int) = NAMES[code] ?: "?"

        /** Число заготовок и их имена для [word]. */
        const val PRESETS = 7
        val PRESET_NAMES = listOf("usual", "bedrock", "fight", "build", "large", "minimal", "left")

        /** Собирает заготовку [index]; чувствительность, инверсию и отдачу берёт из [from]. */
        fun preset(index: Int, from: TouchLayout = TouchLayout()): TouchLayout = TouchLayout().also { l ->
            l.preset = index.coerceIn(0, PRESETS - 1)
            l.sensitivity = from.sensitivity
            l.invertY = from.invertY
            l.vibrate = from.vibrate
            when (index) {
                1 -> { hidden(l, "sprint"); sized(l, "jump", 1.2f) }

                2 -> { l.scheme = CROSSHAIR; sized(l, "attack", 1.25f); sized(l, "use", 1.1f) }

                3 -> {
                    l.holdMs = 450
                    // The two extra buttons get real coordinates, since parse drops extra buttons
                    // that have no place.
                    l.places["pick"] = Place(0.94f, 0.38f, 1f, false)
                    l.places["swap"] = Place(0.86f, 0.38f, 1f, false)
                }

                4 -> IDS.forEach { sized(l, it, 1.3f) }

                5 -> { listOf("chat", "view", "more", "sprint").forEach { hidden(l, it) }; l.opacity = 0.7f }

                6 -> l.leftHanded = true
            }
        }

        /**
         * NaN coordinates mark a place with no fixed position: json() leaves out x and y, and
         * parse keeps such a place only for ids in IDS.
         */
        private fun sized(l: TouchLayout, id: String, size: Float) { l.places[id] = Place(Float.NaN, Float.NaN, size, false) }
        private fun hidden(l: TouchLayout, id: String) { l.places[id] = Place(Float.NaN, Float.NaN, 1f, true) }

        /**
         * Берёт файл из [dir], а если его там нет — [fallback].
         * Нет файла, он больше [MAX_BYTES] или испорчен — обычная раскладка.
         */
        fun load(dir: File?, fallback: File? = null): TouchLayout {
            val own = dir?.let { File(it, FILE) }
            // The file in dir wins when it exists; otherwise fallback is tried, and with no
            // fallback the default layout is returned without touching disk.
            val file = if (own != null && own.exists()) own else fallback ?: return TouchLayout()
            return try {
                // A path that is a directory, or a file longer than MAX_BYTES, also gives the
                // default; read and parse failures are caught below.
                if (!file.isFile || file.length() > MAX_BYTES) TouchLayout() else parse(file.readText())
            } catch (e: Exception) {
                Log.w(TAG, "touch controls: the layout file is not right, the usual one is used")
                TouchLayout()
            }
        }

        /** Пишет раскладку в [file] через временный файл .part рядом с ним. */
        fun saveFallback(file: File, layout: TouchLayout) {
            // The full text goes into the .part sibling first, and the target is renamed over only
            // after that write returns; a failed rename removes the temporary file and throws
            // IllegalStateException.
            val tmp = File(file.parentFile, "${file.name}.part")
            tmp.writeText(layout.json())
            if (!tmp.renameTo(file)) { tmp.delete(); error("the layout was not written") }
        }

        fun parse(text: String): TouchLayout {
            val o = JSONObject(text)
            // whole() returns null for a missing or fractional version, which fails the range
            // check, so such text throws and load falls back to the default.
            val version = whole(o, "version")
            if (version !in 1..2) error("another layout format")
            // An out-of-range preset number is dropped here, and the layout is then read as
            // custom.
            val presetIndex = whole(o, "preset")?.takeIf { it in 0 until PRESETS }
            // Заготовка без своих кнопок и клавиш собирается заново.
            if (presetIndex != null && !o.has("controls") && !o.has("keys")) {
                // Text with a valid preset and neither "controls" nor "keys" is rebuilt from the
                // preset, keeping only sensitivity, invert and vibration from the text; opacity,
                // scheme, hold time and the rest come from the preset itself.
                return preset(presetIndex, TouchLayout().also { l ->
                    l.sensitivity = bounded(o.optDouble("sensitivity", 1.0), MIN_SENSITIVITY, MAX_SENSITIVITY)
                    l.invertY = o.optBoolean("invertY", false)
                    l.vibrate = o.optBoolean("vibrate", true)
                })
            }
            return TouchLayout().also { l ->
                l.preset = presetIndex ?: -1
                // bounded() turns NaN or infinity into 1 before clamping; for example, opacity 0.1
                // becomes 0.3 and sensitivity 10 becomes 3.
                l.opacity = bounded(o.optDouble("opacity", 1.0), MIN_OPACITY, 1f)
                val s = o.optString("scheme", JOYSTICK)
                // An unknown scheme name falls back to JOYSTICK instead of failing.
                l.scheme = if (s in SCHEMES) s else JOYSTICK
                l.sensitivity = bounded(o.optDouble("sensitivity", 1.0), MIN_SENSITIVITY, MAX_SENSITIVITY)
                l.invertY = o.optBoolean("invertY", false)
                // A hold of 1000 ms reads back as 600, and 50 as 150.
                l.holdMs = o.optInt("holdMs", USUAL_HOLD_MS).coerceIn(MIN_HOLD_MS, MAX_HOLD_MS)
                l.vibrate = o.optBoolean("vibrate", true)
                l.sneakHold = o.optBoolean("sneakHold", false)
                l.leftHanded = o.optBoolean("leftHanded", false)
                val controls = o.optJSONObject("controls") ?: JSONObject()
                // Only known ids are read, so unknown entries in "controls" are dropped silently.
                for (id in IDS + EXTRAS) {
                    val c = controls.optJSONObject(id) ?: continue
                    // share() clamps coordinates to 0..1, so x 1.4 becomes 1; a missing or
                    // non-finite value stays NaN.
                    val x = share(c.optDouble("x", Double.NaN))
                    val y = share(c.optDouble("y", Double.NaN))
                    // Дополнительную кнопку без места не берём.
                    if (id in EXTRAS && (x.isNaN() || y.isNaN())) continue
                    l.places[id] = Place(x, y, size(c), c.optBoolean("hidden", false), fade(c))
                }
                val keys = o.optJSONArray("keys") ?: JSONArray()
                // Only the first MAX_KEYS entries are looked at, and an entry skipped inside that
                // window does not let a later one in; an array of 15 with two bad entries among
                // the first 12 yields 10 keys.
                for (i in 0 until keys.length().coerceAtMost(MAX_KEYS)) {
                    val k = keys.optJSONObject(i) ?: continue
                    val code = k.optInt("key", -1)
                    // Codes not listed in KEYS are skipped, including the -1 used when "key" is
                    // missing.
                    if (code !in NAMES) continue
                    val x = share(k.optDouble("x", Double.NaN))
                    val y = share(k.optDouble("y", Double.NaN))
                    // Клавишу без места не берём.
                    if (x.isNaN() || y.isNaN()) continue
                    l.keys += Key(code, x, y, size(k), fade(k))
                }
            }
        }

        /** Пишет раскладку в [FILE] в [dir] через временный файл .part. */
        fun save(dir: File, layout: TouchLayout) {
            val file = File(dir, FILE)
            // Uses the same temporary-file-then-rename order as saveFallback, with the name fixed
            // to FILE inside dir.
            val tmp = File(dir, "$FILE.part")
            tmp.writeText(layout.json())
            if (!tmp.renameTo(file)) { tmp.delete(); error("the layout was not written") }
        }

        /** Короткий код раскладки: сжатый JSON в URL-безопасном Base64 с приставкой [CODE]. */
        fun code(layout: TouchLayout): String {
            // This Deflater uses the zlib wrapper, which the default Inflater in fromCode expects.
            val deflater = Deflater(Deflater.BEST_COMPRESSION)
            try {
                deflater.setInput(layout.json().toByteArray(Charsets.UTF_8))
                deflater.finish()
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(1024)
                // Each deflate() call fills at most 1024 bytes, so looping until finished()
                // collects the whole compressed stream.
                while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk))
                // Padding and line breaks are left out so the code stays one unbroken token that
                // fromCode can cut out of surrounding text.
                return CODE + Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            } finally { deflater.end() }
        }

        private fun size(o: JSONObject) = bounded(o.optDouble("size", 1.0), MIN_SIZE, MAX_SIZE)
        private fun fade(o: JSONObject) = bounded(o.optDouble("opacity", 1.0), MIN_OPACITY, 1f)

        /** Раскладка из кода; без кода или с испорченным кодом — null. */
        fun fromCode(text: String): TouchLayout? {
            // Берём первый встретившийся код.
            val at = CODES.map { text.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: return null
            // Both recognised prefixes are four characters long, so skipping CODE.length also fits
            // an "LT1." code; the JSON inside then decides through its own version.
            var body = text.substring(at + CODE.length)
            // Код кончается на первом знаке не из алфавита URL-безопасного Base64.
            body = body.takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
            // An empty body, or one longer than MAX_CODE, is rejected before decoding.
            // isLetterOrDigit also lets non-ASCII letters through; Base64.decode then throws, and
            // the catch returns null.
            if (body.isEmpty() || body.length > MAX_CODE) return null
            val inflater = Inflater()
            try {
                inflater.setInput(Base64.decode(body, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(1024)
                // Поток, которому не хватает данных, не распаковать до конца.
                while (!inflater.finished()) {
                    val n = inflater.inflate(chunk)
                    // Zero output while the inflater wants more input or a dictionary means a
                    // truncated or foreign stream, which would otherwise keep this loop running
                    // forever.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                    out.write(chunk, 0, n)
                    // Больше [MAX_BYTES] не распаковываем.
                    if (out.size() > MAX_BYTES) return null
                }
                if (!inflater.finished()) return null
                // The inflated text goes through the same parse as a file, so a code gets the same
                // version check and clamping.
                return parse(out.toString("UTF-8"))
            } catch (e: Exception) {
                // Не код раскладки.
                return null
            } finally { inflater.end() }
        }

        /** Доля экрана от 0 до 1; NaN и бесконечность дают NaN. */
        private fun share(v: Double) = if (v.isNaN() || v.isInfinite()) Float.NaN else v.toFloat().coerceIn(0f, 1f)

        /** Только целое число в пределах Int, иначе null. */
        private fun whole(o: JSONObject, key: String): Int? {
            val v = o.opt(key) as? Number ?: return null
            val d = v.toDouble()
            // Only whole numbers pass: 2 and 2.0 give 2, while 2.5 gives null, and so does the
            // string "2", because opt returns a String rather than a Number.
            return if (d % 1.0 == 0.0 && d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) d.toInt() else null
        }

        /**
         * Used for opacity, sensitivity and size; a non-finite input becomes 1 before clamping, so
         * NaN opacity reads as 1 and NaN sensitivity as 1.
         */
        private fun bounded(v: Double, min: Float, max: Float) =
            (if (v.isNaN() || v.isInfinite()) 1f else v.toFloat()).coerceIn(min, max)

        /** Приставки кода, которые узнаём. */
        private const val CODE = "LT2."
        private val CODES = listOf(CODE, "LT1.")

        /** Наибольшая длина кода и наибольший размер раскладки в байтах. */
        const val MAX_CODE = 4096
        /**
         * Caps both the file size load will read and the inflated size fromCode will accept.
         */
        private const val MAX_BYTES = 16384L
    }
}
