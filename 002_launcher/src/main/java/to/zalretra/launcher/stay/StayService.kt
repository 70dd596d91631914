/*
 * Runs as the foreground service that StayPlugin starts. Each start command rebuilds the
 * notification from the line and channel extras and passes it to startForeground, so a repeated
 * start updates the text shown. The foreground type adds special use on Android 14 and above, and
 * adds the microphone type only when it is asked for, on Android 11 and above with RECORD_AUDIO
 * granted; a refused microphone start is retried without it. A start with no line enters the
 * foreground and then stops, and START_NOT_STICKY keeps the system from recreating the service on
 * its own after killing it.
 */
package to.zalretra.launcher.stay

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import to.zalretra.launcher.R

/**
 * Foreground service that holds the process while Stay is on and shows its notification.
 */
class StayService : Service() {

    /**
     * Binding is not supported, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val line = intent?.getStringExtra(EXTRA_LINE)
        val channel = intent?.getStringExtra(EXTRA_CHANNEL) ?: ""
        // A null intent reads as no line, no channel and no microphone.
        val microphone = intent?.getBooleanExtra(EXTRA_MICROPHONE, false) ?: false

        // startForeground runs even when line is null, meeting the obligation of a
        // startForegroundService call before stopping; the microphone type is dropped in that
        // case.
        startForeground(note(line ?: "", channel), line != null && microphone)

        if (line == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // stopSelf(startId) stops only if no later start command has arrived, so a newer start
            // isn't cancelled.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Adds the microphone type only when it is asked for and RECORD_AUDIO is granted, and starts
     * again without it if Android refuses.
     */
    private fun startForeground(note: Notification, microphone: Boolean) {
        // The microphone foreground type exists from Android 11, hence the version check.
        val permitted = microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        // For example, a permitted microphone on Android 14 gives MICROPHONE or SPECIAL_USE, while
        // Android 12 without the microphone gives 0.
        val types = (if (permitted) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            })
        try {
            ServiceCompat.startForeground(this, NOTE_ID, note, types)
        } catch (e: SecurityException) {
            // Refused with the microphone type: start without it.
            if (!permitted) throw e
            // The retry keeps only the special-use type on Android 14 and above, and any exception
            // from this second call propagates.
            val downgrade = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0
            }
            ServiceCompat.startForeground(this, NOTE_ID, note, downgrade)
        }
    }

    private fun note(line: String, channel: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The notification channel is named after the given channel, or the app label if empty.
        val label = channel.ifEmpty { applicationInfo.loadLabel(packageManager).toString() }
        // Creating a channel whose id already exists updates its name, so each start can rename it
        // to the latest channel argument.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
        )

        // With no launch intent, open is null and tapping the notification opens nothing.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // notifications, and FLAG_IMMUTABLE keeps its intent fixed.
            android.app.PendingIntent.getActivity(
                this, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
        }

        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the delay that newer Android
        // versions may apply to foreground service notifications.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_launcher)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(line)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    companion object {
        /**
         * These are the extra keys shared with StayPlugin, which fills them in.
         */
        const val EXTRA_LINE = "line"
        const val EXTRA_CHANNEL = "channel"
        const val EXTRA_MICROPHONE = "microphone"

        private const val NOTE_ID = 7302
        private const val CHANNEL = "stay"
    }
}
