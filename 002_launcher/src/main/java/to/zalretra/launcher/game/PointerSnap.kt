/*
 * Converts a pixel position into the slots' own units, keeps the cells it falls in with a one-unit
 * margin, and returns the center of the cell nearest to it, scaled back to pixels.
 */
package to.zalretra.launcher.game

import kotlin.math.hypot

/**
 * The cursor's magnetism: finds among the interface's slots the one the cursor
 * is over and points at its center.
 */
object PointerSnap {
    private const val ROUND = 1

    /**
     * The center of the nearest slot cell that ([x], [y]) in px falls into,
     * with a one-pixel margin, in the rendering space [width] × [height],
     * or null when there's none.
     */
    fun snapped(slots: GameSlots?, x: Float, y: Float, width: Float, height: Float): Pair<Float, Float>? {
        if (slots == null || width <= 0f || height <= 0f) return null
        // Example: 1080 px over 360 units gives 3 px per unit, so x = 300 becomes 100.
        val fx = width / slots.width
        val fy = height / slots.height
        val gx = x / fx
        val gy = y / fy
        var bx = 0f
        var by = 0f
        var best = Float.MAX_VALUE
        val corners = slots.corners
        // corners holds left, top pairs; an odd trailing value is skipped.
        for (i in 0 until corners.size - 1 step 2) {
            val left = corners[i]
            val top = corners[i + 1]
            // A cell is 16 grid pixels, taken with a one-pixel margin.
            if (gx < left - 1 || gx >= left + 17 || gy < top - 1 || gy >= top + 17) continue
            val cx = left + 8f
            val cy = top + 8f
            val d = hypot(gx - cx, gy - cy)
            // Strict comparison keeps the first cell on a tie.
            if (!(d < best)) continue
            best = d
            bx = cx
            by = cy
        }
        if (best == Float.MAX_VALUE) return null
        // The cell's center, back in px.
        return bx * fx to by * fy
    }
}
