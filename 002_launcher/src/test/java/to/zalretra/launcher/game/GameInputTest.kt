/*
 * The game screen's input, as a player meets it: the screen is opened from the launcher's start as
 * in GameActivityTest, touched, pasted into and given a gamepad's keys; what reached the host
 * stand-in is read back through GameHost.swaps.
 */
package to.zalretra.launcher.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// The same sandbox as GameActivityTest's, since the host library loads in one class loader only.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GameActivityTest.SizedSurfaceView::class, GameActivityTest.ThermalPower::class])
class GameInputTest {
    /**
     * The same start as in GameActivityTest: a fresh main activity and working dir per test, ended
     * in stop().
     */
    private val start = GameScreenStart()
    private val main = start.main
    private val dir = start.dir

    @After
    fun stop() = start.end()

    /** Runs the game command and opens the screen it starts. */
    private fun open() = start.open().also { idle() }

    /**
     * Moves the main looper ahead, by 300 ms unless told otherwise.
     */
    private fun idle(time: Duration = Duration.ofMillis(300)) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** What last reached the host: frames, key, gamepad buttons, pointer action, pointer x and y. */
    private fun host() = IntArray(6).also { GameHost.swaps(it) }
    /**
     * Slots 4 and 5 carry the pointer floats as raw bits, turned back into x and y here.
     */
    private fun pointerAt(host: IntArray) = listOf(Float.fromBits(host[4]), Float.fromBits(host[5]))

    /**
     * Controls are found by a content description equal to their id. single() fails if none or
     * several match.
     */
    private fun control(screen: GameActivity, id: String) =
        ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, id, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    /**
     * Every event shares down time 0, and its event time is [at] in milliseconds.
     */
    private fun touch(screen: GameActivity, action: Int, x: Float, y: Float, at: Long) =
        screen.dispatchTouchEvent(MotionEvent.obtain(0, at, action, x, y, 0))

    @Test
    fun tapOnJumpSendsItsKey() {
        val screen = open().get()
        val jump = control(screen, "jump")
        val at = IntArray(2).also { jump.getLocationInWindow(it) }
        // Press and release at the control's centre in window coordinates, 50 ms apart; the host's
        // key slot then holds KEYCODE_SPACE.
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + jump.width / 2f, at[1] + jump.height / 2f, 0)
        touch(screen, MotionEvent.ACTION_UP, at[0] + jump.width / 2f, at[1] + jump.height / 2f, 50)
        assertEquals(KeyEvent.KEYCODE_SPACE, host()[1])
    }

    @Test
    fun pastedShareCodePlacesTheControls() {
        val screen = open().get()
        // The place holds the x and y fractions of the layer, a scale, and a hidden flag.
        val code = TouchLayout.code(TouchLayout().apply { places["jump"] = TouchLayout.Place(0.25f, 0.5f, 1.5f, false) })
        main.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "my layout: $code"))
        // Ctrl+V pastes text where the code follows "my layout: ", so the code is picked out of
        // surrounding text.
        screen.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON))
        idle()
        val jump = control(screen, "jump")
        val layer = jump.parent as View
        // The control's centre sits at 25 % of the layer width and 50 % of its height, within 1
        // px.
        assertEquals(layer.width * 0.25f, jump.x + jump.width / 2f, 1f)
        assertEquals(layer.height * 0.5f, jump.y + jump.height / 2f, 1f)
        // The control's width is its 56 dp base size times the scale of 1.5.
        assertEquals(GameUi.px(screen, 56f * 1.5f), jump.width)
        // The pasted layout is saved to the working dir, and its code round-trips unchanged.
        assertEquals(code, TouchLayout.code(TouchLayout.load(dir)))
        // A left-handed layout mirrors the places; a hidden control is left out.
        val left = TouchLayout.code(TouchLayout().apply {
            leftHanded = true
            places["jump"] = TouchLayout.Place(0.25f, 0.5f, 1f, false)
            places["chat"] = TouchLayout.Place(0.5f, 0.5f, 1f, true)
        })
        main.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", left))
        screen.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON))
        idle()
        val mirrored = control(screen, "jump")
        // Left-handed mirrors x: 0.25 becomes 1 − 0.25 = 0.75 of the width.
        assertEquals(layer.width * 0.75f, mirrored.x + mirrored.width / 2f, 1f)
        // The hidden chat control has no view at all.
        assertEquals(0, ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "chat", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.size)
    }

    @Test
    fun dragMovesTheCursorByItsGainAndTapClicksThere() {
        val screen = open().get()
        val area = control(screen, "jump").parent as View
        // A 30, 40 drag over 50 ms moves the cursor, and the later tap at another spot clicks
        // without moving it.
        touch(screen, MotionEvent.ACTION_DOWN, 100f, 100f, 0)
        touch(screen, MotionEvent.ACTION_MOVE, 130f, 140f, 50)
        touch(screen, MotionEvent.ACTION_UP, 130f, 140f, 60)
        touch(screen, MotionEvent.ACTION_DOWN, 200f, 150f, 100)
        touch(screen, MotionEvent.ACTION_UP, 200f, 150f, 120)
        // The expected gain uses the drag's distance and time with the usual speed setting.
        val gain = PointerMath.gain(30f, 40f, 50, PointerSettings.USUAL_SPEED)
        val host = host()
        assertEquals(1, host[3])
        // The cursor starts at the area's centre, so it ends at centre + (30, 40) × gain.
        assertEquals(listOf(area.width / 2f + 30 * gain, area.height / 2f + 40 * gain), pointerAt(host))
    }

    @Test
    fun fakeGyroTurnsTheViewOnlyWhenOn() {
        val prefs = main.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        // Turns the gyro on with the fake lab control, whose rates the screen exposes through
        // rates().
        prefs.edit().putBoolean("gyroOn", true).putString(GameInput.LAB, GyroLabControl.FAKE).commit()
        val controller = open()
        val screen = controller.get()
        val frame = ShadowChoreographer.getFrameDelay()
        // One frame lets the gyro settle; the reading after it is the base for the next frame's
        // turn.
        idle(frame)
        val before = pointerAt(host())
        idle(frame)
        // Rebuilds the expected turn: the same rates fed twice, one frame apart, then converted to
        // pixels at the mouse's degrees per pixel.
        val turn = GyroTurn().apply { rotation = screen.windowManager.defaultDisplay.rotation }
        val rates = screen.rates()
        turn.add(rates[0], rates[1], rates[2], 1)
        turn.add(rates[0], rates[1], rates[2], 1 + frame.toNanos())
        val d = turn.take(GyroMath.degreesPerPixel(GameInput.MOUSE))
        val after = pointerAt(host())
        assertEquals(before[0] + d[0], after[0], 0.01f)
        assertEquals(before[1] + d[1], after[1], 0.01f)
        // The gyro switch is changed while the screen is stopped. After resuming, another frame
        // leaves the pointer where it was.
        controller.pause().stop()
        prefs.edit().putBoolean("gyroOn", false).commit()
        controller.start().resume()
        idle()
        idle(frame)
        assertEquals(after, pointerAt(host()))
    }

    @Test
    fun tapOnGyroSwitchesItAndOnMoreOpensTheMenu() {
        val prefs = main.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(GameInput.LAB, GyroLabControl.FAKE).commit()
        // Places the gyro control on screen so it can be tapped.
        TouchLayout.save(dir, TouchLayout().apply { places["gyro"] = TouchLayout.Place(0.5f, 0.3f, 1f, false) })
        val screen = open().get()
        // Each tap dispatches down and up straight to the control at its local origin.
        fun tap(id: String) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { control(screen, id).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        tap("gyro")
        idle(ShadowChoreographer.getFrameDelay())
        val before = pointerAt(host())
        idle(ShadowChoreographer.getFrameDelay())
        // The first tap stores gyro on, and the pointer turns over the next frame.
        assertTrue(GyroSettings.from(prefs.all).on)
        assertNotEquals(before, pointerAt(host()))
        tap("gyro")
        assertFalse(GyroSettings.from(prefs.all).on)
        // "more" opens a dialog whose settings label appears exactly once.
        tap("more")
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(1, ArrayList<View>().also { menu.findViewsWithText(it, TouchWords().settings, View.FIND_VIEWS_WITH_TEXT) }.size)
    }

    @Test
    fun nintendoLayoutTurnsAIntoB() {
        // The setting is saved before opening, so the screen reads it at start.
        GamepadSettings.save(dir, GamepadSettings(nintendo = true))
        val screen = open().get()
        // Marked as coming from a gamepad, so the screen treats it as a button press, not a
        // keyboard key.
        screen.dispatchKeyEvent(KeyEvent(0, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))
        // Slot 2 holds the buttons as bits, and only B's bit is set for the A press.
        assertEquals(1 shl GamepadSettings.B, host()[2])
    }
}
