/*
 * Carries attachEchoCanceler's session id; the default 0 attaches no canceler.
 */
package to.zalretra.launcher.voice

import app.tauri.annotation.InvokeArg

@InvokeArg
class EchoCancelerArgs {
    var sessionId: Int = 0
}
