/*
 * Tauri invoke arguments for picking files: accepted types, a title and a limit.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class PickArgs {
    var types: Array<String> = arrayOf("*/*")
    var title: String = ""
    var limit: Long = 0
}
