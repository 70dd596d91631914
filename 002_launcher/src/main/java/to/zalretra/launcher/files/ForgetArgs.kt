/*
 * Tauri invoke arguments carrying the number of a document that will not be filled.
 */
package to.zalretra.launcher.files

import app.tauri.annotation.InvokeArg

@InvokeArg
class ForgetArgs {
    var document: Int = 0
}
