/*
 * Stay from the launcher's start: the stay command starts, updates and stops StayService with its
 * notification, front and screen answer, and a microphone start without RECORD_AUDIO drops that type.
 */
package to.zalretra.launcher.stay

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.MainActivity
import to.zalretra.launcher.R

@RunWith(RobolectricTestRunner::class)
class StayTest {
    private val start = run {
        // The startup initializers run under this authority before MainActivity is built, as they
        // would at app start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        // The controller is kept rather than just the activity, so frontAndScreenReport can pause
        // and resume it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val activity = start.get()
    private val app = shadowOf(activity.application)
    private val notes = shadowOf(activity.getSystemService(NotificationManager::class.java))

    private fun stay(json: String) = answer(activity.plugins.run("stay", "stay", json))

    /**
     * single() fails unless exactly one notification is posted.
     */
    private fun text() = notes.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun stayStartsUpdatesAndStops() {
        assertEquals("resolved {}", stay("""{"line":"In a world","channel":"Game"}"""))
        // Robolectric starts no service itself, so one is built from the intent the stay command
        // sent and given its first start, id 1.
        val service = Robolectric.buildService(StayService::class.java, app.nextStartedService).create().startCommand(0, 1)
        assertEquals("In a world" to "Game", text() to notes.notificationChannels.single().name)
        assertEquals(R.drawable.ic_stat_launcher, notes.allNotifications.single().smallIcon.resId)
        stay("""{"line":"Still there"}""")
        // The second intent goes by hand to the same service as start 2, and the notification text
        // must follow it.
        service.get().onStartCommand(app.nextStartedService, 0, 2)
        assertEquals("Still there", text())
        assertEquals("resolved {}", stay("{}"))
        assertEquals(StayService::class.java.name, app.nextStoppedService.component?.className)
        // Destroying the service must also remove its notification.
        service.destroy()
        assertEquals(0, notes.allNotifications.size)
    }

    @Test
    fun frontAndScreenReport() {
        assertEquals("""resolved {"front":true}""", answer(activity.plugins.run("stay", "front", "{}")))
        // The channel string carries id 5, so each message the plugin sends shows up prefixed with
        // 5.
        assertEquals("resolved {}", answer(activity.plugins.run("stay", "screen", """{"channel":"__CHANNEL__:5"}""")))
        // Pausing and then resuming must report here false and then here true, in that order.
        start.pause().resume()
        assertEquals(listOf("""5 {"here":false}""", """5 {"here":true}"""), activity.plugins.messages)
    }

    @Test
    fun microphoneWithoutPermissionIsLeftOut() {
        stay("""{"line":"Talking","microphone":true}""")
        val service = Robolectric.buildService(StayService::class.java, app.nextStartedService).create().startCommand(0, 1).get()
        // Only the special-use type remains once the microphone is left out.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
    }
}
