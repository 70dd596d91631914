/*
 * The launcher's screen: it shows the web page, creates the plugins that the page calls through the
 * plugin runtime and hands them the activity results and permission answers that come back. A file
 * opened with the app (VIEW or SEND) is copied into cache/opened for the files plugin's opened
 * command, and whether this screen is shown goes to the stay plugin's screen channel.
 */
package to.zalretra.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.tauri.plugin.JSObject
import app.tauri.plugin.PluginManager
import to.zalretra.launcher.files.FilesPlugin
import to.zalretra.launcher.game.GamePlugin
import to.zalretra.launcher.stay.StayPlugin
import to.zalretra.launcher.update.UpdatePlugin
import to.zalretra.launcher.voice.VoicePlugin

class MainActivity : Activity() {
    lateinit var plugins: PluginManager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plugins = PluginManager(this).apply {
            register("files", FilesPlugin(this@MainActivity))
            register("update", UpdatePlugin(this@MainActivity))
            register("voice", VoicePlugin(this@MainActivity))
            register("stay", StayPlugin(this@MainActivity))
            register("game", GamePlugin(this@MainActivity))
        }
        setContentView(plugins.webView)
        takeOpened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeOpened(intent)
    }

    override fun onResume() {
        super.onResume()
        StayPlugin.screen(true)
    }

    override fun onPause() {
        StayPlugin.screen(false)
        super.onPause()
    }

    @Deprecated("Activity results still arrive here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        plugins.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        plugins.onRequestPermissionsResult(requestCode)
    }

    /** Copies the file the app was opened with off the main thread and notes its path or problem. */
    private fun takeOpened(intent: Intent?) {
        @Suppress("DEPRECATION")
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        Thread {
            val copied = try {
                FilesPlugin.copyIn(applicationContext, uri, 0, FilesPlugin.OPENED)
            } catch (e: Exception) {
                JSObject()
            }
            FilesPlugin.noteOpened(copied.optString("path"), copied.optString("problem"))
        }.start()
    }
}
