/*
 * Mirrors what the game copies onto the system clipboard, and hands clipboard text to the game on
 * paste. `start` posts a frame callback that compares the game's copy counter with the last value
 * seen, pushes the game's copied bytes when the counter changes, and then re-posts itself each
 * frame until `stop` removes it. `paste` works the other way: it reads the first clip item as text
 * and passes at most `MAX_BYTES` of its UTF-8 to the game.
 */
package to.zalretra.launcher.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Choreographer

/** Both directions of the clipboard bridge, on the UI thread. The game asks to know-when-to-look with a cheap FrameCallback; the actual copy/paste binder call happen there: the platform's safe thread for it. */
class GameClipboard(private val context: Context) {
  private val clipboard = context.getSystemService(ClipboardManager::class.java)
  /**
   * The last copy count seen. It starts at the current count, so anything the game copied before
   * construction is not pushed.
   */
  private var copies = GameHost.copies()

  private val frame = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      val tick = GameHost.copies()
      // A changed count is the only signal that the game copied something, so copied bytes are
      // read only then.
      if (tick != copies) {
        copies = tick
        val copied = GameHost.copied()?.toString(Charsets.UTF_8)
        // Clipboard errors are dropped. The count has already advanced, so a failed copy is not
        // retried.
        if (copied != null) try { clipboard?.setPrimaryClip(ClipData.newPlainText("Minecraft", copied)) } catch (e: RuntimeException) {}
      }
      // Re-posting from inside the callback keeps the check running every frame until `stop`
      // removes it.
      Choreographer.getInstance().postFrameCallback(this)
    }
  }

  fun start() = Choreographer.getInstance().postFrameCallback(frame)
  fun stop() = Choreographer.getInstance().removeFrameCallback(frame)

  /** Hands the clipboard's first item to the game, as text only. */
  fun paste() {
    // A missing clipboard service, an empty clip, a null at any step or a thrown exception all
    // make paste return without calling the game.
    val text = try { clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() } catch (e: RuntimeException) { null } ?: return
    // Bounded, so a huge clipboard is not handed over whole.
    GameHost.paste(utf8Prefix(text, MAX_BYTES))
  }

  private companion object {
    const val MAX_BYTES = 65536

    /** The longest valid UTF-8 prefix within [maxBytes]; a lone half surrogate, which UTF-8 cannot carry, never survives the cut. */
    fun utf8Prefix(text: String, maxBytes: Int): ByteArray {
      // Each character takes at least one UTF-8 byte, so no more than maxBytes characters can fit,
      // and the text is cut there first. The cut steps back one character when it would split a
      // surrogate pair.
      val end = text.length.coerceAtMost(maxBytes).let { if (it > 0 && it < text.length && Character.isHighSurrogate(text[it - 1])) it - 1 else it }
      val bytes = text.substring(0, end).toByteArray()
      if (bytes.size <= maxBytes) return bytes
      var n = maxBytes
      // Example with maxBytes 4: "ab€" encodes to 61 62 E2 82 AC, which is 5 bytes. bytes[4] and
      // bytes[3] are continuation bytes, and bytes[2] is not, so 2 bytes ("ab") are kept.
      while (n > 0 && (bytes[n].toInt() and 0xC0) == 0x80) n-- // back off to a character's first byte
      return bytes.copyOf(n)
    }
  }
}
