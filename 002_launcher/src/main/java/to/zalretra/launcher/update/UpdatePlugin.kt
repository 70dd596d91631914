/*
 * Lets the interface install a downloaded update and query the conditions for it. The install
 * command checks the path with ownApk and resolves early if the app may not request installs.
 * Otherwise it streams the file into a full-install package installer session limited to this
 * app's package, and commits it with a broadcast PendingIntent aimed at UpdateReceiver, which
 * handles the resulting status. The metered and source commands answer from the connectivity
 * service and from the recorded installer, the latter through fromStore.
 */
package to.zalretra.launcher.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.File
import java.io.FileInputStream
import java.io.IOException

@TauriPlugin
class UpdatePlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Installs the downloaded APK through a package installer session; the result arrives at
     * UpdateReceiver.
     *
     * When installs from this app aren't allowed, resolves with installing false, and opens the
     * settings page only if ask is set.
     */
    @Command
    fun install(invoke: Invoke) {
        try {
        val args = invoke.parseArgs(InstallArgs::class.java)
        val context = activity.applicationContext
        // When the path fails a check, ownApk throws before any other work, and the outer catch
        // rejects with IllegalStateException, the class that error(...) throws.
        val apk = ownApk(context, args.path)
        val installer = context.packageManager.packageInstaller

        // Without this per-app permission to install unknown apps, no session is created.
        if (!context.packageManager.canRequestPackageInstalls()) {
            if (args.ask) {
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
                // The settings page opens on the UI thread, and the call resolves at once without
                // waiting for the user's choice.
                activity.runOnUiThread { activity.startActivity(settings) }
            }
            invoke.resolve(JSObject().put("installing", false))
            return
        }

        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // Only an update of this app's own package is accepted.
        params.setAppPackageName(context.packageName)
        // The declared size equals the length written below; ownApk has already checked that it is
        // between 1 byte and MOST_BYTES.
        params.setSize(apk.length())

        // A created session must be committed or abandoned, and the inner catch abandons it on any
        // failure.
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite("launcher.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session commits.
                    session.fsync(out)
                }
                // This is an explicit intent to the receiver component, also limited to this
                // package.
                val intent = Intent(context, UpdateReceiver::class.java)
                    .setPackage(context.packageName)
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                val pending = PendingIntent.getBroadcast(
                    context,
                    id,
                    intent,
                    // Mutable so the installer can add its status extras.
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0
                )
                // commit returns at once and the outcome arrives later as a broadcast, so
                // installing true means only that the session was handed over.
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // A failed session is discarded.
            installer.abandonSession(id)
            // The exception is rethrown so that the outer catch rejects the call.
            throw e
        }
        invoke.resolve(JSObject().put("installing", true))
        } catch (e: Exception) {
            // Only the exception's class name is reported.
            invoke.reject(e.javaClass.simpleName)
        }
    }

    /** Whether the active network is metered. */
    @Command
    fun metered(invoke: Invoke) {
        // If the service is unavailable, the answer is false.
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        invoke.resolve(
            JSObject().put(
                "metered",
                manager?.isActiveNetworkMetered ?: false
            )
        )
    }

    /** Whether the app was installed by a store. */
    @Command
    fun source(invoke: Invoke) {
        invoke.resolve(JSObject().put("store", fromStore(activity.applicationContext)))
    }

    companion object {
        // The largest APK accepted for install.
        private const val MOST_BYTES = 512L * 1024 * 1024

        // A launcher APK name: "launcher-", a version, ".apk".
        private val NAME = Regex("^launcher-[0-9][0-9A-Za-z.+-]{0,39}\\.apk$")

        /**
         * True when the installer is one of the known stores or any app that is not a system app.
         * False when there is no other installer or anything fails.
         */
        fun fromStore(context: Context): Boolean {
            try {
                val pm = context.packageManager
                val name = context.packageName
                @Suppress("DEPRECATION")
                val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // getInstallSourceInfo exists from Android 11, and older versions use the
                    // deprecated lookup.
                    pm.getInstallSourceInfo(name).installingPackageName
                } else {
                    pm.getInstallerPackageName(name)
                }
                // An unknown installer, or the app recorded as its own installer, counts as not
                // from a store.
                if (installer == null || installer == name) {
                    return false
                }
                if (installer in SYSTEM_STORES) {
                    return true
                }
                // Any other installer counts as a store unless it is a system app or an updated
                // system app. If the installer is no longer present, getApplicationInfo throws,
                // and the catch turns that into false.
                val flags = pm.getApplicationInfo(installer, 0).flags
                return (flags and (ApplicationInfo.FLAG_SYSTEM or
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
            } catch (e: Exception) {
                return false
            }
        }

        /** Stores that count as stores even when they are system apps. */
        private val SYSTEM_STORES = setOf(
            "com.android.vending",
            "com.sec.android.app.samsungapps",
            "com.huawei.appmarket",
            "ru.vk.store",
            "com.xiaomi.mipicks",
            "com.xiaomi.market",
            "com.heytap.market",
            "com.oppo.market",
            "com.bbk.appstore",
            "com.hihonor.appmarket",
            "com.amazon.venezia",
        )

        /**
         * Returns the canonical file only when the path names a launcher APK directly inside an
         * "updates" folder within the app's data directory. Canonicalising resolves ".." and
         * symlinks before the checks.
         */
        @Throws(IOException::class)
        fun ownApk(context: Context, path: String): File {
            // Relative paths and paths containing a NUL character are refused before any file
            // access.
            if (!path.startsWith("/") || path.contains('\u0000')) {
                error("not an absolute path")
            }
            // Both paths are canonical, so the prefix test compares resolved paths. The added
            // separator matters: with dataDir /d/app, the path /d/apps/updates/f would otherwise
            // pass.
            val dataDir = File(context.applicationInfo.dataDir).canonicalFile
            val apk = File(path).canonicalFile
            if (!apk.path.startsWith(dataDir.path + File.separator)) {
                error("a path outside the app")
            }
            // The name is checked after canonicalising, so a symlink must itself resolve to a file
            // with a matching name.
            if (!NAME.matches(apk.name) || apk.name.contains("..")) {
                error("not a launcher APK")
            }
            // Only the immediate parent is checked, so a folder named updates at any depth under
            // the data directory passes.
            if (apk.parentFile?.name != "updates") {
                error("not the updates folder")
            }
            // A regular file, not empty and no larger than MOST_BYTES.
            val size = apk.takeIf(File::isFile)?.length() ?: -1L
            if (size < 1 || size > MOST_BYTES) {
                error("not an APK file")
            }
            return apk
        }
    }
}
