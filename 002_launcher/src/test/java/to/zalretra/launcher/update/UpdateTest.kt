/*
 * Update from the launcher's start: install writes a launcher APK from the app's storage into a
 * package installer session whose status reaches UpdateReceiver, metered and source answer from the
 * system, and an APK outside the app's storage or with another name is refused.
 */
package to.zalretra.launcher.update

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Writes 64 bytes counting 0 to 63, which is enough for a file to copy even though it is no
     * real APK.
     */
    private fun apk(folder: File, name: String) =
        File(folder, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64) { it.toByte() }) }

    /**
     * The path is placed raw into the JSON, so it must need no escaping.
     */
    private fun install(apk: File) = answer(activity.plugins.run("update", "install", """{"path":"${apk.path}"}"""))

    @Test
    fun installCommitsAndTheStatusAsksTheUser() {
        // Lets the app ask for installs, so install reaches the installer session.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("""resolved {"installing":true}""", install(apk(File(activity.filesDir, "updates"), "launcher-1.2.3.apk")))
        val installer = activity.packageManager.packageInstaller
        val session = installer.mySessions.single()
        assertEquals(activity.packageName, session.appPackageName)
        // Reads from the session's shadow the IntentSender the commit was given. Sending to it
        // plays the part of the package installer reporting back.
        val committed = ReflectionHelpers.getField<IntentSender>(Shadow.extract(installer.openSession(session.sessionId)), "statusReceiver")
        val confirm = Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
        // The installer reports a pending user action carrying the confirm intent, and the
        // receiver is expected to start that intent.
        committed.sendIntent(activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        // Runs the delivery of the status intent on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(activity.application).nextStartedActivity?.action)
    }

    @Test
    fun otherApksAreRefused() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The first APK sits beside the app's data folder rather than inside it, and the second
        // has the right place but a name other than launcher-.
        assertEquals("rejected IllegalStateException", install(apk(File(File(activity.applicationInfo.dataDir).parentFile, "updates"), "launcher-1.2.3.apk")))
        assertEquals("rejected IllegalStateException", install(apk(File(activity.filesDir, "updates"), "other-1.2.3.apk")))
        // Neither refused APK may leave an installer session behind.
        assertEquals(0, activity.packageManager.packageInstaller.mySessions.size)
    }

    @Test
    fun meteredAndSourceAnswerFromTheSystem() {
        // The expected value is read from the same service, so the test holds whatever network
        // state Robolectric reports.
        val metered = activity.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered
        assertEquals("""resolved {"metered":$metered}""", answer(activity.plugins.run("update", "metered", "{}")))
        // Setting the store's package as both installer and initiator makes source answer store
        // true.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertEquals("""resolved {"store":true}""", answer(activity.plugins.run("update", "source", "{}")))
    }
}
