package to.zalretra.launcher.game

import app.tauri.annotation.InvokeArg

/**
 * Аргументы запуска.
 */
@InvokeArg
class StartArgs {
    /** Что запускать. */
    lateinit var launch: String
}
