/*
 * Chooses a display mode and frame rate for the game window, and reports the resulting screen rate
 * and whatever holds it back. start() reads the saver and thermal state and registers listeners
 * for both, then calls apply(). Every later change funnels through apply(): a thermal status, a
 * saver broadcast, a new surface, a new choice, the cool-down timer or the periodic look. apply()
 * asks PaceRules for a rate among same-resolution modes and sets the window's preferred mode and
 * the surface's frame rate. It then passes hz and allowance flags to GameHost.pace, and notifies
 * onNow and writes a run summary whenever the answer changes. apply() does nothing before start()
 * or after stop().
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Surface
import java.io.File
import kotlin.math.roundToInt

/**
 * Picks the screen's refresh rate for the game, and holds it back while the phone
 * is hot or in battery saver.
 */
internal class GamePace(
    private val activity: Activity,
    val plan: PacePlan,
    private val run: File?,
) {
    /** Told whenever the screen rate, or what holds it back, changes. */
    var onNow: ((PaceNow) -> Unit)? = null

    /**
     * Stays at 60 Hz with nothing holding it back until apply() runs after start().
     */
    var now: PaceNow = PaceNow(60, null)
        private set

    /** The pick; setting it applies it at once. */
    var choice: String = PaceRules.AUTO
        set(value) {
            // The value is normalised by PaceRules.choice before it is stored; before start(),
            // apply() returns at once, so the choice is only stored.
            field = PaceRules.choice(value)
            apply()
        }

    private val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val main = Handler(Looper.getMainLooper())
    private var started = false
    private var surface: Surface? = null
    private var saver = false
    /**
     * Last thermal status seen; it stays 0 where the thermal API is missing.
     */
    private var thermal = 0
    /**
     * Uptime deadline that is pushed forward on every apply() while hot and on the first one after
     * it; until it passes, the rate stays held as "hot".
     */
    private var coolUntil = 0L
    /** Whether the last apply() saw the phone hot. */
    private var hotBefore = false
    /**
     * The rate above sixty that apply() last asked for, or null; look compares the screen against
     * it.
     */
    private var asked: Float? = null
    /**
     * PaceRules.phoneKept's last result for asked; it resets to false whenever asked changes.
     */
    private var phoneKept = false
    /**
     * True while a look run is posted, so at most one is pending.
     */
    private var looking = false
    /**
     * These three flags only ever become true; writeSummary() lists the holds that happened at any
     * point since construction.
     */
    private var wasHot = false
    private var wasSaver = false
    private var wasPhone = false
    /**
     * The reason sent with the last notification.
     */
    private var heldBefore: String? = null
    /**
     * Highest hz passed to GameHost.pace so far, used by the summary.
     */
    private var topHz = 0
    /**
     * Last logged line; an identical line is not logged again.
     */
    private var said: String? = null

    /** Hears the system's thermal status. */
    private val thermalListener: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            PowerManager.OnThermalStatusChangedListener { status ->
                thermal = status
                apply()
            }
        else null

    /** Hears the battery saver. */
    private val saverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            saver = power.isPowerSaveMode
            apply()
        }
    }

    /** Applies again once the cool-down is over. */
    private val again = Runnable { apply() }

    /** Check whether the screen is holding the asked rate once the change had time to take hold. */
    private val look = object : Runnable {
        override fun run() {
            looking = false
            // With no rate asked, the check stops without reposting; the next apply() that asks
            // for a rate posts it anew.
            val wanted = asked ?: return
            if (!started) return
            val kept = PaceRules.phoneKept(
                wanted, display()?.refreshRate ?: 0f,
            )
            // apply() runs only when the result flips.
            if (kept != phoneKept) {
                phoneKept = kept
                apply()
            }
            // apply() above may already have posted look and set looking, or cleared asked, so
            // both are checked to keep a single pending run.
            if (started && asked != null && !looking) {
                looking = true
                main.postDelayed(this, LOOK_AGAIN_MS)
            }
        }
    }

    /** Decide whether this screen has a useful choice. */
    fun offersMore(): Boolean =
        plan.on(PaceRules.RATE) &&
            PaceRules.offersMore(modes().map { it.refreshRate }, plan.maxHz)

    /** Start thermal listening, saver listening, sustained mode, and the first answer. Undo with stop(). */
    fun start() {
        // The guard keeps listeners from being registered twice.
        if (started) return
        started = true
        saver = power.isPowerSaveMode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Seeds the status so the first apply() sees it before any listener call.
            thermal = power.currentThermalStatus
            power.addThermalStatusListener(
                activity.mainExecutor,
                thermalListener as PowerManager.OnThermalStatusChangedListener,
            )
        }
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        // API 33 and later require an export flag when registering a receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(
                saverReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        else activity.registerReceiver(saverReceiver, filter)
        if (plan.on(PaceRules.SUSTAINED) && power.isSustainedPerformanceModeSupported) {
            activity.window.setSustainedPerformanceMode(true)
            Log.i(TAG, "pace: sustained on")
        }
        apply()
    }

    /** Stops listening and checking, and leaves sustained mode. */
    fun stop() {
        if (!started) return
        started = false
        // Both runnables are dropped, so neither fires after stop().
        main.removeCallbacks(again)
        main.removeCallbacks(look)
        looking = false
        activity.window.setSustainedPerformanceMode(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            power.removeThermalStatusListener(
                thermalListener as PowerManager.OnThermalStatusChangedListener,
            )
        try {
            activity.unregisterReceiver(saverReceiver)
        } catch (e: IllegalArgumentException) {
            // Not registered.
        }
    }

    /** Takes the view's surface, to ask it for the frame rate too. */
    fun surface(next: Surface?) {
        // A null or invalid surface is skipped in apply(); passing a new surface reapplies the
        // picked rate to it.
        surface = next
        apply()
    }

    /** The screen the window is on. */
    private fun display(): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
        else @Suppress("DEPRECATION") (activity.windowManager.defaultDisplay)

    /** Modes with the same resolution as the current one. */
    private fun modes(): List<Display.Mode> {
        // With no display, the list is empty, so apply() finds no pick.
        val current = display() ?: return emptyList()
        val base = current.mode
        return current.supportedModes.filter {
            it.physicalWidth == base.physicalWidth &&
                it.physicalHeight == base.physicalHeight
        }
    }

    /** Rewrite the window, and the surface's frame-rate stance, from what is true now. */
    private fun apply() {
        if (!started) return
        val hot = thermal >= plan.hotStatus
        val nowUp = SystemClock.uptimeMillis()
        // While hot, the deadline keeps moving: with coolSeconds 30, a hot apply() at uptime
        // 100000 ms sets coolUntil to 130000, so an apply() at 120000 still reports "hot". The
        // first apply() after the heat moves it once more, so the cool-down runs from its end.
        if (hot || hotBefore) coolUntil = nowUp + plan.coolSeconds * 1000L
        hotBefore = hot
        val cooling = !hot && nowUp < coolUntil
        var held = when {
            hot || cooling -> PaceRules.HOT
            saver -> PaceRules.SAVER
            else -> null
        }
        if (hot) wasHot = true
        if (saver) wasSaver = true
        // Any earlier timer is dropped so only one is pending.
        main.removeCallbacks(again)
        // Firing 50 ms past the deadline makes the rerun see nowUp at or past coolUntil, which
        // clears the hold.
        if (cooling) main.postAtTime(again, coolUntil + 50L)
        val options = modes()
        val screen = display()
        // Falls back to the display's current rate, or to 60 when there is no display.
        var hz = (screen?.refreshRate ?: 60f).roundToInt()
        var wanted: Float? = null
        if (plan.on(PaceRules.RATE)) {
            val pick = PaceRules.pick(
                options.map { it.refreshRate },
                choice,
                plan.strong,
                plan.maxHz,
                held != null,
            )
            // The pick is matched back to a mode by exact float equality; a pick with no match
            // changes nothing, and hz stays at the display's rate.
            val picked = pick?.let { rate ->
                options.firstOrNull { it.refreshRate == rate }
            }
            if (pick != null && picked != null) {
                hz = pick.roundToInt()
                // Only rates above sixty are asked for and checked.
                if (pick > 61.5f) wanted = pick
                val at = activity.window.attributes
                // The attributes are written back only when the mode id differs.
                if (at.preferredDisplayModeId != picked.modeId) {
                    at.preferredDisplayModeId = picked.modeId
                    activity.window.attributes = at
                }
                val target = surface
                // Surface.setFrameRate exists from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    target != null && target.isValid
                ) {
                    try {
                        target.setFrameRate(
                            pick,
                            Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        )
                    } catch (e: IllegalArgumentException) {
                        Log.w(TAG, "pace: the rate was refused")
                    } catch (e: IllegalStateException) {
                        // The surface is no longer usable.
                    }
                }
            }
        }
        // A new asked rate resets phoneKept, so a result for the old rate is not carried over.
        if (wanted != asked) {
            asked = wanted
            phoneKept = false
        }
        if (wanted != null && !looking) {
            looking = true
            main.postDelayed(look, LOOK_FIRST_MS)
        }
        val ceiling = wanted?.roundToInt() ?: hz
        // Only when nothing else holds: hz becomes the display's actual rate, clamped to
        // 30..ceiling. For example, if 120 was asked and the display runs at 90.0, hz is 90 and
        // held is "phone".
        if (held == null && wanted != null && phoneKept) {
            wasPhone = true
            screen?.let { hz = it.refreshRate.roundToInt().coerceIn(30, ceiling) }
            held = PaceRules.PHONE
        }
        // The threshold is the larger of hotStatus+1 and 3: hotStatus 2 gives 3, and hotStatus 4
        // gives 5.
        val severe = thermal >= maxOf(plan.hotStatus + 1, SEVERE)
        val hint = if (plan.on(PaceRules.HINT)) ALLOW_HINT else 0
        // Bit flags: 1 when "hint" is on, plus 2 when "cores" is on and not severe; with both on
        // and no severe heat, it sends 3.
        GameHost.pace(hz, if (plan.on(PaceRules.CORES) && !severe) hint or ALLOW_CORES else hint)
        if (hz > topHz) topHz = hz
        val line = "pace: screen $hz Hz of ${options.joinToString(" ") {
            it.refreshRate.roundToInt().toString()
        }}, ${held ?: "free"}, $choice"
        if (line != said) {
            said = line
            Log.i(TAG, line)
        }
        val answer = PaceNow(hz, held, ceiling)
        // Notifies and writes the summary only when something changed.
        if (answer != now || held != heldBefore) {
            now = answer
            heldBefore = held
            onNow?.invoke(answer)
            writeSummary()
        }
    }

    /** Writes what was done to the run's folder; nothing when there is none. */
    private fun writeSummary() {
        // With no run folder, nothing is written.
        val at = run ?: return
        // For example, choice "60" after a hot spell and a phone hold gives "sixty", the rate word
        // for topHz, "hot" and "phone", joined by spaces.
        val line = listOf(
            when (choice) {
                PaceRules.SIXTY -> "sixty"
                PaceRules.MOST -> "max"
                else -> "auto"
            },
            PaceRules.rateWord(topHz),
            PaceRules.HOT.takeIf { wasHot },
            PaceRules.SAVER.takeIf { wasSaver },
            PaceRules.PHONE.takeIf { wasPhone },
        ).filterNotNull().joinToString(" ")
        RunFile.later(File(at, FILE), "$line\n") {
            Log.w(TAG, "pace: the run's folder cannot be written")
        }
    }

    companion object {
        /**
         * Bit flags combined for GameHost.pace.
         */
        private const val ALLOW_HINT = 1
        private const val ALLOW_CORES = 2
        /** A thermal status this serious also withdraws the cores allowance. */
        private const val SEVERE = PowerManager.THERMAL_STATUS_SEVERE
        /** First check after a second and a half, then every ten seconds. */
        private const val LOOK_FIRST_MS = 1500L
        private const val LOOK_AGAIN_MS = 10000L
        private const val TAG = "game"

        const val PREFS = "pace"
        const val CHOICE = "screenRate"

        /** The file's name in the run folder. */
        const val FILE = "pace"
    }
}
