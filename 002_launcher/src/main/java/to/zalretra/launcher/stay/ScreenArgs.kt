/*
 * Holds the channel the interface hands to the screen command.
 */
package to.zalretra.launcher.stay

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Channel

@InvokeArg
class ScreenArgs {
    var channel: Channel? = null
}
