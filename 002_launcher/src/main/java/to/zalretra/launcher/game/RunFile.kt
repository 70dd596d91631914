/*
 * Writes text to a sibling temporary file and renames it over the target; now does this on the
 * calling thread under a lock, and later queues it on one daemon thread, calling failed there when
 * now returns false.
 */
package to.zalretra.launcher.game

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Writes of small text files through a temporary file and a rename,
 * so a reader never sees a torn record.
 */
object RunFile {
    /**
     * A fresh suffix per call keeps a temporary file left by an earlier call from being reused.
     */
    private val serial = AtomicLong()

    /** A single thread: two writes run in order. */
    private val writer =
        Executors.newSingleThreadExecutor { Thread(it, "run-file").apply { isDaemon = true } }

    /**
     * Writes [text] to [file] synchronously; false when it couldn't.
     */
    @Synchronized
    fun now(file: File, text: String): Boolean {
        val temp = File("${file.path}.part-${serial.incrementAndGet()}")
        return try {
            temp.writeText(text)
            // renameTo reports failure by returning false, not by throwing.
            if (temp.renameTo(file)) {
                true
            } else {
                // The temporary file isn't left behind.
                temp.delete()
                false
            }
        } catch (_: IOException) {
            temp.delete()
            false
        }
    }

    /**
     * Пишет асинхронно, на отдельном потоке; [failed] вызывается,
     * если записать не удалось.
     */
    fun later(file: File, text: String, failed: () -> Unit) {
        writer.execute { if (!now(file, text)) failed() }
    }
}
