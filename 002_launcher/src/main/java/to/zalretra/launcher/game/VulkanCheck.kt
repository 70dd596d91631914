/*
 * Loads the vkcheck library and calls its native read on a single background thread, started by
 * the first answer call. answer waits up to five seconds for that thread. Once it has finished,
 * answer caches the filtered result. On a timeout it returns an empty string, so later calls can
 * wait on the same thread again.
 */
package to.zalretra.launcher.game

import android.os.Build

/** Asks the native vkcheck library about the device's Vulkan, once per process, and gives the device's
 *  build fingerprint; both are cut down to printable ASCII. */
object VulkanCheck {
    /** The longest answer and fingerprint kept. */
    private const val MAX_ANSWER = 2048
    private const val MAX_FINGERPRINT = 200

    /** How long [answer] waits for the native read before giving up. */
    private const val READ_MS = 5_000L

    private val lock = Any()

    private var reading: Thread? = null

    /** What the reader thread brought back; empty when the read failed. */
    @Volatile private var text: String? = null

    @Volatile private var answer: String? = null

    /** The native library's answer, printable only; empty while the read has not finished after
     *  [READ_MS] or when there is none. */
    fun answer(): String {
        answer?.let { return it }

        // The lock makes concurrent first calls share one reader thread instead of each starting
        // its own.
        val reader = synchronized(lock) {
            reading ?: Thread({
                // A missing library or a failed read counts as no answer.
                val raw = try {
                    System.loadLibrary("vkcheck")
                    read()
                } catch (_: Throwable) {
                    null
                }
                text = raw.orEmpty()
            }, "vulkan-check").also { reading = it; it.start() }
        }

        reader.join(READ_MS)

        // A read still running is left alone and not cached, so a later call can still pick it up.
        if (reader.isAlive) return ""
        val raw = text ?: ""
        // Keeps only the characters from space through tilde, so a newline or a non-ASCII
        // character is dropped, then cuts the result to 2048 characters.
        val safe = raw.filter { it in ' '..'~' }.take(MAX_ANSWER)
        answer = safe
        return safe
    }

    /** The build fingerprint, printable characters only. */
    fun build(): String = Build.FINGERPRINT.orEmpty().filter { it in ' '..'~' }.take(MAX_FINGERPRINT)

    /** The native library's answer about the device's Vulkan. */
    @JvmStatic
    private external fun read(): String
}
