/*
 * The launcher's start here, where Robolectric plays the phone: it opens MainActivity (with a VIEW
 * of the file named by -Dopen, if any), runs each command of -Dcommands ("plugin.command {json}",
 * separated by ";"; "$path" stands for the last path a command gave, "write <text>" writes there,
 * "$files" for the app's files folder, "save <name> <text>" writes a file there, "wait <file>" waits
 * for a file and prints it) through the plugin runtime stand-in as the web page would, and prints
 * what each one resolved or rejected and what the plugins sent into channels. The services and
 * screens a command starts are created as the system would. See the README.
 */
package to.zalretra.launcher

import android.app.Activity
import android.app.Application
import android.app.Service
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import to.zalretra.launcher.game.GameActivityTest
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameActivityTest.ThermalPower::class])
class LauncherStart {
    @Test
    fun start() {
        System.setProperty("robolectric.createActivityContexts", "true")
        ShadowChoreographer.setPaused(true)
        val open = System.getProperty("open").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN)
        if (open.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(open).absoluteFile))
        // The system creates the manifest's providers at the start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var path = ""
        for (given in System.getProperty("commands").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val line = given.replace("\$path", path).replace("\$files", activity.filesDir.path)
            val name = line.substringBefore(" ")
            // "write <text>" writes into the last path a command gave, as the page would.
            if (name == "write") { File(path).writeText(line.substringAfter(" ")); println("wrote $path"); continue }
            // "save <name> <text>" leaves a file in the app's files, as the page does for a launch.
            if (name == "save") {
                val file = File(activity.filesDir, line.substringAfter(" ").substringBefore(" "))
                file.writeText(line.substringAfter(" ").substringAfter(" "))
                println("wrote $file")
                continue
            }
            if (name == "wait") { println(waitFor(File(line.substringAfter(" ")))); continue }
            val outcome = answer(activity.plugins.run(name.substringBefore("."), name.substringAfter("."), line.substringAfter(" ", "{}")))
            println("$name -> $outcome")
            startAll(activity.application)
            Regex("\"path\":\"([^\"]*)\"").find(outcome.orEmpty())?.let { path = it.groupValues[1].replace("\\/", "/") }
        }
        activity.plugins.messages.forEach { println("channel $it") }
        System.clearProperty("robolectric.createActivityContexts")
    }

    /** Up to twenty seconds for [file], the main thread running meanwhile; then its name and text. */
    private fun waitFor(file: File): String {
        val until = System.currentTimeMillis() + 20_000
        while (!file.isFile && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return "$file: " + (if (file.isFile) file.readText().trim() else "none")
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

        /** Creates the app's own services and screens that were started, as the system would. */
        @Suppress("UNCHECKED_CAST")
        fun startAll(app: Application) {
            val shadow = shadowOf(app)
            while (true) {
                val intent = shadow.nextStartedService ?: break
                val type = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            while (true) {
                val intent = shadow.nextStartedActivity ?: break
                if (intent.component?.packageName != app.packageName) continue
                Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            }
        }
    }
}
