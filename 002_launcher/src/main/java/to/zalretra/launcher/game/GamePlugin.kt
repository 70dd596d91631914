/*
 * The game's commands for the interface: start runs the tool (ToolService in ":tool", which takes
 * the pending tool.json) or the game screen (in ":game", kept alive by GameKeep); exit reports how
 * a game or tool process ended; device names the GPU, model, Android level and Vulkan answer;
 * oldWebView lays the old WebView notice over the screen; account opens the account page and
 * resolves with its outcome.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.content.Intent
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray
import to.zalretra.launcher.OldWebView
import to.zalretra.launcher.account.AccountActivity

@TauriPlugin
class GamePlugin(private val activity: Activity) : Plugin(activity) {

    /** Starts what [StartArgs.launch] names: "tool" or "game". */
    @Command
    fun start(invoke: Invoke) {
        try {
            when (invoke.parseArgs(StartArgs::class.java).launch) {
                "tool" -> activity.startService(Intent(activity, ToolService::class.java))
                "game" -> {
                    GameKeep.keep(activity, true)
                    activity.startActivity(Intent(activity, GameActivity::class.java))
                }
                else -> return invoke.reject("not a launch")
            }
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }

    /** How the process [ExitArgs.pid] ended; nothing when the system holds no record. */
    @Command
    fun exit(invoke: Invoke) {
        try {
            val found = GameExit.of(activity, invoke.parseArgs(ExitArgs::class.java).pid)
                ?: return invoke.resolve()
            invoke.resolve(JSObject().put("reason", found.reason).put("signal", found.signal)
                .put("frames", JSONArray(found.frames)))
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }

    @Command
    fun device(invoke: Invoke) {
        invoke.resolve(JSObject().put("gpu", GameDevice.gpu()).put("model", GameDevice.model())
            .put("android", GameDevice.android()).put("vulkan", VulkanCheck.answer())
            .put("build", VulkanCheck.build()))
    }

    /** Shows the old WebView notice for the current provider; shown is false when there is none. */
    @Command
    fun oldWebView(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(OldWebViewArgs::class.java)
            val words = OldWebView.Words(args.title, args.body, args.facts, args.store, args.settings, args.close, args.tip)
            val pkg = OldWebView.current(activity)?.first ?: return invoke.resolve(JSObject().put("shown", false))
            activity.runOnUiThread { OldWebView.show(activity, words, pkg) }
            invoke.resolve(JSObject().put("shown", true))
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }

    /** Opens the account page; the page's outcome resolves this call when it closes. */
    @Command
    fun account(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(AccountArgs::class.java)
            AccountActivity.open(activity, invoke, args.url, args.origin, args.ground)
        } catch (e: Exception) {
            invoke.reject(e.javaClass.simpleName)
        }
    }
}
