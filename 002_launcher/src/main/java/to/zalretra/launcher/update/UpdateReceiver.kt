/*
 * Reacts to the install session's status broadcast. When the installer needs the user to confirm,
 * it launches the confirmation activity carried in the intent. Every other status, including a
 * missing one, which reads as failure, is dropped.
 */
package to.zalretra.launcher.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the installer's session status and starts the confirmation prompt when the install
 * needs the user's action.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status =
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            return
        }

        // The typed lookup on Android 13 and above, the deprecated one below.
        @Suppress("DEPRECATION")
        val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        } ?: return
        try {
            // NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // A prompt that can't be started is ignored.
        }
    }
}
