/*
 * The game screen's settings windows, opened from the menu window that Back brings up: the screen
 * (frame size, screen rate, frame meter), the touch controls, the pointer, the gyro with its
 * calibration, and the gamepad. Every change is saved at once where its class keeps it: the
 * screen's preferences, the TouchLayout and GamepadSettings files in the game folder, and the
 * pointer's and the gyro's preferences; each window reads them back when it opens.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.io.File
import kotlin.math.roundToInt

internal class GameSettings(
    private val activity: Activity,
    /** The game folder, which keeps the touch and gamepad files. */
    private val dir: File,
    private val words: TouchWords,
    private val pace: GamePace,
    /** Told when the frame size, the frame meter or the gyro settings changed. */
    private val changed: () -> Unit,
) {
    private val clipboard = activity.getSystemService(ClipboardManager::class.java)

    /** The menu listing the five windows; each replaces it. */
    fun menu() {
        val window = GameWindow(activity, words.settings)
        window.narrow = true
        val windows = listOf(words.screen to ::screen, words.touch to ::touch, words.pointer to ::pointer,
            words.gyro to ::gyro, words.gamepad to ::gamepad)
        for ((word, open) in windows) {
            val button = GameButton(activity, word, null)
            button.setOnClickListener { window.dismiss(); open() }
            window.body.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        window.show()
    }

    fun screen() {
        val window = GameWindow(activity, words.screen)
        val game = activity.getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE)
        window.segmentsRow(words.frame, GameFrame.LEAST, GameFrame.WHOLE, GameFrame.STEP,
            GameFrame.percent(game.all[GameActivity.FRAME])) { "$it%" }
            .onChange = { game.edit().putInt(GameActivity.FRAME, it).apply(); changed() }
        // The rate is a choice only where the screen offers more than sixty.
        if (pace.offersMore()) {
            window.body.addView(window.caption(words.screenRate))
            choices(window.body, PaceRules.CHOICES.zip(listOf(words.rateAuto, words.rateSixty, words.rateMost)), pace.choice) {
                pace.choice = it
                activity.getSharedPreferences(GamePace.PREFS, Context.MODE_PRIVATE).edit().putString(GamePace.CHOICE, it).apply()
            }
        }
        window.switchRow(words.overlay, game.getBoolean(GameActivity.OVERLAY, true))
            .onChange = { game.edit().putBoolean(GameActivity.OVERLAY, it).apply(); changed() }
        window.show()
    }

    fun touch() {
        val layout = TouchLayout.load(dir)
        fun save() = TouchLayout.save(dir, layout)
        val window = GameWindow(activity, words.touch)
        val schemes = TouchLayout.SCHEMES.zip(listOf(words.schemePad, words.schemeJoystick, words.schemeCrosshair))
        choices(window.body, schemes, layout.scheme, { GamePreview(activity, sketch(it), 120f) }) { layout.scheme = it; save() }
        window.body.addView(window.caption(words.presets))
        val presets = listOf(words.presetUsual, words.presetBedrock, words.presetFight, words.presetBuild,
            words.presetLarge, words.presetMinimal, words.presetLeft)
        // A preset changes most values, so the window opens anew on it.
        for (part in presets.indices.chunked(4)) choices(window.body, part.map { it to presets[it] }, layout.preset) {
            TouchLayout.save(dir, TouchLayout.preset(it, layout)); window.dismiss(); touch()
        }
        window.segmentsRow(words.opacity, (TouchLayout.MIN_OPACITY * 100).roundToInt(), 100, 10,
            (layout.opacity * 100).roundToInt()) { "$it%" }.onChange = { layout.opacity = it / 100f; save() }
        window.segmentsRow(words.sensitivity, (TouchLayout.MIN_SENSITIVITY * 100).roundToInt(),
            (TouchLayout.MAX_SENSITIVITY * 100).roundToInt(), 25, (layout.sensitivity * 100).roundToInt()) { "$it%" }
            .onChange = { layout.sensitivity = it / 100f; save() }
        window.segmentsRow(words.holdTime, TouchLayout.MIN_HOLD_MS, TouchLayout.MAX_HOLD_MS, 50, layout.holdMs) { "$it ms" }
            .onChange = { layout.holdMs = it; save() }
        window.switchRow(words.vibration, layout.vibrate).onChange = { layout.vibrate = it; save() }
        window.switchRow(words.sneakHold, layout.sneakHold).onChange = { layout.sneakHold = it; save() }
        window.switchRow(words.leftHand, layout.leftHanded).onChange = { layout.leftHanded = it; save() }
        share(window, { TouchLayout.code(layout) }, { text -> TouchLayout.fromCode(text)?.also { TouchLayout.save(dir, it) } != null }, ::touch)
        window.show()
    }

    /** The scheme's movement control over a jump key, in shares of the screen. */
    private fun sketch(scheme: String): List<GamePreview.Item> = listOf(
        when (scheme) {
            TouchLayout.PAD -> GamePreview.Item(RectF(0.06f, 0.5f, 0.26f, 0.9f), GamePreview.KEY)
            TouchLayout.JOYSTICK -> GamePreview.Item(RectF(0.06f, 0.45f, 0.3f, 0.9f), GamePreview.BASE)
            else -> GamePreview.Item(RectF(0.4f, 0.3f, 0.6f, 0.7f), GamePreview.CROSS)
        },
        GamePreview.Item(RectF(0.8f, 0.6f, 0.94f, 0.9f), GamePreview.KEY),
    )

    fun pointer() {
        val prefs = activity.getSharedPreferences(PointerSettings.PREFS, Context.MODE_PRIVATE)
        var settings = PointerSettings.from(prefs.all)
        fun save(next: PointerSettings) { settings = next; store(prefs, next.values()) }
        val window = GameWindow(activity, words.pointer)
        window.switchRow(words.pointerArrow, settings.arrow).onChange = { save(settings.with(arrow = it)) }
        window.body.addView(window.caption(words.pointerSize))
        choices(window.body, PointerSettings.SIZES.zip(listOf(words.sizeSmall, words.sizeUsual, words.sizeLarge)), settings.size,
            { ArrowPicture(activity, it) }) { save(settings.with(size = it)) }
        window.segmentsRow(words.pointerSpeed, PointerSettings.MIN_SPEED, PointerSettings.MAX_SPEED, PointerSettings.SPEED_STEP,
            settings.speed) { "$it%" }.onChange = { save(settings.with(speed = it)) }
        window.switchRow(words.pointerSnap, settings.snap).onChange = { save(settings.with(snap = it)) }
        window.show()
    }

    fun gyro() {
        val prefs = activity.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        var settings = GyroSettings.from(prefs.all)
        fun save(next: GyroSettings) { settings = next; store(prefs, next.values()); changed() }
        val window = GameWindow(activity, words.gyro)
        window.switchRow(words.gyroOn, settings.on).onChange = { save(settings.with(on = it)) }
        window.body.addView(window.caption(words.gyroMode))
        choices(window.body, GyroSettings.MODES.zip(listOf(words.modeAlways, words.modeTouching, words.modeAiming)), settings.mode) {
            save(settings.with(mode = it))
        }
        window.segmentsRow(words.sensitivity, (GyroSettings.MIN_SENSITIVITY * 10).roundToInt(), (GyroSettings.MAX_SENSITIVITY * 10).roundToInt(),
            5, (settings.sensitivity * 10).roundToInt(), show = ::tenths).onChange = { save(settings.with(sensitivity = it / 10f)) }
        window.body.addView(window.caption(words.steer))
        choices(window.body, GyroSettings.STEERS.zip(listOf(words.steerTurn, words.steerTilt)), settings.steer) { save(settings.with(steer = it)) }
        window.switchRow(words.invertY, settings.invertY).onChange = { save(settings.with(invertY = it)) }
        window.switchRow(words.steady, settings.steady).onChange = { save(settings.with(steady = it)) }
        val calibrate = GameButton(activity, words.calibrate, "gyro")
        calibrate.setOnClickListener { window.dismiss(); calibrate() }
        window.footEnd.addView(calibrate)
        window.show()
    }

    /** The gyro control's tap: the window's switch turned over, saved as the window saves it. */
    fun switchGyro() {
        val prefs = activity.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        val settings = GyroSettings.from(prefs.all)
        store(prefs, settings.with(on = !settings.on).values()); changed()
    }

    /** Samples the gyroscope for [GyroCalibration.MILLIS] while the phone lies still; a fair drift becomes the bias. */
    fun calibrate() {
        val prefs = activity.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        val window = GameWindow(activity, words.calibrate)
        window.narrow = true
        val phone = PhoneOnTable(activity)
        val pips = GamePips(activity, STEPS)
        val say = window.caption(words.calibrateStill)
        window.body.addView(phone)
        window.body.addView(pips)
        window.body.addView(say)
        val calibration = GyroCalibration()
        val sensors = activity.getSystemService(SensorManager::class.java)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) = calibration.add(event.values[0], event.values[1], event.values[2])
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sensors.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        val main = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                pips.at++
                if (pips.at < STEPS) { main.postDelayed(this, GyroCalibration.MILLIS / STEPS); return }
                sensors?.unregisterListener(listener)
                val (bias, word) = calibration.result()
                if (bias != null) store(prefs, GyroSettings.from(prefs.all).with(bias = bias).values())
                phone.moved = word == GyroCalibration.MOVED
                say.text = when (word) {
                    GyroCalibration.DONE -> words.calibrateDone
                    GyroCalibration.MOVED -> words.calibrateMoved
                    else -> words.calibrateFew
                }
                if (bias == null) say.setTextColor(GameUi.DANGER)
            }
        }
        main.postDelayed(tick, GyroCalibration.MILLIS / STEPS)
        window.dialog.setOnCancelListener { main.removeCallbacks(tick); sensors?.unregisterListener(listener) }
        window.show()
    }

    fun gamepad() {
        var settings = GamepadSettings.load(dir) ?: GamepadSettings()
        fun save(next: GamepadSettings) { settings = next; GamepadSettings.save(dir, next) }
        val window = GameWindow(activity, words.gamepad)
        window.segmentsRow(words.look, (GamepadSettings.MIN_LOOK * 10).roundToInt(), (GamepadSettings.MAX_LOOK * 10).roundToInt(), 1,
            (settings.look * 10).roundToInt(), show = ::tenths).onChange = { save(settings.with(look = it / 10f)) }
        window.segmentsRow(words.gamepadPointer, (GamepadSettings.MIN_POINTER * 10).roundToInt(), (GamepadSettings.MAX_POINTER * 10).roundToInt(), 1,
            (settings.pointer * 10).roundToInt(), show = ::tenths).onChange = { save(settings.with(pointer = it / 10f)) }
        window.segmentsRow(words.deadZone, (GamepadSettings.MIN_DEAD * 100).roundToInt(), (GamepadSettings.MAX_DEAD * 100).roundToInt(), 5,
            (settings.dead * 100).roundToInt()) { "$it%" }.onChange = { save(settings.with(dead = it / 100f)) }
        window.switchRow(words.invertY, settings.invertY).onChange = { save(settings.with(invertY = it)) }
        window.switchRow(words.leftHand, settings.leftHanded).onChange = { save(settings.with(leftHanded = it)) }
        window.switchRow(words.nintendo, settings.nintendo).onChange = { save(settings.with(nintendo = it)) }
        val names = GamepadSettings.ACTIONS.zip(listOf(words.jump, words.sneak, words.drop, words.inventory, words.sprint,
            words.perspective, words.players, words.pause, words.hotbarLeft, words.hotbarRight)).toMap()
        val buttons = GamepadSettings.BINDABLE.toList()
        val keys = HashMap<String, GameButton>()
        // A tap moves the action on to the next button; an action already there takes the old one.
        for (action in GamepadSettings.ACTIONS) {
            val row = GameUi.row(activity)
            row.addView(GameUi.text(activity, names.getValue(action), 13f), GameUi.weighted())
            val key = GameButton(activity, GamepadSettings.buttonName(settings.buttons.getValue(action)), null)
            key.contentDescription = names.getValue(action)
            key.setOnClickListener {
                save(settings.bind(action, buttons[(buttons.indexOf(settings.buttons.getValue(action)) + 1) % buttons.size]))
                for ((bound, shown) in keys) shown.text = GamepadSettings.buttonName(settings.buttons.getValue(bound))
            }
            keys[action] = key
            row.addView(key)
            window.body.addView(row)
        }
        share(window, { settings.code() }, { text -> GamepadSettings.fromCode(text)?.also { save(it) } != null }, ::gamepad)
        window.show()
    }

    /** A row of choices, the one for [now] chosen; a tap chooses one and hands its key to [pick]. */
    private fun <T> choices(into: LinearLayout, options: List<Pair<T, CharSequence>>, now: T, picture: (T) -> View? = { null }, pick: (T) -> Unit) {
        val row = GameUi.row(activity, 8f)
        val all = options.map { (key, word) -> GameChoice(activity, picture(key), word).also { it.chosen = key == now } to key }
        for ((choice, key) in all) {
            choice.setOnClickListener { for ((other, _) in all) other.chosen = other == choice; pick(key) }
            row.addView(choice, GameUi.weighted())
        }
        into.addView(row)
    }

    /** The footer's keys: the code copied out, and a code read in from the clipboard, after which the window opens anew. */
    private fun share(window: GameWindow, code: () -> String, read: (String) -> Boolean, again: () -> Unit) {
        val copy = GameButton(activity, words.copyCode, null)
        copy.setOnClickListener { clipboard?.setPrimaryClip(ClipData.newPlainText("", code())) }
        val paste = GameButton(activity, words.readCode, null)
        paste.setOnClickListener {
            val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString()
            if (text != null && read(text)) { window.dismiss(); again() }
        }
        window.footStart.addView(copy)
        window.footStart.addView(paste)
    }

    private fun tenths(value: Int) = "${value / 10}${words.decimal}${value % 10}"

    /** [values] into [prefs], each by its type. */
    private fun store(prefs: SharedPreferences, values: Map<String, Any>) = prefs.edit().apply {
        for ((key, value) in values) when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Float -> putFloat(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    private companion object {
        /** The calibration's pips, one a quarter of its time. */
        const val STEPS = 4
    }
}
