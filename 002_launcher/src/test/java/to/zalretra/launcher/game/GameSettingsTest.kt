/*
 * The game screen's settings windows as a user meets them: Back opens the menu, a window's rows
 * are tapped, and after the screen opens again from the launcher's start the window shows what
 * was changed.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GameActivityTest.ThermalPower::class])
class GameSettingsTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh launcher, fresh run
     * and dir folders, and a freshly compiled game.
     */
    private val start = GameScreenStart()
    private val main = start.main
    private val dir = start.dir
    /**
     * The texts and descriptions that find looks for come from here, so the tests match whatever
     * the rows are called.
     */
    private val words = TouchWords()

    /**
     * Creating the stop file ends the game's loop, and the robolectric.createActivityContexts
     * property is cleared before the next test class runs.
     */
    @After
    fun stop() = start.end()

    /** Runs the game command, opens the screen and its window [word] from the Back menu. */
    private fun open(word: String): GameActivity {
        // get() hands back the built GameActivity. The 300 ms idle lets its posted start-up work
        // and first frames run before any key arrives.
        val screen = start.open().get()
        idle()
        // A down and an up make one full Back press, and tap then picks the window from the menu
        // that press opens.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        tap(word)
        return screen
    }

    /**
     * Advancing the main looper's clock runs every task due within the 300 ms. Because the
     * Choreographer is paused, this is also the only way frames are drawn.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** The view of the open window described as [word], else the one that reads [word]. */
    private fun find(word: String): View {
        // Searches depth first: it gives this view if its text equals word, otherwise the first
        // match among the children in order, otherwise null.
        fun View.seek(by: (View) -> CharSequence?): View? = if (by(this)?.toString() == word) this
            else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).seek(by) } }
        // Only the newest dialog is searched, so the window must be a dialog and must be the last
        // one shown; the !! fails the test when there is none.
        val top = ShadowDialog.getLatestDialog().window!!.decorView
        // Descriptions are tried over the whole tree before any text, so a row described as word
        // wins over a label that merely reads it. When neither matches, the !! throws, which lets
        // calibrate use find as an assertion.
        return (top.seek { it.contentDescription } ?: top.seek { (it as? TextView)?.text })!!
    }

    /**
     * performClick calls the click listener without any touch events, and idle lets the resulting
     * change and its frames settle.
     */
    private fun tap(word: String) { find(word).performClick(); idle() }

    /** Touches the segments [word] at [share] of their bar. */
    private fun slide(word: String, share: Float) {
        // The bar's width in dp is COUNT cells of 18 plus COUNT−1 gaps of 3, and density turns it
        // into pixels. For example, with COUNT 10 that is 207 dp, and share 0.5 touches at 103.5
        // dp.
        val x = share * (GameSegments.COUNT * 18 + (GameSegments.COUNT - 1) * 3) * main.resources.displayMetrics.density
        // Down and up at the same spot make a single touch. Sending them straight to the view
        // keeps x and y in the view's own coordinates, with y 10 px inside it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) find(word).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
    }

    /**
     * These casts throw if the view found is of another kind.
     */
    private fun value(word: String) = (find(word) as GameSegments).value
    private fun on(word: String) = (find(word) as GameSwitch).on
    private fun chosen(word: String) = (find(word) as GameChoice).chosen

    @Test
    fun screenKeepsFrameRateAndMeter() {
        // Gives the default display two modes of the same size, one at 60 Hz and one at 120 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(0, 320, 470, 60f), Display.Mode(1, 320, 470, 120f))
        open(words.screen)
        slide(words.frame, 0.5f)
        tap(words.rateMost)
        tap(words.overlay)
        // Opening again builds a new GameActivity from a new game command, so whatever it shows
        // must have been kept from the first screen.
        open(words.screen)
        assertEquals(75, value(words.frame))
        assertTrue(chosen(words.rateMost))
        assertEquals(false, on(words.overlay))
    }

    @Test
    fun touchKeepsSchemeOpacityAndReadsItsCode() {
        open(words.touch)
        tap(words.schemeCrosshair)
        slide(words.opacity, 2 / 7f)
        // The code copied here is what readCode reads back below, turning the usual preset's
        // joystick back into the crosshair.
        tap(words.copyCode)
        open(words.touch)
        assertTrue(chosen(words.schemeCrosshair))
        assertEquals(50, value(words.opacity))
        tap(words.presetUsual)
        assertTrue(chosen(words.schemeJoystick))
        tap(words.readCode)
        assertTrue(chosen(words.schemeCrosshair))
    }

    @Test
    fun pointerKeepsArrowSizeAndSpeed() {
        open(words.pointer)
        tap(words.pointerArrow)
        tap(words.sizeLarge)
        slide(words.pointerSpeed, 2 / 3f)
        open(words.pointer)
        assertTrue(on(words.pointerArrow))
        assertTrue(chosen(words.sizeLarge))
        assertEquals(150, value(words.pointerSpeed))
    }

    @Test
    fun gyroKeepsItsRowsAndCalibratesOnlyWhenStill() {
        // The saved bias is read straight from these preferences rather than from the screen.
        val prefs = main.getSharedPreferences(GyroSettings.PREFS, Context.MODE_PRIVATE)
        fun calibrate(screen: GameActivity, moved: Float, said: String) {
            // A gyroscope is added to this screen's manager only when it has none, so a second
            // calibration reuses the one already there.
            val sensors = screen.getSystemService(SensorManager::class.java)
            val gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                ?: ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { shadowOf(sensors).addSensor(it) }
            tap(words.calibrate)
            // MIN_SAMPLES readings go out, and only the first reading's x is moved. With moved at
            // 0.02 every reading is (0.02, −0.01, 0.03), so that becomes the bias. With 0.5 the
            // first reading stands out, and the test expects the moved message.
            for (i in 0 until GyroCalibration.MIN_SAMPLES) shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyro, floatArrayOf(if (i == 0) moved else 0.02f, -0.01f, 0.03f)).build())
            // In steps: one long idleFor here ran the calibration's ticks only once.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GyroCalibration.MILLIS / 8)) }
            // Throws unless the result message is shown, which serves as the assertion.
            find(said)
        }
        val screen = open(words.gyro)
        tap(words.gyroOn)
        tap(words.steerTilt)
        calibrate(screen, 0.02f, words.calibrateDone)
        assertArrayEquals(floatArrayOf(0.02f, -0.01f, 0.03f), GyroSettings.from(prefs.all).bias, 1e-6f)
        val again = open(words.gyro)
        assertTrue(on(words.gyroOn))
        assertTrue(chosen(words.steerTilt))
        calibrate(again, 0.5f, words.calibrateMoved)
        // The second, moved attempt must leave the bias from the first calibration untouched.
        assertArrayEquals(floatArrayOf(0.02f, -0.01f, 0.03f), GyroSettings.from(prefs.all).bias, 1e-6f)
    }

    @Test
    fun gyroSwitchedOnTurnsTheRunningGame() {
        val sensors = main.getSystemService(SensorManager::class.java)
        // The gyroscope exists before the screen opens, so the screen finds it as soon as the
        // switch turns on.
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { shadowOf(sensors).addSensor(it) }
        open(words.gyro)
        tap(words.gyroOn)
        repeat(5) {
            // Five readings of 1 rad/s about y, each stamped with the elapsed clock, which moves
            // 20 ms between readings.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, floatArrayOf(0f, 1f, 0f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        // swaps fills the array it is given. Slot 4 holds a float's bits, and a negative value
        // shows the turn reached the running game.
        val host = IntArray(6).also { GameHost.swaps(it) }
        assertEquals(2, host[3])
        assertTrue(Float.fromBits(host[4]) < 0f)
    }

    @Test
    fun gamepadKeepsLayoutAndSwapsATakenButton() {
        open(words.gamepad)
        tap(words.nintendo)
        tap(words.jump)
        open(words.gamepad)
        assertTrue(on(words.nintendo))
        // Jump now reads B and sneak reads A: taking a button another action held hands that
        // action the one jump gave up.
        assertEquals("B", (find(words.jump) as TextView).text)
        assertEquals("A", (find(words.sneak) as TextView).text)
    }
}
