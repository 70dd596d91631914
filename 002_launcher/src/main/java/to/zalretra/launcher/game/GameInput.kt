/*
 * The game screen's input, all sent to GameHost. The layer holds the touch controls of the game
 * folder's TouchLayout over a free area: a touch on a control sends its key, and the free area
 * turns the view while the game holds the pointer, or else moves a touch cursor that PointerArt
 * draws. A real mouse goes through MouseCapture, the gyroscope through GyroTurn, and a gamepad's
 * buttons and sticks through GamepadSettings. A frame callback follows the pointer grab and takes
 * the gyro's turn; the gyro lab's fake mode feeds known rates so the aim can be tried without a
 * sensor.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class GameInput(private val activity: Activity, private val dir: File, private val run: File, private val settings: (String) -> Unit) : GyroLabControl, SensorEventListener {
    private val dp = activity.resources.displayMetrics.density
    private var layout = TouchLayout.load(dir, File(activity.filesDir, TouchLayout.FILE))
    private val pointer = PointerSettings.from(activity.getSharedPreferences(PointerSettings.PREFS, Context.MODE_PRIVATE).all)
    private val gamepad = GamepadSettings.load(dir) ?: GamepadSettings()
    private val gyroPrefs = activity.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
    private var gyro = GyroSettings()
    private var lab = GyroLabControl.OFF
    private val turn = GyroTurn()
    private val latest = FloatArray(3)
    private val sensors = activity.getSystemService(SensorManager::class.java)
    private var grabbed = false
    private var cursorX = 0f
    private var cursorY = 0f
    private var lookX = 0f
    private var lookY = 0f
    private var downAt = 0L
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastAt = 0L
    private var holding = false
    private var touching = false
    private var aiming = false
    private var sneaking = false
    private var moving = 0
    private var buttons = 0
    private val axes = FloatArray(AXES.size)

    /** The free area: the view's or the cursor's touches, a real mouse, and the cursor drawn. */
    private val area = object : View(activity) {
        override fun onDraw(canvas: Canvas) {
            if (!grabbed) PointerArt.draw(canvas, if (pointer.arrow) PointerArt.ARROW else GameHost.cursorShape(), cursorX, cursorY, pointer.size, dp)
        }
        override fun onTouchEvent(event: MotionEvent) = free(event)
        override fun onGenericMotionEvent(event: MotionEvent) = mouse(event)
    }

    /** Each control's centre: shares of the layer and a step from there in px. */
    private val spots = HashMap<View, FloatArray>()

    /** The free area under the controls; the controls are placed again whenever its size changes. */
    val layer: FrameLayout = object : FrameLayout(activity) {
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            cursorX = w / 2f
            cursorY = h / 2f
            place()
        }
    }.apply { addView(area) }

    private val capture = MouseCapture(area, MOUSE_BUTTON)

    /** Holding still on the free area: a held left button on the view, a right click on the cursor. */
    private val hold = Runnable {
        holding = if (grabbed) hypot(lastX - startX, lastY - startY) <= PointerMath.TAP_SLOP
        else PointerMath.hold(SystemClock.uptimeMillis() - downAt, lastX - startX, lastY - startY)
        if (holding && grabbed) button(0, true) else if (holding) { button(1, true); button(1, false) }
    }

    /** Each frame: the grab, the mouse capture that follows it, and the gyro's turn as view motion. */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val now = GameHost.grabbed()
            if (now != grabbed) { grabbed = now; area.invalidate() }
            capture.follow(grabbed)
            if (gyro.on) {
                if (lab == GyroLabControl.FAKE) { FAKE.copyInto(latest); turn.add(FAKE[0], FAKE[1], FAKE[2], frameTimeNanos) }
                val d = turn.take(GyroMath.degreesPerPixel(MOUSE))
                val on = when (gyro.mode) { GyroSettings.TOUCHING -> touching; GyroSettings.AIMING -> aiming; else -> true }
                if (on && (d[0] != 0f || d[1] != 0f)) look(d[0], d[1])
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    init {
        area.isFocusableInTouchMode = true
        area.requestFocus()
        build()
    }

    /** Reads the gyro settings and starts the sensor, or the fake, and the frames. */
    fun start() {
        gyro = GyroSettings.from(gyroPrefs.all)
        lab = gyroPrefs.getString(LAB, GyroLabControl.OFF) ?: GyroLabControl.OFF
        turn.settings = gyro
        @Suppress("DEPRECATION")
        turn.rotation = activity.windowManager.defaultDisplay.rotation
        turn.reset()
        if (gyro.on && lab != GyroLabControl.FAKE) sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            ?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        Choreographer.getInstance().postFrameCallback(frame)
    }

    fun stop() {
        sensors?.unregisterListener(this)
        Choreographer.getInstance().removeFrameCallback(frame)
    }

    override fun word() = lab
    override fun rates() = latest.copyOf()
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent) {
        event.values.copyInto(latest, 0, 0, 3)
        turn.add(event.values[0], event.values[1], event.values[2], event.timestamp)
    }

    /** A layout's share code on the clipboard becomes the game folder's layout; false without one. */
    fun paste(): Boolean {
        val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return false
        if (clip.itemCount == 0) return false
        layout = TouchLayout.fromCode(clip.getItemAt(0).coerceToText(activity).toString()) ?: return false
        TouchLayout.save(dir, layout)
        build()
        return true
    }

    /** A gamepad's button goes to the game as its bit in the mask; false for other keys. */
    fun key(event: KeyEvent): Boolean {
        val bit = BUTTONS[event.keyCode]
        if (bit == null || !event.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false
        buttons = if (event.action == KeyEvent.ACTION_DOWN) buttons or (1 shl bit) else buttons and (1 shl bit).inv()
        GameHost.gamepad(true, gamepad.logical(buttons), axes)
        return true
    }

    /** A gamepad's sticks and triggers, inside the dead zone as 0; false for other motion. */
    fun motion(event: MotionEvent): Boolean {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.actionMasked != MotionEvent.ACTION_MOVE) return false
        AXES.forEachIndexed { i, axis -> axes[i] = event.getAxisValue(axis).let { if (abs(it) < gamepad.dead) 0f else it } }
        GameHost.gamepad(true, gamepad.logical(buttons), axes)
        return true
    }

    /** Places the layout's shown controls and extra keys, mirrored for the left hand. */
    private fun build() {
        layer.removeViews(1, layer.childCount - 1)
        spots.clear()
        for (id in TouchLayout.IDS + TouchLayout.EXTRAS) {
            val p = layout.places[id] ?: PLACES[id] ?: continue
            // Attack and use are controls of the crosshair scheme; the others aim with the free area.
            if (p.hidden || id in AIMS && layout.scheme != TouchLayout.CROSSHAIR) continue
            val x = at(if (p.x.isNaN()) PLACES.getValue(id).x else p.x)
            val y = if (p.y.isNaN()) PLACES.getValue(id).y else p.y
            val alpha = layout.opacity * p.opacity
            if (id == "pad") move(x, y, PAD * p.size, alpha)
            else put(KeyFace(activity, if (id == "hideHud") "hide-hud" else id, SIZE * p.size), id, x, y, 0f, 0f, SIZE * p.size, alpha, send(id))
        }
        for (k in layout.keys) {
            put(GameButton(activity, TouchLayout.name(k.code), null), TouchLayout.name(k.code), at(k.x), k.y, 0f, 0f,
                SIZE * k.size, layout.opacity * k.opacity) { key(k.code, it) }
        }
        place()
    }

    /** Moves each control to its centre in the layer's size. */
    private fun place() = spots.forEach { (view, at) ->
        view.translationX = at[0] * layer.width + at[2] - view.layoutParams.width / 2f
        view.translationY = at[1] * layer.height + at[3] - view.layoutParams.height / 2f
    }

    /** The movement: four keys for the pad, else one stick whose mark turns to the finger. */
    private fun move(x: Float, y: Float, size: Float, alpha: Float) {
        if (layout.scheme == TouchLayout.PAD) {
            val third = size / 3 * dp
            listOf("up", "down", "left", "right").forEachIndexed { i, to ->
                put(KeyFace(activity, "dpad-$to", size / 3), "pad-$to", x, y, third * STEPS[2 * i], third * STEPS[2 * i + 1],
                    size / 3, alpha) { key(MOVES[i], it) }
            }
            return
        }
        val stick = KeyFace(activity, "dpad-up", size)
        put(stick, "pad", x, y, 0f, 0f, size, alpha) {}
        stick.setOnTouchListener { _, e ->
            val dx = e.x - stick.width / 2f
            val dy = e.y - stick.height / 2f
            val t = stick.width / 6f
            val want = if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) 0
            else (if (dy < -t) 1 else 0) or (if (dy > t) 2 else 0) or (if (dx < -t) 4 else 0) or (if (dx > t) 8 else 0)
            for (i in MOVES.indices) if ((want xor moving) shr i and 1 == 1) key(MOVES[i], want shr i and 1 == 1)
            moving = want
            stick.turn = Math.toDegrees(atan2(dx, -dy).toDouble()).toFloat()
            stick.invalidate()
            true
        }
    }

    /**
     * Adds [view] centred on [x], [y] as shares of the layer and [dx], [dy] px from there, [size] dp
     * square; a touch on it goes to [send].
     */
    private fun put(view: View, id: String, x: Float, y: Float, dx: Float, dy: Float, size: Float, alpha: Float, send: (Boolean) -> Unit) {
        val side = GameUi.px(activity, size)
        view.contentDescription = id
        view.alpha = alpha
        view.layoutParams = FrameLayout.LayoutParams(side, side)
        spots[view] = floatArrayOf(x, y, dx, dy)
        view.setOnTouchListener { v, e ->
            val down = e.actionMasked == MotionEvent.ACTION_DOWN
            if (down && layout.vibrate) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (down || e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) { v.isPressed = down; send(down) }
            true
        }
        layer.addView(view)
    }

    /** What a control sends: its key, its mouse button, sneak latched by a tap with sneakHold, and a tap on more or gyro to [settings]. */
    private fun send(id: String): (Boolean) -> Unit = { down ->
        val code = KEYS[id]
        when {
            id == "sneak" && layout.sneakHold -> if (down) { sneaking = !sneaking; key(KeyEvent.KEYCODE_SHIFT_LEFT, sneaking) }
            code != null -> key(code, down)
            id in MICE -> button(MICE.getValue(id), down)
            id == "more" || id == "gyro" -> if (down) settings(id)
        }
    }

    private fun at(x: Float) = if (layout.leftHanded) 1f - x else x

    private fun key(code: Int, down: Boolean) = GameHost.key(code, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, 0)

    /** A mouse button at the view while grabbed, else at the cursor; the right one held is aiming. */
    private fun button(button: Int, down: Boolean) {
        if (button == 1) aiming = down
        GameHost.pointer(if (down) 0 else 1, TOUCH, button, if (grabbed) lookX else cursorX, if (grabbed) lookY else cursorY)
    }

    private fun look(dx: Float, dy: Float) {
        lookX += dx
        lookY += dy
        GameHost.pointer(2, TOUCH, 0, lookX, lookY)
    }

    /**
     * One finger on the free area: while grabbed a drag turns the view, a tap uses and a hold of
     * holdMs attacks; else a drag moves the cursor by PointerMath's gain, snapped to the game's
     * slots when it ends, a tap clicks at it and a hold right-clicks.
     */
    private fun free(e: MotionEvent): Boolean {
        if (e.isFromSource(InputDevice.SOURCE_MOUSE)) return mouse(e)
        val dx = e.x - lastX
        val dy = e.y - lastY
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downAt = e.eventTime
                startX = e.x
                startY = e.y
                holding = false
                touching = true
                area.postDelayed(hold, if (grabbed) layout.holdMs.toLong() else PointerMath.HOLD_MS)
            }
            MotionEvent.ACTION_MOVE -> if (grabbed) look(dx * layout.sensitivity, dy * layout.sensitivity * if (layout.invertY) -1f else 1f)
            else {
                val gain = PointerMath.gain(dx, dy, e.eventTime - lastAt, pointer.speed)
                PointerMath.moved(cursorX, cursorY, dx, dy, gain, area.width.toFloat(), area.height.toFloat()).let { (x, y) -> cursor(x, y) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                area.removeCallbacks(hold)
                touching = false
                if (holding && grabbed) button(0, false)
                else if (!holding && e.actionMasked == MotionEvent.ACTION_UP && PointerMath.tap(e.eventTime - downAt, e.x - startX, e.y - startY)) {
                    button(if (grabbed) 1 else 0, true)
                    button(if (grabbed) 1 else 0, false)
                } else if (!grabbed && pointer.snap) {
                    val slots = File(run, SLOTS).takeIf { it.isFile }?.let { GameSlots.from(it.readText()) }
                    PointerSnap.snapped(slots, cursorX, cursorY, area.width.toFloat(), area.height.toFloat())?.let { (x, y) -> cursor(x, y) }
                }
            }
        }
        lastX = e.x
        lastY = e.y
        lastAt = e.eventTime
        return true
    }

    private fun cursor(x: Float, y: Float) {
        cursorX = x
        cursorY = y
        GameHost.pointer(2, TOUCH, 0, x, y)
        area.invalidate()
    }

    /** A real mouse outside capture: where it is, its buttons and its wheel. */
    private fun mouse(e: MotionEvent): Boolean {
        if (!e.isFromSource(InputDevice.SOURCE_MOUSE)) return false
        val action = when (e.actionMasked) {
            MotionEvent.ACTION_BUTTON_PRESS -> 0
            MotionEvent.ACTION_BUTTON_RELEASE -> 1
            MotionEvent.ACTION_SCROLL -> return true.also { GameHost.scroll(e.getAxisValue(MotionEvent.AXIS_HSCROLL), e.getAxisValue(MotionEvent.AXIS_VSCROLL)) }
            else -> 2
        }
        capture.at(e.x, e.y)
        GameHost.pointer(action, MOUSE_SOURCE, if (action == 2) 0 else MOUSE_BUTTON(e.actionButton), e.x, e.y)
        return true
    }

    companion object {
        /** The gyro lab's mode under the gyro preferences: [GyroLabControl.OFF], FAKE or REAL. */
        const val LAB = "gyroLab"

        /** The fake gyro's rates, rad/s about the phone's axes. */
        val FAKE = floatArrayOf(0.2f, 0.5f, 0.1f)

        /** The game's usual mouse sensitivity, which the gyro's degrees per pixel follow. */
        const val MOUSE = 0.5f

        /** The game's slots, one line for GameSlots, in the run folder. */
        const val SLOTS = "slots"

        /** The pointer's sources: a finger, a mouse. */
        private const val TOUCH = 0
        private const val MOUSE_SOURCE = 1

        /** A control's side and the movement's, in dp at size 1. */
        private const val SIZE = 56f
        private const val PAD = 150f

        /** Forward, back, left, right, and the pad's steps from its centre in thirds. */
        private val MOVES = listOf(KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D)
        private val STEPS = intArrayOf(0, -1, 0, 1, -1, 0, 1, 0)

        private val KEYS = mapOf(
            "jump" to KeyEvent.KEYCODE_SPACE, "sprint" to KeyEvent.KEYCODE_CTRL_LEFT, "sneak" to KeyEvent.KEYCODE_SHIFT_LEFT,
            "inventory" to KeyEvent.KEYCODE_E, "chat" to KeyEvent.KEYCODE_T, "view" to KeyEvent.KEYCODE_F5,
            "pause" to KeyEvent.KEYCODE_ESCAPE, "drop" to KeyEvent.KEYCODE_Q, "swap" to KeyEvent.KEYCODE_F,
            "players" to KeyEvent.KEYCODE_TAB, "screenshot" to KeyEvent.KEYCODE_F2, "hideHud" to KeyEvent.KEYCODE_F1,
        )
        private val MICE = mapOf("attack" to 0, "use" to 1, "pick" to 2)
        private val AIMS = setOf("attack", "use")

        /** Where the main controls stand when the layout gives no place, as shares of the screen. */
        private val PLACES = mapOf(
            "pad" to spot(0.16f, 0.72f), "jump" to spot(0.88f, 0.72f), "sneak" to spot(0.34f, 0.88f),
            "sprint" to spot(0.34f, 0.62f), "attack" to spot(0.76f, 0.52f), "use" to spot(0.9f, 0.46f),
            "inventory" to spot(0.66f, 0.9f), "chat" to spot(0.38f, 0.07f), "view" to spot(0.48f, 0.07f),
            "pause" to spot(0.58f, 0.07f), "more" to spot(0.68f, 0.07f),
        )
        private fun spot(x: Float, y: Float) = TouchLayout.Place(x, y, 1f, false)

        /** A mouse's buttons as the game numbers them: left, right, middle. */
        private val MOUSE_BUTTON = { button: Int -> when (button) { MotionEvent.BUTTON_SECONDARY -> 1; MotionEvent.BUTTON_TERTIARY -> 2; else -> 0 } }

        /** Android's gamepad keys as GamepadSettings' button numbers. */
        private val BUTTONS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to GamepadSettings.A, KeyEvent.KEYCODE_BUTTON_B to GamepadSettings.B,
            KeyEvent.KEYCODE_BUTTON_X to GamepadSettings.X, KeyEvent.KEYCODE_BUTTON_Y to GamepadSettings.Y,
            KeyEvent.KEYCODE_BUTTON_L1 to GamepadSettings.LEFT_BUMPER, KeyEvent.KEYCODE_BUTTON_R1 to GamepadSettings.RIGHT_BUMPER,
            KeyEvent.KEYCODE_BUTTON_SELECT to GamepadSettings.BACK, KeyEvent.KEYCODE_BUTTON_START to GamepadSettings.START,
            KeyEvent.KEYCODE_BUTTON_MODE to GamepadSettings.GUIDE, KeyEvent.KEYCODE_BUTTON_THUMBL to GamepadSettings.LEFT_THUMB,
            KeyEvent.KEYCODE_BUTTON_THUMBR to GamepadSettings.RIGHT_THUMB, KeyEvent.KEYCODE_DPAD_UP to GamepadSettings.UP,
            KeyEvent.KEYCODE_DPAD_RIGHT to GamepadSettings.RIGHT, KeyEvent.KEYCODE_DPAD_DOWN to GamepadSettings.DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to GamepadSettings.LEFT,
        )

        /** The sticks' x and y, left then right, then the left and right triggers. */
        private val AXES = intArrayOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER)
    }
}
