/*
 * Tauri invoke argument carrying a single process id, 0 when not given.
 */
package to.zalretra.launcher.game

import app.tauri.annotation.InvokeArg

@InvokeArg class ExitArgs { var pid: Int = 0 }
