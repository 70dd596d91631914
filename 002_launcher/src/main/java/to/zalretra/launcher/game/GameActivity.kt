/*
 * The game screen, in its own process ":game". It takes the pending game launch through
 * GameLaunch, prepares the game files and starts Java through GameHost on a SurfaceView, sized by
 * GameFrame from the stored percentage. GamePace paces it, FpsOverlay draws the frame meter over
 * it, GameClipboard bridges the clipboard, GameKeep keeps the process while the game runs, and a
 * fresh share from the game hands over to the launcher's worlds screen. The screen closes when the
 * run folder gets game.exit.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import java.io.File

class GameActivity : Activity(), GyroLabControl {
    private lateinit var launch: GameLaunch.Game
    private lateinit var surface: SurfaceView
    private lateinit var overlay: View
    private lateinit var fps: FpsOverlay
    private lateinit var pace: GamePace
    private lateinit var clipboard: GameClipboard
    /** The touch controls, pointer, mouse, gyro and gamepad; the screen is its gyro lab. */
    private lateinit var input: GameInput
    private val main = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    private var percent = GameFrame.WHOLE
    /** Whether the frame meter is shown, as the settings stored it under [OVERLAY]. */
    private var meter = true
    private var share: File? = null
    private var sharedStamp = 0L

    /** Every quarter second: the meter's sample, a fresh share, and the game's end. */
    private val poll = object : Runnable {
        override fun run() {
            fps.meter.sample()
            overlay.invalidate()
            share?.let { at ->
                val stamp = File(at, "game.json").lastModified()
                if (stamp != sharedStamp && GameWorld.mayServe(at)) { sharedStamp = stamp; GameWorld.toWorlds(this@GameActivity) }
            }
            if (File(launch.run, "game.exit").isFile) {
                GameKeep.keep(this@GameActivity, false)
                finish()
            } else main.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch = try {
            GameLaunch.take(this)
        } catch (e: Exception) {
            Log.e(TAG, "the launch is not right: ${e.javaClass.simpleName}")
            null
        } ?: return finish()
        percent = GameFrame.percent(prefs.all[FRAME])
        meter = prefs.getBoolean(OVERLAY, true)
        val dp = resources.displayMetrics.density
        fps = FpsOverlay(this, dp)
        surface = SurfaceView(this)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                GameHost.setSurface(holder.surface)
                pace.surface(holder.surface)
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = pace.surface(null)
        })
        // The frame follows the view's own size, not the surface's, which setFixedSize changes.
        surface.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> frame(view.width, view.height) }
        overlay = object : View(this) {
            override fun onDraw(canvas: Canvas) {
                // The settings may hide the meter; its plate then takes no touches.
                if (!meter) { fps.plate.setEmpty(); fps.open = false; return }
                val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
                val margin = 8 * dp
                val width = fps.width(launch.words)
                val left = if (rtl) this.width - margin - width else margin
                fps.plate.set(left, margin, left + width, margin + fps.height())
                fps.drawLine(canvas, launch.words, 1f, rtl)
                if (fps.open) {
                    val safe = RectF(0f, 0f, this.width.toFloat(), height.toFloat())
                    fps.placePanel(launch.words, safe, rtl, fps.plate.bottom + margin, percent > GameFrame.LEAST, rtl)
                    fps.drawPanel(canvas, launch.words, rtl)
                }
            }
        }
        overlay.setOnTouchListener { _, event -> touch(event) }
        input = GameInput(this, launch.dir, launch.run) { if (it == "more") settings().menu() else settings().switchGyro() }
        setContentView(FrameLayout(this).apply { addView(surface); addView(input.layer); addView(this@GameActivity.overlay) })
        pace = GamePace(this, launch.pace, launch.run)
        pace.choice = getSharedPreferences(GamePace.PREFS, Context.MODE_PRIVATE).getString(GamePace.CHOICE, PaceRules.AUTO) ?: PaceRules.AUTO
        pace.onNow = { overlay.invalidate() }
        clipboard = GameClipboard(this)
        share = GameWorld.shareOf(this, launch.jvm)
        sharedStamp = share?.let { File(it, "game.json").lastModified() } ?: 0L
        GameKeep.keep(this, true)
        val game = launch
        Thread({ run(game) }, "game-start").start()
    }

    /** Prepares the game's files and starts Java; a failure ends the run with status 2. */
    private fun run(game: GameLaunch.Game) {
        val lib = try {
            GameFiles.prepare(this)
        } catch (e: Exception) {
            Log.e(TAG, "the game's files are not right: ${e.javaClass.simpleName}")
            null
        }
        val home = File(filesDir, "game-home").apply { mkdirs() }
        val flags = game.jvm + listOf(
            "-Xmx${game.memoryMib}m",
            "-Djava.class.path=" + game.classpath.joinToString(":"),
            "-Djava.io.tmpdir=${cacheDir.path}",
            "-Duser.home=${home.path}",
        )
        val code = if (lib == null) 2 else GameHost.start(
            File(lib, "jre").path,
            arrayOf("HOME=${home.path}", "TMPDIR=${cacheDir.path}"),
            flags.toTypedArray(),
            game.main,
            game.args.toTypedArray(),
            game.dir.path,
            game.run.path,
            true,
        )
        if (code != 0) File(game.run, "game.exit").writeText("2\n")
    }

    /** Asks the surface for the stored share of [width] × [height]. */
    private fun frame(width: Int, height: Int) {
        val size = GameFrame.size(width, height, percent)
        if (size == null) surface.holder.setSizeFromLayout() else surface.holder.setFixedSize(size[0], size[1])
    }

    /** The plate opens and closes the panel; the panel's key lowers the frame by one step. */
    private fun touch(event: MotionEvent): Boolean {
        val onLower = fps.open && fps.lowerShown && fps.lower.contains(event.x, event.y)
        val on = onLower || fps.plate.contains(event.x, event.y)
        if (on && event.actionMasked == MotionEvent.ACTION_UP) {
            if (onLower) {
                percent = (percent - GameFrame.STEP).coerceAtLeast(GameFrame.LEAST)
                prefs.edit().putInt(FRAME, percent).apply()
                frame(surface.width, surface.height)
            } else fps.open = !fps.open
            overlay.invalidate()
        }
        return on
    }

    /** Back opens the settings menu; the game goes on under it. */
    @Deprecated("Back stays a key here, as the screen targets no predictive back.")
    override fun onBackPressed() {
        if (!::launch.isInitialized) return super.onBackPressed()
        settings().menu()
    }

    /** The settings windows; a change of frame, meter or gyro reaches the screen and its input. */
    private fun settings() = GameSettings(this, launch.dir, launch.words, pace) {
        percent = GameFrame.percent(prefs.all[FRAME])
        meter = prefs.getBoolean(OVERLAY, true)
        input.stop()
        input.start()
        frame(surface.width, surface.height)
        overlay.invalidate()
    }

    override fun onStart() {
        super.onStart()
        if (!::launch.isInitialized) return
        pace.start()
        clipboard.start()
        input.start()
        main.post(poll)
    }

    override fun onStop() {
        if (::launch.isInitialized) {
            pace.stop()
            clipboard.stop()
            input.stop()
            main.removeCallbacks(poll)
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (::launch.isInitialized) GameHost.focus(hasFocus)
    }

    /**
     * A gamepad goes to GameInput and a hardware keyboard to the game; Ctrl+V and the paste key
     * paste the clipboard, or take a touch layout's share code.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!::launch.isInitialized || event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        if (input.key(event)) return true
        val paste = event.keyCode == KeyEvent.KEYCODE_PASTE || event.isCtrlPressed && event.keyCode == KeyEvent.KEYCODE_V
        if (paste) {
            if (event.action == KeyEvent.ACTION_DOWN && !input.paste()) clipboard.paste()
            return true
        }
        GameHost.key(event.keyCode, event.action, event.metaState)
        if (event.action == KeyEvent.ACTION_DOWN && event.unicodeChar > 0) GameHost.text(event.unicodeChar)
        return true
    }

    /** A gamepad's sticks go to GameInput. */
    override fun dispatchGenericMotionEvent(event: MotionEvent) =
        ::launch.isInitialized && input.motion(event) || super.dispatchGenericMotionEvent(event)

    override fun word() = input.word()
    override fun rates() = input.rates()

    companion object {
        private const val TAG = "game"
        private const val POLL_MS = 250L

        /** The preferences that hold the frame percentage under [FRAME]. */
        const val PREFS = "game"
        const val FRAME = "frame"
        /** Whether the frame meter is shown, true unless the settings turned it off. */
        const val OVERLAY = "overlay"
    }
}
