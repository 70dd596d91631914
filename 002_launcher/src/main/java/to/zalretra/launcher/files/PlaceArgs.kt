/*
 * Tauri invoke arguments carrying one name, "file" unless the call sets it.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class PlaceArgs {
    var name: String = "file"
}
