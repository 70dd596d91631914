/*
 * Tauri invoke arguments carrying the number of bytes to reserve.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class AllocateArgs {
    var bytes: Long = 0
}
