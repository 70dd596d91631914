/*
 * The launcher's start here, where Robolectric plays the phone: it opens MainActivity (with a VIEW
 * of the file named by -Dopen, if any), runs each command of -Dcommands ("plugin.command {json}",
 * separated by ";") through the plugin runtime stand-in as the web page would, and prints what each
 * one resolved or rejected and what the plugins sent into channels. The other words are the host's
 * part: the page's files, the user's hands and the system's screens (see the README). The services
 * and screens a command starts are created as the system would; a screen outside the app prints as
 * "opens <action> <data>", and a command waiting on a screen or a prompt prints when it answers.
 * What the phone shows (its screens, notification, call audio and clipboard) prints as it changes;
 * the parts of the phone that Robolectric lacks are PhoneParts, PhoneStorage and FileApp.
 */
package to.zalretra.launcher

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.tauri.plugin.Invoke
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWebView
import to.zalretra.launcher.files.LauncherDocumentsProvider
import to.zalretra.launcher.game.GameActivity
import to.zalretra.launcher.game.GameActivityTest
import to.zalretra.launcher.game.GameHost
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameActivityTest.ThermalPower::class, PhoneStorageManager::class, PhoneInstallerSession::class, PhoneStorage.Resolver::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStart {
    /** The app's screens, the launcher's first and the top one last. */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private val main get() = screens.first().get() as MainActivity
    private val waiting = mutableListOf<Pair<String, Invoke>>()
    private var path = ""
    private var told = 0
    private var asked: Pair<ShadowActivity.IntentForResult, Invoke>? = null
    private var unknownApps = false
    private var copying = false
    private var notices = listOf<String>()
    private var audio = ""
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val fileApp by lazy { FileApp(main) }

    @Test
    fun start() {
        System.setProperty("robolectric.createActivityContexts", "true")
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        // The phone has a WebView provider and a gyroscope.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "60.0" })
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val open = System.getProperty("open").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN)
        if (open.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(PhoneStorage.document(File(open)))
        // The system creates the manifest's providers at the start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "to.zalretra.launcher.androidx-startup")
        Robolectric.buildContentProvider(LauncherDocumentsProvider::class.java).create()
        Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
        // The phone's speaker can take a call, and what the app puts on the clipboard prints.
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.addPrimaryClipChangedListener { if (!copying) println("clipboard ${clipboard.primaryClip?.getItemAt(0)?.text}") }
        Robolectric.buildContentProvider(PhoneStorage::class.java).create(PhoneStorage.info())
        screens += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shown()
        phone()
        for (given in System.getProperty("commands").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val line = given.replace("\$path", path).replace("\$files", main.filesDir.path).replace("\$data", main.applicationInfo.dataDir)
            val name = line.substringBefore(" ")
            val rest = line.substringAfter(" ", "")
            val numbers = rest.split(" ").mapNotNull { it.toFloatOrNull() }
            when (name) {
                // "write <text>" writes into the last path a command gave, as the page would.
                "write" -> { File(path).writeText(rest); println("wrote $path") }
                // "save <file> <text>" leaves a file, in the app's files unless the path is whole.
                "save" -> File(rest.substringBefore(" ")).let { if (it.isAbsolute) it else File(main.filesDir, it.path) }.apply {
                    parentFile!!.mkdirs(); writeText(rest.substringAfter(" ")); println("wrote $this")
                }
                "wait" -> println(waitFor(File(rest)))
                "answer" -> asked?.let { (screen, invoke) ->
                    asked = null
                    val chosen = Intent().setData(PhoneStorage.document(File(rest)))
                    // The save target screen makes the empty document it hands back.
                    if (rest.isNotEmpty() && screen.intent.action == Intent.ACTION_CREATE_DOCUMENT) File(rest).createNewFile()
                    shadowOf(main).receiveResult(screen.intent, if (rest.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, chosen)
                    settle(invoke)
                }
                // On the unknown-apps settings screen the user switches installs from the app on or off.
                "allow", "deny" -> if (unknownApps) shadowOf(main.packageManager).setCanRequestPackageInstalls(name == "allow")
                // The permission prompt is a screen of the system's too, which answers with extras.
                else asked?.let { (screen, invoke) ->
                    asked = null
                    val names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                    if (name == "allow") shadowOf(main.application).grantPermissions(*names)
                    val answers = IntArray(names.size) { if (name == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                    shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers))
                    settle(invoke)
                }
                "leave" -> screens.first().pause().stop()
                "return" -> screens.first().start().resume()
                "back" -> press(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD)
                "key" -> press(KeyEvent.keyCodeFromString("KEYCODE_$rest"), if (rest.startsWith("BUTTON_")) InputDevice.SOURCE_GAMEPAD else InputDevice.SOURCE_KEYBOARD)
                "tap", "drag" -> touch(numbers[0], numbers[1], numbers.getOrElse(2) { numbers[0] }, numbers.getOrElse(3) { numbers[1] })
                "turn" -> turn(numbers)
                "shot" -> shot(File(rest).absoluteFile)
                "go" -> go(rest)
                "copy" -> { copying = true; clipboard.setPrimaryClip(ClipData.newPlainText("copied", rest)); copying = false }
                "browse" -> fileApp.browse(rest)
                "read", "edit", "new", "rename", "delete" -> fileApp.act(name, rest)
                else -> {
                    val invoke = main.plugins.run(name.substringBefore("."), name.substringAfter("."), rest.ifEmpty { "{}" })
                    waiting += name to invoke
                    settle(invoke)
                    shadowOf(main).nextStartedActivityForResult?.let { asked = it to invoke }
                }
            }
            follow()
            if (name in listOf("tap", "drag", "turn")) host()
        }
        waiting.forEach { answer(it.second) }
        follow()
        waiting.forEach { (name, _) -> println("$name -> null") }
        System.clearProperty("robolectric.createActivityContexts")
    }

    /** Up to ten seconds for [invoke]'s outcome, unless a screen or a prompt opened first. */
    private fun settle(invoke: Invoke) = answer(invoke) { shadowOf(main.application).peekNextStartedActivity() != null }

    /** Creates what was started, closes finished screens, and prints outcomes and channel messages. */
    private fun follow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        startAll(main.application, ::open, ::serve) { opened ->
            println("opens ${opened.action} ${opened.data ?: opened.clipData?.getItemAt(0)?.uri ?: ""}")
            unknownApps = opened.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
            // The file app lists the folder of the app's own documents provider.
            val folder = opened.data?.takeIf { it.authority == LauncherDocumentsProvider.authority(main) } ?: return@startAll
            fileApp.list(DocumentsContract.getDocumentId(folder))
        }
        // A service stopped by the app or by itself is destroyed.
        while (true) services.remove((shadowOf(main.application).nextStoppedService ?: break).component!!.className)?.destroy()
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
        while (screens.last().get().run { isFinishing && !isDestroyed }) {
            close()
            if (!main.isDestroyed) { screens.last().start().resume(); shown() }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waiting.removeAll { (name, invoke) ->
            val outcome = invoke.outcome ?: return@removeAll false
            println("$name -> $outcome")
            Regex("\"path\":\"([^\"]*)\"").find(outcome)?.let { path = it.groupValues[1].replace("\\/", "/") }
            true
        }
        main.plugins.messages.drop(told).forEach { println("channel $it"); told++ }
        phone()
    }

    /** Prints the notifications and the call audio when they changed. */
    private fun phone() {
        val manager = main.getSystemService(NotificationManager::class.java)
        val now = shadowOf(manager).allNotifications.map { "${manager.getNotificationChannel(it.channelId)?.name}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        if (now != notices) (now - notices.toSet()).ifEmpty { listOf("gone") }.forEach { println("notice $it") }
        notices = now
        val sound = main.application.getSystemService(AudioManager::class.java)
        val heard = "audio mode ${sound.mode} speaker ${sound.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}"
        if (audio.isNotEmpty() && heard != audio) println(heard)
        audio = heard
    }

    /** Opens one of the app's screens over the others; a single-task screen that is open takes the intent, those above it closing. */
    private fun open(intent: Intent) {
        val at = screens.indexOfFirst { it.get().componentName == intent.component }
        if (at >= 0 && main.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // A screen in front is paused for the intent; one beneath was stopped and starts again.
            if (at == screens.size - 1) screens[at].pause().newIntent(intent).resume()
            else { while (screens.size > at + 1) close(); screens[at].newIntent(intent).start().resume() }
        } else {
            screens.last().pause().stop()
            screens += setup(intent)
        }
        shown()
    }

    /** Prints the screen in front, with the action of the intent that it was last given. */
    private fun shown() = screens.last().get().let { println("screen ${it.javaClass.simpleName} ${it.intent.action.orEmpty()}".trim()) }

    /** Hands a start to the app's service that runs, or creates it. */
    private fun serve(intent: Intent) {
        services.getOrPut(intent.component!!.className) { create(intent) }.withIntent(intent).startCommand(0, 1)
    }

    /** Closes the top screen; the launcher's is kept as closed. */
    private fun close() {
        val top = if (screens.size > 1) screens.removeAt(screens.size - 1) else screens[0]
        top.pause().stop().destroy()
        println("closes ${top.get().javaClass.simpleName}")
    }

    /** The page on the top screen goes to [address], as a link or a redirect would, through the screen's WebView client. */
    private fun go(address: String) {
        val web = screens.last().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = Uri.parse(address)
        val client = shadowOf(web).webViewClient
        val link = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (!client.shouldOverrideUrlLoading(web, link)) { web.loadUrl(address); client.onPageStarted(web, address, null) }
        println("went ${web.url}")
    }

    /** The top screen's window and the windows shown over it, lowest first. */
    private fun windows(): List<View> {
        val top = screens.last().get()
        fun owner(view: View): Activity? = generateSequence(view.context) { (it as? android.content.ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
        return listOf(top.window.decorView) + WindowManagerGlobal.getInstance().windowViews.filter { it !== top.window.decorView && owner(it) === top }
    }

    /** A key pressed and let go on the top window; on the game screen, what the host got after each. */
    private fun press(code: Int, source: Int) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            windows().last().dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, source))
            if (code != KeyEvent.KEYCODE_BACK) host()
        }
    }

    /** A finger down at ([x1], [y1]), moved in steps to ([x2], [y2]) and lifted, on the top window. */
    private fun touch(x1: Float, y1: Float, x2: Float, y2: Float) {
        val window = windows().last()
        val at = IntArray(2).also { window.getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        val steps = if (x1 == x2 && y1 == y2) 1 else 10
        for (i in 0..steps) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val x = x1 + (x2 - x1) * i / steps - at[0]
            val y = y1 + (y2 - y1) * i / steps - at[1]
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The gyroscope reads [rates] (rad/s) for half a second. */
    private fun turn(rates: List<Float>) {
        val sensors = main.getSystemService(SensorManager::class.java)
        val gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        repeat(25) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(rates.toFloatArray()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** What reached the game host last: its key, gamepad buttons, pointer action and place. */
    private fun host() {
        if (screens.last().get() !is GameActivity) return
        val last = IntArray(6).also { GameHost.swaps(it) }
        val key = KeyEvent::class.java.fields.firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == last[1] }?.name
        println("host key $key buttons ${last[2]} pointer ${last[3]} at ${Float.fromBits(last[4])} ${Float.fromBits(last[5])}")
    }

    /** Saves the top screen, with the windows shown over it, as a PNG picture. */
    private fun shot(file: File) {
        val windows = windows()
        val picture = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        for (window in windows) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile!!.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot $file")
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
        /** Waits up to ten seconds for the call's outcome, or until [opened], letting the main thread run meanwhile. */
        fun answer(invoke: Invoke, opened: () -> Boolean = { false }): String? {
            val until = System.currentTimeMillis() + 10_000
            while (invoke.outcome == null && System.currentTimeMillis() < until && !opened()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return invoke.outcome
        }

        /**
         * Hands each start of the app's own services to [serve] and of its own screens to [own], which
         * create them as the system would, and each intent for a screen outside the app to [outside].
         */
        fun startAll(app: Application, own: (Intent) -> Unit = { setup(it) }, serve: (Intent) -> Unit = { create(it).startCommand(0, 1) }, outside: (Intent) -> Unit = {}) {
            val shadow = shadowOf(app)
            while (true) serve(shadow.nextStartedService ?: break)
            while (true) {
                val intent = shadow.nextStartedActivity ?: break
                if (intent.component?.packageName != app.packageName) { outside(intent); continue }
                own(intent)
            }
        }

        /** The app's service that [intent] names, created. */
        @Suppress("UNCHECKED_CAST")
        fun create(intent: Intent): ServiceController<Service> =
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()

        /** The app's screen that [intent] names, created and shown. */
        @Suppress("UNCHECKED_CAST")
        fun setup(intent: Intent): ActivityController<Activity> =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }
}
