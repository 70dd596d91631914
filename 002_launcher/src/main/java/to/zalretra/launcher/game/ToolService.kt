/*
 * Runs one Java tool per process. The first start command spawns a thread that takes the pending
 * ToolLaunch, writes this pid to game.pid, prepares the game files and calls GameHost.start with
 * heap, classpath, temp and home flags. Results reach other processes only through files in the
 * run folder, each written through a rename. On a failure, game.out and game.exit are written and
 * the process kills itself.
 */
package to.zalretra.launcher.game

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Runs a [ToolLaunch] in this service's process: takes the pending launch, marks the run with this
 * process's pid, prepares the game's files and starts Java. A failure is written into the run's folder
 * and ends the process.
 */
class ToolService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only one tool per process; it runs on its own thread, off the main one.
        if (!started) {
            started = true
            Thread({ run() }, "tool-start").start()
        }

        // With START_NOT_STICKY the system does not recreate the service after killing its process
        // unless new start intents are pending.
        return START_NOT_STICKY
    }

    /** Takes the launch and starts it; without a readable launch the process just ends. */
    private fun run() {
        val tool = try {
            ToolLaunch.take(this)
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            Log.e(TAG, "the step is not right: ${e.javaClass.simpleName}")
            null
        } ?: run {
            // Without a launch there is no known run folder, so no result files can be written and
            // the process simply ends.
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        // The run is watched through this process from now on.
        File(tool.run, "game.pid").writeAtomically(android.os.Process.myPid().toString() + "\n")

        val lib = try {
            GameFiles.prepare(this)
        } catch (e: Exception) {
            Log.e(TAG, "the game's files are not right: ${e.javaClass.simpleName}")
            null
        } ?: return fail(tool, tool.filesDamaged)

        // The private home and the cache directory are passed both as Java properties and as HOME
        // and TMPDIR environment entries.
        val home = File(filesDir, "game-home").apply { mkdirs() }
        val flags = buildList {
            add("-Xmx${tool.memoryMib}m")
            add("-Djava.class.path=" + tool.classpath.joinToString(":"))
            add("-Djava.io.tmpdir=${cacheDir.path}")
            add("-Duser.home=${home.path}")
            add("-Djava.awt.headless=true")
            add("-XX:-UsePerfData")
            add("-XX:+DisableAttachMechanism")
            add("-XX:+UseSerialGC")
        }
        // A non-zero result means Java did not start.
        val code = GameHost.start(
            File(lib, "jre").path,
            arrayOf("HOME=${home.path}", "TMPDIR=${cacheDir.path}"),
            flags.toTypedArray(),
            tool.main,
            tool.args.toTypedArray(),
            tool.dir.path,
            tool.run.path,
            false,
        )
        // Only a non-zero code writes the failure files; on zero the thread just returns.
        if (code != 0) fail(tool, tool.javaStartFailed)
    }

    /** Writes [message] and exit code 2 into the run's folder and ends the process. */
    private fun fail(tool: ToolLaunch, message: String) {
        File(tool.run, "game.out").writeAtomically(message + "\n")
        File(tool.run, "game.exit").writeAtomically("2\n")
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /** Writes to a ".part" file first and renames it into place, so readers never see half a file. */
    private fun File.writeAtomically(text: String) = try {
        // An IOException while writing the .part file is logged, and the target file is left as it
        // was.
        File("$path.part").also { it.writeText(text) }.renameTo(this)
    } catch (e: IOException) {
        Log.e(TAG, "the run's folder cannot be written")
    }

    /**
     * started lives in the companion rather than the instance, so a recreated service object in
     * the same process still sees a tool already running.
     */
    companion object {
        private const val TAG = "tool"

        /** Whether the tool has been started in this process. */
        @Volatile
        private var started = false
    }
}
