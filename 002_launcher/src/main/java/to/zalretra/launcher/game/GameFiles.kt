/*
 * Unpacks the game files listed in the assets into a directory under noBackupFilesDir and checks
 * them. The directory is named after a stamp of the list, so a changed list gets a new directory.
 * prepare reads and parses the list, then holds a thread monitor and a file lock while
 * prepareLocked works. prepareLocked either reuses a directory that has the marker and matching
 * files, or it wipes the root and copies each entry. It then makes the files read-only and writes
 * the marker last.
 */
package to.zalretra.launcher.game

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Verifies the game files listed in assets/game/files.txt and unpacks them into app storage.
 *
 * Every file is checked against its listed size and SHA-256 digest while it is copied, and an
 * already unpacked directory is checked again before it is reused.
 */
object GameFiles {
    private const val ASSETS = "game"
    private const val LIST = "$ASSETS/files.txt"

    /** Marker written once a directory is complete; it holds the list's stamp. */
    private const val READY = ".ready"

    /** Lock file that serializes unpacking across processes. */
    private const val LOCK = "game.lock"

    // Largest size a listed file may have.
    private const val MAX_SIZE = 512L * 1024 * 1024
    /**
     * parse rejects a list with no lines or with more lines than this.
     */
    private const val MAX_FILES = 4096

    /** Allowed relative paths: segments of safe characters that never start with a dot. */
    private val PATH =
        Regex("^[A-Za-z0-9_+-][A-Za-z0-9._+-]*(/[A-Za-z0-9_+-][A-Za-z0-9._+-]*)*$")

    /** One line of the file list. */
    class Entry(val sha256: String, val size: Long, val path: String)

    /**
     * The verified directory, unpacked if needed; null when the file list cannot be read.
     * Throws IllegalStateException when the list is malformed or a shipped game file does not
     * match it. The work is serialized within the process and, through a file lock, across
     * processes.
     */
    fun prepare(context: Context): File? {
        val bytes = try {
            context.assets.open(LIST).use { it.readBytes() }
        } catch (e: IOException) {
            // Only an unreadable list gives null; a malformed list or a mismatched file throws
            // instead.
            return null
        }
        val files = parse(bytes.toString(Charsets.UTF_8))
        // The first 16 of 64 hex digits, or 64 bits of the list's digest; any change to the list's
        // bytes gives a new directory name.
        val stamp = MessageDigest.getInstance("SHA-256").digest(bytes).hex().substring(0, 16)
        val root = File(context.noBackupFilesDir, ASSETS)
        // The monitor comes first because a channel lock is held per process: a second thread of
        // this process locking the same file would get OverlappingFileLockException instead of
        // waiting.
        synchronized(this) {
            RandomAccessFile(File(context.noBackupFilesDir, LOCK), "rw").use {
                // use releases the lock and closes the file on return or on any exception.
                it.channel.lock().use { return prepareLocked(context, files, stamp, root) }
            }
        }
    }

    private fun prepareLocked(
        context: Context,
        files: List<Entry>,
        stamp: String,
        root: File,
    ): File {
        val dir = File(root, stamp)
        // all stops at the first mismatch; every listed file is hashed again on each reuse.
        if (File(dir, READY).isFile && files.all { matches(dir, it) }) return dir
        // Everything under the root is removed; unpacked files are read-only, so they are made
        // writable first.
        root.listFiles()?.forEach { makeWritableTree(it); it.deleteRecursively() }
        dir.mkdirs()
        // A throwing copy leaves no marker, so the next call wipes and unpacks again.
        for (file in files) copy(context, dir, file)
        // Read-only subtree, and only then the marker: what says "ready" is complete.
        dir.walkBottomUp().forEach { if (it.isFile) it.setWritable(false, false) }
        File(dir, READY).writeText(stamp)
        return dir
    }

    /** One `<sha256> <size> <path>` line per file. */
    private fun parse(list: String): List<Entry> {
        val files = list.lineSequence()
            .filter { it.isNotEmpty() }
            .map {
                // limit 3: everything after the second space is the path.
                val parts = it.split(' ', limit = 3)
                // Only lower-case hex passes, which is the form hex() produces for comparison.
                if (parts.size != 3 || !parts[0].matches(Regex("^[0-9a-f]{64}$")))
                    throw IllegalStateException("bad game file list")
                val size = parts[1].toLongOrNull()
                // Size 0 is allowed, and negative or non-numeric sizes are rejected; for example,
                // a line of 64 hex digits, then 1024, then lib/x.jar gives size 1024 and path
                // lib/x.jar.
                if (size == null || size !in 0..MAX_SIZE || !PATH.matches(parts[2]))
                    throw IllegalStateException("bad game file list")
                Entry(parts[0], size, parts[2])
            }
            .toList()
        if (files.size !in 1..MAX_FILES) throw IllegalStateException("bad game file list")
        return files
    }

    /** The shipped original is opened and read exactly once: size and digest from one stream. */
    private fun copy(context: Context, dir: File, file: Entry) {
        val target = File(dir, file.path)
        // The path must stay inside the target directory.
        if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator))
            throw IllegalStateException("bad game file path")
        target.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        context.assets.open("$ASSETS/${file.path}").use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    // Stops while reading, so an oversized asset is never fully written; with 100
                    // listed bytes, the first 64 KiB read throws.
                    if (size > file.size) throw IllegalStateException("a game file is larger than listed")
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        // A file shorter than listed gets through the loop and is caught here.
        if (size != file.size || digest.digest().hex() != file.sha256)
            throw IllegalStateException("a game file does not match its list")
    }

    /** Size first, then the content digest. */
    private fun matches(dir: File, file: Entry): Boolean {
        val target = File(dir, file.path)
        // A missing file or a wrong length fails without hashing.
        if (!target.isFile || target.length() != file.size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        target.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex() == file.sha256
    }

    private fun makeWritableTree(tree: File) {
        // Owner-only write; top-down order makes each directory writable before its children, so
        // they can be deleted.
        tree.walkTopDown().forEach { it.setWritable(true, true) }
    }

    /**
     * Each byte becomes two lower-case hex digits; %x formats a negative Byte unsigned, so -1
     * gives "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
