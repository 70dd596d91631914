/*
 * Connects the interface to the foreground service. The stay command starts, updates or stops
 * StayService through intents whose extras are cut to a fixed length, and asks once for the
 * notification permission before a start. A process lifecycle observer, added on the UI thread
 * when the plugin is built, keeps the front flag current for the front command. The screen command
 * stores a channel in a companion field, so the static screen function can push screen state to
 * the interface without a plugin instance; until a channel is stored, it sends nothing.
 */
package to.zalretra.launcher.stay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Starts and stops StayService and tells the interface when the screen state changes.
 */
@TauriPlugin
class StayPlugin(private val activity: Activity) : Plugin(activity) {

    companion object {
        /**
         * These name the preferences file and key that record that the notification prompt was
         * already shown, so it is shown at most once for the app's stored data.
         */
        private const val PREFS = "stay"
        private const val ASKED = "asked_notifications"
        private const val ASK_CODE = 7301

        /** The longest line and channel name passed on to the service. */
        private const val MAX_TEXT = 200

        /** The channel the interface reports screen state into. */
        @Volatile
        private var screenChannel: Channel? = null

        /** Sends the screen state to the interface, if it has handed over a channel. */
        fun screen(here: Boolean) {
            try {
                // With no stored channel nothing is sent.
                screenChannel?.send(JSObject().put("here", here))
            } catch (e: Exception) {
                // A failed send is ignored.
            }
        }
    }

    /**
     * It is volatile because the observer writes it on the main thread while command calls may
     * read it from another thread.
     */
    @Volatile
    private var front = false

    init {
        // The lifecycle replays onStart to an observer added while the process is already started,
        // so front becomes true at once in that case.
        activity.runOnUiThread {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    front = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    front = false
                }
            })
        }
    }

    /** Whether the app process is in the foreground. */
    @Command
    fun front(invoke: Invoke) {
        invoke.resolve(JSObject().put("front", front))
    }

    /** Stores the channel the interface reports screen state into. */
    @Command
    fun screen(invoke: Invoke) {
        try {
            // A later call replaces the stored channel, and because the field lives in the
            // companion it outlives this plugin instance.
            screenChannel = invoke.parseArgs(ScreenArgs::class.java).channel
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }

    /** Starts or updates the service with the given line, or stops it when there is no line. */
    @Command
    fun stay(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(StayArgs::class.java)
            val context = activity.applicationContext
            val intent = Intent(context, StayService::class.java)
            val line = args.line
            // A null line means stop. An empty string still starts the service, with empty text.
            if (line == null) {
                context.stopService(intent)
            } else {
                // The permission request is asynchronous, so the service starts whether or not
                // permission is ever granted.
                askToNotify(context)
                // take(MAX_TEXT) cuts a 250-character line to its first 200 characters, and
                // shorter strings pass unchanged.
                intent.putExtra(StayService.EXTRA_LINE, line.take(MAX_TEXT))
                    .putExtra(StayService.EXTRA_CHANNEL, args.channel.take(MAX_TEXT))
                    .putExtra(StayService.EXTRA_MICROPHONE, args.microphone)
                // startForegroundService obliges the service to call startForeground soon, and
                // StayService does so on every start command.
                ContextCompat.startForegroundService(context, intent)
            }
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }

    /**
     * Asks for the notification permission once, on Android 13 and above, when it isn't granted.
     */
    private fun askToNotify(context: Context) {
        // Below Android 13 posting notifications needs no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This first check runs off the UI thread and avoids posting work once the prompt has been
        // shown.
        if (prefs.getBoolean(ASKED, false)) return

        // If the app isn't resumed and focused, the flag stays unset, so a later stay call can ask
        // again.
        activity.runOnUiThread {
            // Only asks while the app is resumed and the activity has window focus.
            if (!ProcessLifecycleOwner.get().lifecycle.currentState
                    .isAtLeast(Lifecycle.State.RESUMED) || !activity.hasWindowFocus()
            ) return@runOnUiThread
            // The flag is checked again on the UI thread because two quick stay calls can both
            // pass the first check. Setting the flag before requesting keeps it to one prompt.
            if (!prefs.getBoolean(ASKED, false)) {
                prefs.edit().putBoolean(ASKED, true).apply()
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ASK_CODE)
            }
        }
    }
}
