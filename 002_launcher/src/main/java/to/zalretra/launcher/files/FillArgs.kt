/*
 * Tauri invoke arguments for filling a document: the number save handed out and the staged file.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class FillArgs {
    var document: Int = 0
    var path: String = ""
}
