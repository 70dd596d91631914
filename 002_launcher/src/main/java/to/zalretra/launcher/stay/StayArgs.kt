/*
 * Holds the arguments the interface passes to the stay command.
 */
package to.zalretra.launcher.stay

import app.tauri.annotation.InvokeArg

@InvokeArg
class StayArgs {
    var line: String? = null
    var channel: String = ""
    var microphone = false
}
