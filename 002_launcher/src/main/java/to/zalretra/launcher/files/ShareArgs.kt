/*
 * Tauri invoke arguments naming a path to share and its MIME type.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class ShareArgs {
    var path: String = ""
    var type: String = "application/octet-stream"
}
