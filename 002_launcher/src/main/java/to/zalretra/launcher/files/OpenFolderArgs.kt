/*
 * Tauri invoke arguments carrying the path of the folder to open.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class OpenFolderArgs {
    var path: String = ""
}
