/*
 * Holds the string fields of a Tauri invoke argument. Each lateinit property throws if it is read
 * before being set.
 */
package to.zalretra.launcher.game

import app.tauri.annotation.InvokeArg

/** Invoke arguments for the old web view. */
@InvokeArg
class OldWebViewArgs {
    lateinit var title: String
    lateinit var body: String
    lateinit var close: String
    lateinit var store: String
    lateinit var tip: String
    lateinit var facts: String
    lateinit var settings: String
}
