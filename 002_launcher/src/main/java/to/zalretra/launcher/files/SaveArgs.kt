/*
 * Tauri invoke arguments for saving: a file name, a MIME type and a title.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class SaveArgs {
    var name: String = "file"
    var type: String = "application/octet-stream"
    var title: String = ""
}
