/*
 * Declares the native entry points of libgamehost. Strings, arrays, primitives and a Surface go
 * in, and Int, Boolean or ByteArray results come back. The work happens in native code.
 */
package to.zalretra.launcher.game

import android.view.Surface

/**
 * The native interface to the game host library.
 */
object GameHost {
    /**
     * Runs once, on the first access to GameHost, so any call loads the library first; a missing
     * library throws UnsatisfiedLinkError there.
     */
    init {
        System.loadLibrary("gamehost")
    }

    @JvmStatic
    external fun start(
        javaHome: String,
        environment: Array<String>,
        jvmOptions: Array<String>,
        mainClass: String,
        gameArgs: Array<String>,
        workingDir: String,
        runDir: String,
        logOutput: Boolean,
    ): Int

    @JvmStatic
    external fun pace(hz: Int, allowed: Int)

    @JvmStatic
    external fun paste(text: ByteArray)

    @JvmStatic
    external fun copied(): ByteArray

    @JvmStatic
    external fun copies(): Int

    /**
     * swaps and frames take a caller-supplied IntArray as well as returning an Int.
     */
    @JvmStatic
    external fun swaps(out: IntArray): Int

    @JvmStatic
    external fun frames(out: IntArray): Int

    @JvmStatic
    external fun gamepad(connected: Boolean, buttons: Int, axes: FloatArray)

    @JvmStatic
    external fun gamepadRead(): Boolean

    @JvmStatic
    external fun grabbed(): Boolean

    @JvmStatic
    external fun stacks(): Boolean

    @JvmStatic
    external fun cursorShape(): Int

    @JvmStatic
    external fun text(codepoint: Int)

    @JvmStatic
    external fun sound(openal: String, on: Boolean)

    @JvmStatic
    external fun key(code: Int, action: Int, mods: Int)

    @JvmStatic
    external fun frame(x: Float, y: Float)

    @JvmStatic
    external fun pointer(action: Int, source: Int, button: Int, x: Float, y: Float)

    @JvmStatic
    external fun scroll(x: Float, y: Float)

    @JvmStatic
    external fun focus(focused: Boolean)

    @JvmStatic
    external fun setSurface(surface: Surface)
    @JvmStatic
    external fun close()
}
