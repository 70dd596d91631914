/*
 * Holds the install command's arguments: the APK path and whether to ask.
 */
package to.zalretra.launcher.update

import app.tauri.annotation.InvokeArg

@InvokeArg
class InstallArgs {
    var path: String = ""

    /** Whether to open the install-permission settings when installs aren't allowed. */
    var ask = false
}
