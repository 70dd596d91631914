/*
 * The launcher's start here, where Robolectric plays the phone: it opens MainActivity (with a VIEW
 * of the file named by -Dopen, if any), runs each command of -Dcommands ("plugin.command {json}",
 * separated by ";"; "$path" stands for the last path a command gave, "write <text>" writes there)
 * through the plugin runtime stand-in as the web page would, and prints what each
 * one resolved or rejected and what the plugins sent into channels. See the README.
 */
package to.zalretra.launcher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.tauri.plugin.Invoke
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LauncherStart {
    @Test
    fun start() {
        val open = System.getProperty("open").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN)
        if (open.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(open).absoluteFile))
        // The system creates the manifest's providers at the start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var path = ""
        for (given in System.getProperty("commands").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val line = given.replace("\$path", path)
            val name = line.substringBefore(" ")
            // "write <text>" writes into the last path a command gave, as the page would.
            if (name == "write") { File(path).writeText(line.substringAfter(" ")); println("wrote $path"); continue }
            val outcome = answer(activity.plugins.run(name.substringBefore("."), name.substringAfter("."), line.substringAfter(" ", "{}")))
            println("$name -> $outcome")
            Regex("\"path\":\"([^\"]*)\"").find(outcome.orEmpty())?.let { path = it.groupValues[1].replace("\\/", "/") }
        }
        activity.plugins.messages.forEach { println("channel $it") }
    }

    companion object {
        /** Waits up to ten seconds for the call's outcome, letting the main thread run meanwhile. */
        fun answer(invoke: Invoke): String? {
            val until = System.currentTimeMillis() + 10_000
            while (invoke.outcome == null && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return invoke.outcome
        }
    }
}
