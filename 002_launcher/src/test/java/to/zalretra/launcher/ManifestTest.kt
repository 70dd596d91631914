/*
 * The manifest and resources: the launcher starts with its theme, and each intent the code sends
 * resolves to the component the manifest declares.
 */
package to.zalretra.launcher

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each check asks the package manager about the app's own manifest, so a component that is renamed
 * or dropped there fails here.
 */
@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @Test
    fun startsWithThemeAndResolvesEachIntent() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        // setup() takes the activity through create, start and resume, so the theme it reports is
        // the one in force once it shows.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_launcher, activity.themeResId)
        // setPackage keeps resolution to this app, so another app's handler can't answer; the
        // helper gives the resolving activity's class name, or null when none matches, which then
        // fails the equality.
        fun activity(intent: Intent) = pm.resolveActivity(intent.setPackage(app.packageName), 0)?.activityInfo?.name
        val main = MainActivity::class.java.name
        assertEquals(main, activity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))
        assertEquals(main, activity(Intent("to.zalretra.launcher.action.WORLDS")))
        assertEquals(main, activity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x/a.zip"), "application/zip")))
        assertEquals(main, activity(Intent(Intent.ACTION_SEND).setType("text/plain")))
        val game = pm.getActivityInfo(ComponentName(app, "to.zalretra.launcher.game.GameActivity"), 0)
        assertEquals(R.style.Theme_launcher_Game, game.theme)
        // The game activity runs in its own process, named the package plus ":game".
        assertEquals("${app.packageName}:game", game.processName)
        // These lookups throw NameNotFoundException when the component is undeclared, so their
        // unused results still check the manifest.
        pm.getActivityInfo(ComponentName(app, "to.zalretra.launcher.account.AccountActivity"), 0)
        for (service in listOf("stay.StayService", "game.ToolService", "game.GameKeep"))
            pm.getServiceInfo(ComponentName(app, "to.zalretra.launcher.$service"), 0)
        pm.getReceiverInfo(ComponentName(app, "to.zalretra.launcher.update.UpdateReceiver"), 0)
        assertEquals("to.zalretra.launcher.files.LauncherDocumentsProvider", pm.resolveContentProvider("to.zalretra.launcher.documents", 0)?.name)
        assertEquals("androidx.core.content.FileProvider", pm.resolveContentProvider("to.zalretra.launcher.fileprovider", 0)?.name)
    }
}
