/*
 * A started service with no work of its own; only whether it is started matters, and keep switches
 * it from any Context.
 */
package to.zalretra.launcher.game

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * A service that does nothing itself; it is kept started while the game should stay alive.
 */
class GameKeep : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_NOT_STICKY: if the process is killed, the system does not restart the service without
     * a new start request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {
        /**
         * Starts or stops the service; a failure is only logged.
         */
        fun keep(context: Context, on: Boolean) {
            // startService can throw, for example IllegalStateException while the app is in the
            // background.
            try {
                val intent = Intent(context, GameKeep::class.java)
                if (on) context.startService(intent) else context.stopService(intent)
            } catch (e: Exception) {
                Log.w("GameKeep", "the game keeper: ${e.javaClass.simpleName}")
            }
        }
    }
}
