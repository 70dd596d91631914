/*
 * Links the game process to the launcher through a share directory named on the JVM command line.
 * shareOf picks the last matching property and resolves its value through GameLaunch.own, turning
 * any failure into null. own then checks the share's game.json for size, version, a world object
 * and a recent timestamp. toWorlds starts the launcher's worlds screen in a new task.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Finds the share passed to the game on the JVM command line, decides whether
 * it is still fresh enough to serve, and opens the launcher's worlds screen.
 */
object GameWorld {
    /** The JVM property that carries the share's name. */
    private const val PROPERTY = "-Dfenekskins.share="

    /** How old (in milliseconds) the `at` stamp in `game.json` may be. */
    private const val STALE_MS = 30_000L

    /** The largest `game.json` that is read at all. */
    private const val MOST = 4_096L

    /** Opens the launcher's worlds screen; failures are only logged. */
    fun toWorlds(activity: Activity) {
        try {
            // The action and component are both set explicitly, and NEW_TASK lets the start
            // succeed from outside the launcher's own task.
            activity.startActivity(
                Intent("to.zalretra.launcher.action.WORLDS")
                    .setClassName(activity.packageName, "to.zalretra.launcher.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.e("game", "the launcher did not open: ${e.javaClass.simpleName}")
        }
    }

    /** The share named by the last matching property in [jvm], or null when
     *  there is none or it cannot be resolved. */
    fun shareOf(context: Context, jvm: List<String>): File? =
        jvm.lastOrNull { it.startsWith(PROPERTY) }
            ?.removePrefix(PROPERTY)
            ?.let {
                // Any exception from resolving the name yields null, the same result as a missing
                // property.
                try {
                    GameLaunch.own(context, it)
                } catch (_: Exception) {
                    null
                }
            }

    /**
     * Whether [share] may be served: its `game.json` must be small enough, have
     * version 1, carry a `world` object, and have been written no more than
     * [STALE_MS] before [now] (and not after it).
     */
    fun mayServe(share: File, now: Long = System.currentTimeMillis()): Boolean = try {
        val json = File(share, "game.json")
        // The size limit is checked before reading, so an oversized file is never loaded into
        // memory.
        if (!json.isFile || json.length() > MOST) {
            false
        } else {
            val root = JSONObject(json.readText())
            // A missing stamp becomes 0, which makes now - at far exceed STALE_MS, so the share is
            // refused.
            val at = root.optLong("at", 0L)
            // With now at 100000, a stamp of 80000 gives 20000 and passes; a stamp of 110000 gives
            // -10000 and fails, as do stamps older than 70000.
            root.optInt("v", 0) == 1 && now - at in 0..STALE_MS &&
                root.optJSONObject("world") != null
        }
    } catch (_: Exception) {
        // Missing, unreadable or malformed: nothing to own.
        false
    }
}
