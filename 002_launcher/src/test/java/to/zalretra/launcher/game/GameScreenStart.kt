/*
 * What the game screen's tests share: the launcher, and a game of theirs (a small Java main that
 * prints its arguments and runs until a "stop" file appears in its folder) whose launch the game
 * command opens the screen with. Call end() after each test.
 */
package to.zalretra.launcher.game

import androidx.startup.InitializationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.MainActivity
import java.io.File
import javax.tools.ToolProvider

class GameScreenStart {
    val main: MainActivity = run {
        // Activities get their own context, which GamePace asks for its display.
        System.setProperty(CONTEXTS, "true")
        // GameClipboard looks every frame; frames then come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    val run = File(main.filesDir, "run").apply { mkdirs() }
    val dir = File(main.filesDir, "dir").apply { mkdirs() }

    /** Stops the game and drops the property, which other test classes must not see. */
    fun end() {
        File(dir, "stop").createNewFile()
        System.clearProperty(CONTEXTS)
    }

    /** Compiles the game, leaves its launch, runs the game command and builds the screen it starts. */
    fun open(args: JSONArray = JSONArray(), jvm: JSONArray = JSONArray()): ActivityController<GameActivity> {
        val classes = File(main.filesDir, "classes").apply { mkdirs() }
        val source = File(main.cacheDir, "Game.java")
        source.writeText("""public class Game { public static void main(String[] a) throws Exception {
            System.out.println("game " + String.join(" ", a));
            while (!new java.io.File("stop").exists()) Thread.sleep(20); } }""")
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, source.path))
        GameLaunch.pending(main, GameLaunch.GAME).writeText(JSONObject().put("version", 1).put("run", run.path)
            .put("dir", dir.path).put("classpath", JSONArray().put(classes.path)).put("main", "Game")
            .put("memory_mib", 256).put("args", args).put("jvm", jvm).toString())
        assertEquals("resolved {}", answer(main.plugins.run("game", "start", """{"launch":"game"}""")))
        return Robolectric.buildActivity(GameActivity::class.java, shadowOf(main.application).nextStartedActivity).setup()
    }

    private companion object {
        const val CONTEXTS = "robolectric.createActivityContexts"
    }
}
