/*
 * Reports the device as short printable names: the GPU renderer string, the API level and the
 * maker with the model. `gpu` starts a worker thread that builds a throwaway EGL context and reads
 * GL_RENDERER from it. The caller waits at most `READ_MS` for the worker, then filters the result
 * and caches it in a volatile field for later calls. `model` applies the same filtering to the
 * platform build strings.
 */
package to.zalretra.launcher.game

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build

/**
 * What the device is made of: the GPU, the Android API level and the model, each as a short printable name.
 */
object GameDevice {
  /**
   * Volatile, so a name cached by one calling thread is seen by the others.
   */
  @Volatile private var renderer: String? = null

  /** The GPU as the driver names itself, read once and cached — or "" when the driver has not answered in time, which is not cached. */
  fun gpu(): String = renderer ?: run {
    var name: String? = null
    // The worker writes `name`. After a completed `join`, that write is visible to this thread.
    val thread = Thread({ name = runCatching { read() }.getOrNull() }, "gpu-name").apply { start() }
    // Waits up to 3000 ms. A worker still running after that is left alive, not interrupted.
    thread.join(READ_MS)
    // A driver that has not answered by then is not waited on, and nothing is cached.
    if (thread.isAlive) return ""
    // Printable ASCII only, trimmed and clipped to MAX_NAME.
    val found = name.orEmpty().filter { it.code in 0x20..0x7e }.trim().take(MAX_NAME)
    // A worker that finished but got null or threw also caches "", so later calls do not ask the
    // driver again.
    renderer = found
    found
  }

  /** The Android API level. */
  fun android(): Int = Build.VERSION.SDK_INT

  /** GL_RENDERER from a throwaway context; null wherever EGL refuses one. */
  private fun read(): String? {
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    if (display == EGL14.EGL_NO_DISPLAY) return null
    val version = IntArray(2)
    // eglInitialize writes the major version into version[0] and the minor into version[1]. Only
    // its success is used.
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
    val config = arrayOfNulls<EGLConfig>(1); val count = IntArray(1)
    // A 1x1 pbuffer surface to make the ES 2 context current on.
    if (!EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE), 0, config, 0, 1, count, 0) || count[0] < 1) return null
    val cfg = config[0] ?: return null
    // An ES 2 context that shares with no other context.
    val ctx = EGL14.eglCreateContext(display, cfg, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
    if (ctx == EGL14.EGL_NO_CONTEXT) return null
    val surface = EGL14.eglCreatePbufferSurface(display, cfg, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
    return try {
      if (surface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, surface, surface, ctx)) null
      else GLES20.glGetString(GLES20.GL_RENDERER)
    } finally {
      // The finally block unbinds the context before destroying it, and it runs even when surface
      // creation or eglMakeCurrent failed.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
      if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
      EGL14.eglDestroyContext(display, ctx)
    }
  }

  /** The maker, capitalised, and the model as one name. */
  fun model(): String {
    // Example: maker "acme" becomes "Acme". Model "ACME X1" starts with it, ignoring case, so it
    // is kept as is, while model "X1" becomes "Acme X1".
    val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
    val name = Build.MODEL.orEmpty()
    // A model that already carries its maker is not to carry it twice.
    return (if (name.startsWith(maker, ignoreCase = true)) name else "$maker $name")
      // Printable ASCII only, trimmed and clipped, as in [gpu].
      .filter { it.code in 0x20..0x7e }.trim().take(MAX_NAME)
  }

  /** The longest a reported name may be. */
  private const val MAX_NAME = 96

  /** How long the driver is given to name the GPU. */
  private const val READ_MS = 3000L
}
