/*
 * The game commands from the launcher's start: a tool.json runs its main class through ToolService
 * and the host stand-in, a heap out of bounds starts nothing, exit reports a recorded end, device
 * names the phone, oldWebView lays its notice over the screen, and account resolves when its page
 * closes.
 */
package to.zalretra.launcher.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.startup.InitializationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.LauncherStart.Companion.startAll
import to.zalretra.launcher.MainActivity
import to.zalretra.launcher.R
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

@RunWith(RobolectricTestRunner::class)
class GameCommandsTest {
    /**
     * Runs the androidx startup provider before building MainActivity, as the app's own start
     * does. Each test gets a fresh activity.
     */
    private val activity = run {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * answer renders the plugin call's result as text such as "resolved {...}", which the
     * assertions compare whole.
     */
    private fun game(command: String, json: String = "{}") = answer(activity.plugins.run("game", command, json))

    /** A jar of one main class that prints its argument and ends with status 3. */
    private fun jar(): File {
        // Compiles Tool.java with the JDK compiler that runs the tests. The class prints its first
        // argument and exits with 3.
        val classes = File(activity.cacheDir, "classes").apply { mkdirs() }
        File(classes, "Tool.java").writeText("""public class Tool { public static void main(String[] a) {
            System.out.println("tool " + a[0]); System.exit(3); } }""")
        // A result of 0 means compilation succeeded, leaving Tool.class beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, File(classes, "Tool.java").path))
        val jar = File(activity.filesDir, "tool.jar")
        // The jar holds a single root entry and no manifest; tool.json names the main class
        // instead.
        JarOutputStream(jar.outputStream()).use { it.putNextEntry(JarEntry("Tool.class")); it.write(File(classes, "Tool.class").readBytes()) }
        return jar
    }

    /** Leaves a tool.json of [memoryMib] and starts the tool as the page does; the run folder. */
    private fun tool(memoryMib: Int): File {
        // Each tool runs in a new ":tool" process, where nothing has started yet.
        ReflectionHelpers.setStaticField(ToolService::class.java, "started", false)
        // The launch's "dir" is filesDir and its output goes to this run folder, which the tests
        // then inspect.
        val run = File(activity.filesDir, "run").apply { mkdirs() }
        GameLaunch.pending(activity, ToolLaunch.NAME).writeText(JSONObject().put("version", 1).put("run", run.path)
            .put("dir", activity.filesDir.path).put("classpath", JSONArray().put(jar().path)).put("main", "Tool")
            .put("memory_mib", memoryMib).put("args", JSONArray().put("done")).toString())
        // The command resolves once the tool launch is accepted. startAll is then given the
        // application, after which the tests expect the tool's results in the run folder.
        assertEquals("resolved {}", game("start", """{"launch":"tool"}"""))
        startAll(activity.application)
        return run
    }

    /**
     * Unlike GameActivityTest's wait, this one waits only for the file to exist, not for content.
     */
    private fun waitFor(file: File): String {
        val until = System.currentTimeMillis() + 20_000
        while (!file.isFile && System.currentTimeMillis() < until) Thread.sleep(20)
        return file.readText()
    }

    @Test
    fun toolRunsItsMainClassIntoTheRunFolder() {
        val run = tool(256)
        // game.exit carries the tool's own status 3, and game.out carries its printed line.
        assertEquals("3\n", waitFor(File(run, "game.exit")))
        assertEquals("tool done\n", File(run, "game.out").readText())
        // The process id is recorded as well; a value above 1 shows a real child process wrote it.
        assertEquals(true, File(run, "game.pid").readText().trim().toInt() > 1)
    }

    @Test
    fun aDamagedGameFileIsUnpackedAgain() {
        // prepare returns the unpacked folder. Its jre/release is compared before damage and after
        // the second prepare.
        val release = File(GameFiles.prepare(activity)!!, "jre/release")
        val shipped = release.readText()
        // Made writable first so writeText can overwrite it.
        release.setWritable(true)
        release.writeText("damaged")
        assertEquals(shipped, File(GameFiles.prepare(activity)!!, "jre/release").readText())
    }

    @Test
    fun aHeapOutOfBoundsStartsNothing() {
        // A heap of 100 MiB is refused, whereas 256 runs in the first test.
        val run = tool(100)
        // There is no file to wait for, so a fixed second passes. The run folder stays empty, yet
        // the pending launch is still consumed.
        Thread.sleep(1_000)
        assertEquals(emptyList<String>(), run.list()!!.toList())
        assertFalse(GameLaunch.pending(activity, ToolLaunch.NAME).exists())
    }

    /**
     * Encodes a protobuf varint: seven bits per byte, low bits first, with the high bit set on all
     * but the last byte. For 300: 0x2C | 0x80 = 0xAC, then 300 ushr 7 = 2, giving AC 02.
     */
    private fun varint(value: Int): ByteArray =
        if (value < 0x80) byteArrayOf(value.toByte()) else byteArrayOf((value and 0x7f or 0x80).toByte()) + varint(value ushr 7)
    /**
     * Writes a length-delimited field: the key uses wire type 2, then the length, then the bytes.
     */
    private fun field(number: Int, body: ByteArray) = varint(number shl 3 or 2) + varint(body.size) + body
    /**
     * Writes a varint field with wire type 0.
     */
    private fun field(number: Int, value: Int) = varint(number shl 3) + varint(value)
    /**
     * Nests a file name as field 6 inside a field 4 entry. Thread entries below are built from
     * these.
     */
    private fun frame(file: String) = field(4, field(6, file.toByteArray()))

    /**
     * Queues an exit record for this uid under the ":game" process name, with an optional trace
     * stream that tests read as the tombstone.
     */
    private fun record(pid: Int, reason: Int, status: Int, trace: ByteArray? = null) =
        shadowOf(activity.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setPid(pid).setRealUid(Process.myUid()).setPackageUid(Process.myUid())
                .setProcessName("${activity.packageName}:game").setReason(reason).setStatus(status)
                .setTraceInputStream(trace?.inputStream()).build())

    @Test
    fun exitReportsTheRecordedEndOrNothing() {
        // A process killed by signal 9 reports reason "signaled", the signal and an empty frame
        // list.
        record(4321, ApplicationExitInfo.REASON_SIGNALED, 9)
        assertEquals("""resolved {"reason":"signaled","signal":9,"frames":[]}""", game("exit", """{"pid":4321}"""))
        // A pid with no record resolves empty.
        assertEquals("resolved {}", game("exit", """{"pid":4322}"""))
        // A native crash names the files of the crashing thread's frames, from its tombstone.
        record(4323, ApplicationExitInfo.REASON_CRASH_NATIVE, 11, field(6, 7) +
            field(16, field(1, 8) + field(2, frame("/system/lib64/libother.so"))) +
            field(16, field(1, 7) + field(2, frame("/system/lib64/libc.so") + frame("base.apk!libgame.so"))))
        // Field 6 names thread 7 and field 16 maps thread ids to frames, so thread 8's libother.so
        // is left out. libc.so is reduced to its file name, and the base.apk entry shows as "?".
        assertEquals("""resolved {"reason":"crash_native","signal":11,"frames":["libc.so","?"]}""", game("exit", """{"pid":4323}"""))
    }

    @Test
    fun deviceNamesModelAndAndroidLevel() {
        // Strips "resolved " to parse the JSON body.
        val device = JSONObject(game("device")!!.removePrefix("resolved "))
        assertEquals(GameDevice.model() to Build.VERSION.SDK_INT, device.getString("model") to device.getInt("android"))
        assertEquals(true, device.getString("model").contains(Build.MODEL))
    }

    @Test
    fun oldWebViewShowsItsNoticeWithItsPicture() {
        val words = """{"title":"Old","body":"Update it","close":"Close","store":"Store","tip":"Tip","facts":"Facts","settings":"Settings"}"""
        // Without a WebView package set, no notice is shown. Once version 60.0 is set, it is
        // shown.
        assertEquals("""resolved {"shown":false}""", game("oldWebView", words))
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "60.0" })
        assertEquals("""resolved {"shown":true}""", game("oldWebView", words))
        // Runs the posted work that adds the notice's views.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Walks the view tree level by level until a level has no children. single() requires
        // exactly one ImageView anywhere in it.
        val picture = generateSequence(listOf<View>(content)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount) { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.zalretra_think, shadowOf(picture.drawable).createdFromResId)
    }

    @Test
    fun accountResolvesWhenItsPageCloses() {
        // The call stays pending; idling lets it start the account page, which is built from the
        // next started intent.
        val call = activity.plugins.run("game", "account", """{"url":"https://account.test/app/login","origin":"https://account.test"}""")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val page = Robolectric.buildActivity(to.zalretra.launcher.account.AccountActivity::class.java,
            shadowOf(activity.application).nextStartedActivity).setup()
        val web = page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // Reporting a page start at the "/app/done" address makes the page finish.
        shadowOf(web).webViewClient.onPageStarted(web, "https://account.test/app/done", null)
        assertEquals(true, page.get().isFinishing)
        page.pause().stop().destroy()
        // The call resolves only after the page is destroyed, carrying the done address with its
        // slashes written as \/.
        assertEquals("""resolved {"done":"https:\/\/account.test\/app\/done"}""", answer(call))
    }
}
