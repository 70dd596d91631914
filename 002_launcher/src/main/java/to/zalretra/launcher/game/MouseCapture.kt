/*
 * Relays a captured mouse to GameHost while the view holds pointer capture. at records the
 * position last seen outside capture. follow requests or releases capture and, on each new
 * request, restarts the cursor from that position. The listener then adds relative deltas to the
 * cursor and reports moves, button presses and releases at it, plus both wheel axes. Button codes
 * go through the supplied mapping.
 */
package to.zalretra.launcher.game

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * Forwards a captured mouse to the game: relative motion, buttons and wheel. The cursor position
 * is accumulated from relative moves, starting at the last position seen before capture.
 */
class MouseCapture(
    private val view: View,
    private val button: (Int) -> Int,
) {
    private var x = 0f
    private var y = 0f
    private var lastX = 0f
    private var lastY = 0f

    /** True once a cursor position has been reported through [at]. */
    var seen = false

    init {
        view.setOnCapturedPointerListener { _, event ->
            if (!event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return@setOnCapturedPointerListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    // Relative deltas batched into this event are summed
                    var dx = event.x
                    var dy = event.y
                    for (i in 0 until event.historySize) {
                        dx += event.getHistoricalX(i)
                        dy += event.getHistoricalY(i)
                    }
                    // A non-finite sum is dropped, so x and y stay finite.
                    if (dx.isFinite() && dy.isFinite()) {
                        x += dx
                        y += dy
                        GameHost.pointer(2, 1, 0, x, y)
                    }
                }
                MotionEvent.ACTION_BUTTON_PRESS -> {
                    GameHost.pointer(0, 1, button(event.actionButton), x, y)
                }
                MotionEvent.ACTION_BUTTON_RELEASE -> {
                    GameHost.pointer(1, 1, button(event.actionButton), x, y)
                }
                MotionEvent.ACTION_SCROLL -> {
                    GameHost.scroll(
                        event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                        event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                    )
                }
            }
            // Every relative mouse event counts as handled, including actions not matched above.
            true
        }
    }

    /** Records where the cursor is; a capture starts from this position. */
    fun at(atX: Float, atY: Float) {
        // seen is set even when the position is rejected below, so capture can then start from an
        // earlier position or from 0,0.
        seen = true
        // Non-finite positions are ignored
        if (!atX.isFinite() || !atY.isFinite()) return
        lastX = atX
        lastY = atY
    }

    /** Requests pointer capture while grabbed, a cursor has been seen and the window has focus;
     *  releases it otherwise. */
    fun follow(grabbed: Boolean) {
        // Capture is wanted only when all three conditions hold, so losing window focus releases
        // it on the next call.
        val wanted = grabbed && seen && view.hasWindowFocus()
        if (wanted && !view.hasPointerCapture()) {
            // Each new capture restarts from the recorded position, discarding the movement
            // accumulated in earlier captures.
            x = lastX
            y = lastY
            view.requestPointerCapture()
        } else if (!wanted && view.hasPointerCapture()) {
            view.releasePointerCapture()
        }
    }
}
