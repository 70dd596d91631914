/*
 * Turns the system's record of how the game or tool process died into a reason word, a signal
 * number and a short list of native frames. `of` (Android 11 and later) picks the record for a
 * pid, and `describe` maps it. For native crashes on Android 12 and later, `describe` passes the
 * tombstone stream to `crashFrames`. `crashFrames` reads at most `MAX_TRACE` bytes through
 * `readNBytesCompat` and walks the protobuf with `Proto`, which parses fields in place without
 * building messages.
 */
package to.zalretra.launcher.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Regex

/**
 * How the game's process ended, as the system recorded it.
 */
object GameExit {
  /** One exit: why the process went, the signal that ended it (0 when none), and, for a native crash, the files of the crashing thread's frames. */
  class Found(val reason: String, val signal: Int, val frames: List<String>)

  /**
   * Why [pid], the game's or tool's process, ended; null before Android 11, or when the system holds no record of it.
   *
   * The first matching record is taken; `realUid` binds it to this app's user.
   */
  fun of(context: Context, pid: Int): Found? {
    /**
     * Before Android 11 the history API is absent; pids 0 and 1 are never looked up.
     */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || pid <= 1) return null
    /**
     * Asks for at most 4 recent records for this pid, then keeps the first whose process name ends
     * in ":game" or ":tool".
     */
    val entry = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
      .getHistoricalProcessExitReasons(context.packageName, pid, 4)
      .firstOrNull { it.pid == pid && it.realUid == Process.myUid() && (it.processName.endsWith(":game") || it.processName.endsWith(":tool")) }
      ?: return null
    return describe(entry)
  }

  /** The exit reason as a word rather than the platform's number. */
  private fun word(reason: Int) = when (reason) {
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
    // Both package changes map to "package_updated", both user actions map to "user", and any
    // other code maps to "other".
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
    ApplicationExitInfo.REASON_USER_REQUESTED,
    ApplicationExitInfo.REASON_USER_STOPPED -> "user"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "resources"
    else -> "other"
  }

  /** What a frame's file name must look like to be reported as it is. */
  private val FILE = Regex("^[A-Za-z0-9._+-]{1,64}$")
  private const val MAX_FRAMES = 8

  /** The largest tombstone read; a bigger one yields no frames. */
  private const val MAX_TRACE = 4 shl 20

  fun describe(info: ApplicationExitInfo): Found {
    val native = info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
    // The status is a signal number only for native crashes and signaled exits.
    val signal = info.status.takeIf { 1 <= it && it < 65 && (native || info.reason == ApplicationExitInfo.REASON_SIGNALED) } ?: 0
    return Found(
      reason = word(info.reason),
      signal = signal,
      frames = if (!native || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) emptyList()
        else runCatching { info.traceInputStream?.use { s -> crashFrames(s) } }.getOrNull().orEmpty(),
    )
  }

  /**
   * What was running when it happened: the file of every frame the crashing thread had been through, in order, at most [MAX_FRAMES].
   *
   * The tombstone is a protobuf; only the crashing thread's id, its frames and each frame's file name are read from it.
   */
  internal fun crashFrames(stream: InputStream): List<String> {
    val bytes = stream.readNBytesCompat(MAX_TRACE) ?: return emptyList()
    val root = Proto(bytes, 0, bytes.size)
    var crashed = -1L
    val threads = ArrayList<Pair<Long, Proto>>()
    // Top-level field 6 is the crashing thread id. Each field-16 entry is read as a map entry: key
    // field 1 is a thread id, and value field 2 is that thread's message.
    root.fields { f, v ->
      if (f == 6 && v is Long) crashed = v
      else if (f == 16 && v is Proto) {
        var tid = -1L; var thread: Proto? = null
        v.fields { g, w ->
          if (g == 1 && w is Long) tid = w
          if (g == 2 && w is Proto) thread = w
        }
        // Entries without a value message are dropped; if field 2 repeats, the last one wins.
        thread?.let { threads.add(tid to it) }
      }
    }
    // The first thread whose id equals the crashing id; none gives an empty list.
    val want = threads.firstOrNull { it.first == crashed }?.second ?: return emptyList()

    // Only each frame's file name is kept, without its directory; a name that does not look like one becomes "?".
    val out = ArrayList<String>()
    // Each field 4 of the thread is a frame, and field 6 inside it is the file path. Example:
    // "/system/lib64/libc.so" becomes "libc.so", while "base.apk!libgame.so" fails the pattern and
    // becomes "?". Once eight names are held, later frames are skipped.
    want.fields { f, v ->
      if (f == 4 && v is Proto && out.size < MAX_FRAMES) v.fields { g, w ->
        if (g == 6 && w is Proto) out += String(w.bytes, w.start, w.end - w.start, Charsets.UTF_8).substringAfterLast('/').takeIf { FILE.matches(it) } ?: "?"
      }
    }
    return out
  }

  /**
   * A view over bytes[start, end) of a shared array; nested messages are new views, not copies.
   */
  class Proto(val bytes: ByteArray, val start: Int, val end: Int) {
    /** One message's fields in order, each going to [each] with its value: a varint as a Long, a length-delimited field as the range it covers, read in place. Parsing stops at a wire type it does not know or a length that runs past the end; what was read before it is kept. */
    fun fields(each: (field: Int, value: Any) -> Unit) {
      var at = start
      // Reads up to ten bytes, 7 bits each, low bits first, and returns null if the range ends
      // first. Example: 0x96 0x01 gives 0x16 + (1 shl 7) = 150.
      fun varint(): Long? {
        var r = 0L; var sh = 0
        while (at < end && sh < 64) { val b = bytes[at++].toInt(); r = r or ((b and 0x7f).toLong() shl sh); if (b and 0x80 == 0) return r; sh += 7 }
        return null
      }
      while (at < end) {
        val tag = varint() ?: return
        // The low 3 bits are the wire type and the rest is the field number. Example: tag 0x32
        // (50) is field 6 with wire type 2.
        val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
        when (wire) {
          0 -> { val v = varint() ?: return; each(field, v) }
          // The length is checked against the remaining bytes before `toInt`, so a negative or
          // oversized length stops parsing instead of overflowing.
          2 -> { val n = varint() ?: return; if (n < 0 || n > end - at) return; each(field, Proto(bytes, at, at + n.toInt())); at += n.toInt() }
          // Fixed32 and fixed64 values are skipped unread; a skip past the end is caught below.
          5 -> at += 4
          1 -> at += 8
          else -> return
        }
        if (at > end) break
      }
    }
  }

  /** The whole stream, or null when it is longer than [limit]. */
  private fun InputStream.readNBytesCompat(limit: Int): ByteArray? {
    // Reads in 64 KiB chunks and returns null as soon as the total would pass the limit, leaving
    // the rest of the stream unread.
    val out = ByteArrayOutputStream()
    val buf = ByteArray(65536)
    while (true) {
      val n = read(buf); if (n < 0) return out.toByteArray()
      if (out.size() + n > limit) return null
      out.write(buf, 0, n)
    }
  }
}
