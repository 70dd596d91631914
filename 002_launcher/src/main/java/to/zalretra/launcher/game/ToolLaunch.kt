/*
 * Parses a one-shot JSON description of a Java tool launch. take reads the pending file and
 * deletes it whatever happens. It then checks the version, resolves each path through
 * GameLaunch.own, and checks the main class and heap size before building a ToolLaunch. The two
 * optional messages fall back to built-in defaults when they are missing or unusable.
 */
package to.zalretra.launcher.game

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * What the tool service is handed to start a Java tool in its own process: read once from a pending file
 * named [NAME] and deleted as it is read.
 */
class ToolLaunch(
    val run: File,
    val dir: File,
    val classpath: List<String>,
    val main: String,
    val args: List<String>,
    val memoryMib: Int,
    /** Messages shown when the game's files are damaged or Java does not start; the file may carry its own. */
    val filesDamaged: String = DEFAULT_FILES_DAMAGED,
    val javaStartFailed: String = DEFAULT_JAVA_START_FAILED,
) {
    companion object {
        const val NAME = "tool.json"
        private const val FORMAT = 1
        private const val MAX_BYTES = 256 * 1024

        // Fallbacks for a file that carries no usable message.
        private const val DEFAULT_FILES_DAMAGED =
            "The game's files in the app are damaged or missing. Reinstall the app."
        private const val DEFAULT_JAVA_START_FAILED = "Java did not start in the installer's process."

        // The longest message accepted from the file.
        private const val MAX_MESSAGE = 256

        /**
         * Reads and deletes the pending [NAME]; null when there is none. A file that is too long, of
         * another format or out of bounds throws, and is deleted all the same.
         */
        fun take(context: Context): ToolLaunch? {
            val file = GameLaunch.pending(context, NAME)
            if (!file.isFile) return null
            val text = try {
                // The size is checked before reading, so an oversized file is never loaded. The
                // finally still deletes it, so a bad file is not read a second time.
                if (file.length() > MAX_BYTES) error("the step is too long")
                file.readText()
            } finally { file.delete() }
            // JSONObject and its get calls throw on malformed text or on a missing or mistyped
            // key, so only a file with every required field gets past here.
            val json = JSONObject(text)
            if (json.getInt("version") != FORMAT) error("another step format")
            val run = GameLaunch.own(context, json.getString("run"))
            val dir = GameLaunch.own(context, json.getString("dir"))
            val classpath = GameLaunch.strings(json.getJSONArray("classpath"))
                .map { GameLaunch.own(context, it).path }
            if (classpath.isEmpty()) error("no classpath")
            val main = json.getString("main")
            if (main.length > 256 || !GameLaunch.MAIN.matches(main)) error("not a main class")
            val memoryMib = json.getInt("memory_mib")
            // The bounds are inclusive: 256 and 4096 are accepted, while 255 or 4097 throw.
            if (memoryMib !in 256..4096) error("not a heap size")
            // Unlike the classpath entries, args are not passed through GameLaunch.own. Each
            // message goes through takeMessage, so one holding a newline (below ' ') or 257
            // characters is replaced by its fallback.
            return ToolLaunch(
                run,
                dir,
                classpath,
                main,
                GameLaunch.strings(json.getJSONArray("args")),
                memoryMib,
                takeMessage(json, "files_damaged", DEFAULT_FILES_DAMAGED),
                takeMessage(json, "java_start_failed", DEFAULT_JAVA_START_FAILED),
            )
        }

        /** The message under [key], or [fallback] when it is blank, too long or holds control characters. */
        private fun takeMessage(json: JSONObject, key: String, fallback: String): String =
            json.optString(key, fallback)
                .takeIf { message ->
                    message.isNotBlank() && message.length <= MAX_MESSAGE && message.none { it < ' ' }
                }
                ?: fallback
    }
}
