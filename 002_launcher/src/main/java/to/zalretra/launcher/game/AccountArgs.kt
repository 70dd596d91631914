/*
 * Holds the account command's arguments: the page to open, the origin it may move within, and the
 * ground colour (0 when not given).
 */
package to.zalretra.launcher.game

import app.tauri.annotation.InvokeArg

@InvokeArg
class AccountArgs {
    lateinit var url: String
    lateinit var origin: String
    var ground: Int = 0
}
