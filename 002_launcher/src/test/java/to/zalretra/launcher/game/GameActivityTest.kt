/*
 * The game screen from the launcher's start: the game command opens it with a game launch whose
 * game is a small Java main compiled here; it runs through the host stand-in until a "stop" file
 * appears in its working folder.
 */
package to.zalretra.launcher.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import to.zalretra.launcher.LauncherStart.Companion.answer
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/**
 * Runs under Robolectric with native graphics, so overlays draw into real bitmaps whose pixels the
 * tests read. The two shadows below replace SurfaceView's holder and PowerManager's thermal
 * listener for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GameActivityTest.SizedSurfaceView::class, GameActivityTest.ThermalPower::class])
class GameActivityTest {
    /** Robolectric's surface holder forgets a fixed size; this one keeps it. */
    @Implements(SurfaceView::class)
    class SizedSurfaceView : ShadowSurfaceView() {
        /**
         * Holds the last size handed to setFixedSize as [width, height]. It stays null when the
         * screen never calls setFixedSize, which the second test expects after open(73).
         */
        var fixed: List<Int>? = null
        /**
         * There is one holder per shadow, so repeated getHolder calls on the same view return the
         * same object and the recorded size is kept.
         */
        private val sized = object : FakeSurfaceHolder() {
            override fun setFixedSize(width: Int, height: Int) { fixed = listOf(width, height) }
        }
        /**
         * Replaces SurfaceView.getHolder for every surface view created in this sandbox.
         */
        @Implementation
        override fun getHolder(): SurfaceHolder = sized
    }

    /** Robolectric takes thermal listeners only without an executor; this one takes GamePace's form. */
    @Implements(PowerManager::class)
    class ThermalPower : ShadowPowerManager() {
        /**
         * Drops the executor and hands the listener to the base shadow's own overload, so
         * setCurrentThermalStatus in the tests reaches the listener GamePace registers.
         */
        @Implementation
        fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
            addThermalStatusListener(listener)
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own start, and with it its own
     * main activity, run folder and working dir; stop() ends it afterwards.
     */
    private val start = GameScreenStart()
    private val main = start.main
    private val app = shadowOf(main.application)
    private val runFolder = start.run
    private val dir = start.dir
    /**
     * The game receives this folder as a system property in open(); the last test writes game.json
     * here to reach the screen.
     */
    private val share = File(main.filesDir, "share").apply { mkdirs() }

    @After
    fun stop() = start.end()

    /** Runs the game command with the frame [frame] stored and opens the screen it starts. */
    private fun open(frame: Int): ActivityController<GameActivity> {
        // The frame value is committed synchronously before the game command runs, so the screen
        // sees it as it opens.
        main.getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE).edit().putInt(GameActivity.FRAME, frame).commit()
        // "world" becomes the game's argument, which the first test reads back as "game world" in
        // game.out.
        val screen = start.open(JSONArray().put("world"), JSONArray().put("-Dfenekskins.share=${share.path}"))
        // nextStartedService takes the intent off the queue, so every open checks that the command
        // also started GameKeep.
        assertEquals(GameKeep::class.java.name, app.nextStartedService.component?.className)
        // Lets the screen's posted work run before the controller is handed back.
        return screen.also { idle() }
    }

    /**
     * The game writes from another process, outside the looper, so this polls the wall clock for
     * up to 20 s. On timeout it returns whatever the file holds, possibly nothing.
     */
    private fun waitFor(file: File): String {
        val until = System.currentTimeMillis() + 20_000
        while (file.length() == 0L && System.currentTimeMillis() < until) Thread.sleep(20)
        return file.readText()
    }

    /**
     * Moves the main looper's clock 300 ms ahead and runs everything that falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * The content view's first child is a group; its child 0 is the surface and its child 2 is the
     * overlay the tests draw.
     */
    private fun surfaceOf(screen: GameActivity) =
        (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView

    @Test
    fun gameRunsPacedWithItsLineAndPasteAndClosesWhenItEnds() {
        // With the stored choice "max", GamePace asks for 120 Hz and writes what it did.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(0, 320, 470, 60f), Display.Mode(1, 320, 470, 120f))
        // With modes of 60 and 120 Hz offered, the choice "max" leads to the line "max 120" in the
        // pace file.
        main.getSharedPreferences(GamePace.PREFS, Context.MODE_PRIVATE).edit().putString(GamePace.CHOICE, "max").commit()
        val screen = open(75).get()
        assertEquals("game world\n", waitFor(File(runFolder, "game.out")))
        assertEquals("max 120\n", waitFor(File(runFolder, "pace")))
        val overlay = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2)
        val picture = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(picture))
        val dp = screen.resources.displayMetrics.density
        // A non-zero pixel 12 dp in from the top-left corner shows the overlay painted something
        // there. Density turns dp into pixels.
        assertNotEquals(0, picture.getPixel((12 * dp).toInt(), (12 * dp).toInt()))
        main.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "from the phone"))
        // KEYCODE_PASTE makes the screen hand the clipboard text to the host. GameHost.copied
        // returns it as bytes, decoded here as UTF-8.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE))
        assertEquals("from the phone", GameHost.copied().toString(Charsets.UTF_8))
        // The game ends once "stop" appears in its working dir, and game.exit records status 0.
        File(dir, "stop").createNewFile()
        assertEquals("0\n", waitFor(File(runFolder, "game.exit")))
        // Idling lets the screen react to the game's end, so it finishes and stops GameKeep.
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(GameKeep::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun storedFrameSizesTheSurfaceAndTheHotMetersKeyLowersIt() {
        // With frame 75 stored, the fixed size must equal GameFrame.size for the surface's
        // laid-out width and height.
        val surface = surfaceOf(open(75).get())
        assertEquals(GameFrame.size(surface.width, surface.height, 75)!!.toList(), Shadow.extract<SizedSurfaceView>(surface).fixed)
        // A second screen in the same test: with 73 stored, no fixed size is set.
        val screen = open(73).get()
        val whole = surfaceOf(screen)
        assertNull(Shadow.extract<SizedSurfaceView>(whole).fixed)
        // Hot, the meter's panel offers its key, which lowers the frame one step.
        shadowOf(main.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // Delivers the SEVERE status to the listeners before the overlay is drawn.
        idle()
        val overlay = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2)
        // The overlay's rectangles plate and lower are read from the screen's private fps field.
        val fps = ReflectionHelpers.getField<FpsOverlay>(screen, "fps")
        fun tap(at: RectF) {
            // Drawing first lays out the rectangles the tap aims at. The plate tap opens the
            // panel, then lower is drawn and tapped; each tap is a single ACTION_UP at the centre.
            overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0))
        }
        tap(fps.plate)
        tap(fps.lower)
        // One step down from 73 is stored as 95, and the live surface is resized to match without
        // reopening.
        assertEquals(95, main.getSharedPreferences(GameActivity.PREFS, Context.MODE_PRIVATE).getInt(GameActivity.FRAME, 0))
        assertEquals(GameFrame.size(whole.width, whole.height, 95)!!.toList(), Shadow.extract<SizedSurfaceView>(whole).fixed)
    }

    @Test
    fun heatLongerThanTheCoolDownStillHoldsTheRateForTheCoolDownAfterIt() {
        val pace = ReflectionHelpers.getField<GamePace>(open(75).get(), "pace")
        val power = shadowOf(main.getSystemService(PowerManager::class.java))
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // Heat lasts coolSeconds + 10 s, longer than the cool-down itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pace.plan.coolSeconds + 10L))
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        idle()
        // Cooling is reported, yet the rate stays held for a full cool-down from that moment. With
        // coolSeconds 30, heat runs 0 to 40 s and the hold ends at 70 s.
        assertEquals("hot", pace.now.held)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pace.plan.coolSeconds.toLong()))
        assertNull(pace.now.held)
    }

    @Test
    fun aLaunchReachingOutsideTheAppOpensNothing() {
        // The classpath entry climbs three folders above filesDir, out of the app's storage. Every
        // other field matches a valid launch.
        GameLaunch.pending(main, GameLaunch.GAME).writeText(JSONObject().put("version", 1).put("run", runFolder.path)
            .put("dir", dir.path).put("classpath", JSONArray().put(File(main.filesDir, "../../..").path)).put("main", "Game")
            .put("memory_mib", 256).put("args", JSONArray()).toString())
        // The command still resolves empty; the refusal only shows when the screen opens the
        // launch.
        assertEquals("resolved {}", answer(main.plugins.run("game", "start", """{"launch":"game"}""")))
        val screen = Robolectric.buildActivity(GameActivity::class.java, app.nextStartedActivity).setup().get()
        assertTrue(screen.isFinishing)
        // The refused launch file is deleted and the game never runs, so no game.out exists.
        assertFalse(GameLaunch.pending(main, GameLaunch.GAME).exists() || File(runFolder, "game.out").exists())
    }

    @Test
    fun onlyAFreshShareOpensTheWorlds() {
        open(100)
        val json = File(share, "game.json")
        // A share stamped 60 s in the past opens nothing.
        json.writeText(JSONObject().put("v", 1).put("at", System.currentTimeMillis() - 60_000).put("world", JSONObject()).toString())
        idle()
        assertNull(app.nextStartedActivity)
        json.writeText(JSONObject().put("v", 1).put("at", System.currentTimeMillis()).put("world", JSONObject()).toString())
        // Moves the modification time forward so the second write cannot share the first write's
        // time.
        json.setLastModified(json.lastModified() + 1_000)
        idle()
        // The fresh share starts the worlds screen.
        assertEquals("to.zalretra.launcher.action.WORLDS", app.nextStartedActivity.action)
    }
}
