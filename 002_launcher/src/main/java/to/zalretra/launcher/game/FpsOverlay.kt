/*
 * Draws a frame-rate overlay in two forms, with every figure read from the shared FpsMeter. The
 * compact form is a rounded plate with frames per second, a dot, memory in gigabytes and a heat
 * icon. The larger form is a panel with a bar chart of recent values, a wrapped reason and an
 * optional lower-resolution key. The plate's bounds are never set here, so they must be placed on
 * `plate` before drawLine is called. placePanel must run before drawPanel, because it sets panel,
 * lower, lowerShown and the cached reason layout that drawPanel reads.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The on-screen frame meter: a one-line plate with FPS and memory, and a panel
 * with a bar chart, the reason for a slowdown and an optional lower-resolution key.
 */
class FpsOverlay(context: Context, private val dp: Float) {
    val meter = FpsMeter(context)
    /**
     * Only read here, never set, so its bounds have to be written into this shared RectF from
     * outside before drawLine.
     */
    val plate = RectF()
    val panel = RectF()
    /**
     * Bounds of the lower-resolution key, set by placePanel, or empty when the key is hidden.
     */
    val lower = RectF()
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GameUi.MUTED }
    private val why = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); color = GameUi.TEXT
    }
    private val keyText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        color = GameUi.ON_ACCENT; textAlign = Paint.Align.CENTER
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bar = Paint().apply { style = Paint.Style.FILL }
    private val cells = Paint().apply { style = Paint.Style.FILL }
    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0x59E6EFE9
    }
    private val block = BlockDrawable(dp, BlockDrawable.WINDOW)
    private val key = BlockDrawable(dp, BlockDrawable.OK)
    /**
     * Cache key for whyLayout: the layout is rebuilt only when the reason text or its wrap width
     * changes.
     */
    private var whyWord = ""
    private var whyLayout: StaticLayout? = null
    private var whyWidth = 0
    var lowerShown = false
        private set
    var open = false

    /**
     * The guide stroke is one dp wide, dashed 4dp on and 3dp off.
     */
    init { guide.strokeWidth = dp; guide.pathEffect = DashPathEffect(floatArrayOf(4 * dp, 3 * dp), 0f) }

    private fun memoryWord(words: TouchWords) = FpsMeter.gigabytes(meter.bytes, words.decimal) + " " + words.gigabytes
    private fun fpsWord() = "${meter.fps} FPS"

    /**
     * Adds the three segment widths, 10dp for the two GAPs and 16dp for the PAD on each side. A
     * shown heat icon adds 19dp, which is ICON plus one GAP.
     */
    fun width(words: TouchWords): Float {
        text.textSize = TEXT_SIZE * dp
        val measured = text.measureText(fpsWord()) + text.measureText(memoryWord(words)) + text.measureText(DOT) +
            10 * dp + 16 * dp
        return if (meter.heat > 0) measured + 19 * dp else measured
    }

    fun height() = HEIGHT * dp

    fun drawLine(canvas: Canvas, words: TouchWords, opacity: Float, rtl: Boolean) {
        // The alpha is 240 × opacity, rounded and clamped to 60..240, then shifted into the top
        // byte over a fixed RGB. Opacity 0.5 gives 120, and opacity 0 still gives 60, so the plate
        // never fully vanishes.
        fill.color = ((240 * opacity).roundToInt().coerceIn(60, 240) shl 24) or 0x0016211B
        canvas.drawRoundRect(plate, 4 * dp, 4 * dp, fill)
        text.textSize = TEXT_SIZE * dp
        val centre = plate.centerY()
        // Ascent is negative, so subtracting the mean of ascent and descent puts the middle of the
        // glyphs on the plate's centre line.
        val baseline = centre - (text.ascent() + text.descent()) / 2f
        val segments = listOf(fpsWord() to GameUi.TEXT, DOT to GameUi.TEXT,
            memoryWord(words) to if (meter.lowMemory) WARN else GameUi.TEXT)
        val gap = GAP * dp
        // In RTL the walk starts at the right edge and moves left, and each word is drawn so that
        // it ends at x.
        var x = if (rtl) plate.right - PAD * dp else plate.left + PAD * dp
        for ((word, colour) in segments) {
            val measure = text.measureText(word)
            text.color = colour
            canvas.drawText(word, if (rtl) x - measure else x, baseline, text)
            x += if (rtl) -(measure + gap) else measure + gap
        }
        // After the loop, x lies one gap past the last word, which is where the icon's near edge
        // goes.
        if (meter.heat > 0) {
            val icon = ICON * dp
            iconAt(canvas, if (rtl) x - icon / 2 else x + icon / 2, plate.centerY(), icon,
                if (meter.heat > 1) GameUi.DANGER else WARN)
        }
    }

    private fun iconAt(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
        // The icon is drawn as a 16-by-16 grid scaled by a whole number, at least 1, so its cells
        // stay crisp. For example, 14dp at dp 3 is 42px, which gives scale 2. The translation
        // rounds the corner to whole pixels and centres the 16×scale square on (x, y).
        val scale = maxOf(1f, floor(size / 16f))
        cells.color = color
        canvas.save()
        canvas.translate((x - 16 * scale / 2).roundToInt().toFloat(), (y - 16 * scale / 2).roundToInt().toFloat())
        canvas.scale(scale, scale)
        canvas.drawPath(TouchIcons.path("thermometer"), cells)
        canvas.restore()
    }

    private fun whyOf(words: TouchWords, cause: Int) = when (cause) {
        FpsMeter.HOT -> words.fpsHot
        FpsMeter.MEMORY -> words.fpsMemory
        FpsMeter.HEAVY -> words.fpsHeavy
        else -> ""
    }

    /**
     * Width is capped by PANEL dp and by the safe width. The key appears only when allowed and the
     * cause is heat or heavy load.
     */
    fun placePanel(words: TouchWords, safe: RectF, onRight: Boolean, top: Float, canLower: Boolean, rtl: Boolean) {
        val width = minOf(PANEL * dp, safe.width())
        val cause = meter.cause()
        lowerShown = canLower && (cause == FpsMeter.HOT || cause == FpsMeter.HEAVY)
        val why = whyOf(words, cause)
        keyText.textSize = 14 * dp
        val lowerButton = if (lowerShown) keyText.measureText(words.lowerResolution) + 28 * dp else 0f
        val whyInset = if (cause == FpsMeter.HOT) 22 * dp else 0f
        // Text width is the panel width minus two 14dp insets, minus 22dp for the thermometer when
        // hot, minus the key and a 10dp gap. At dp 1 with width 320, heat and a 100dp key, that is
        // 320−28−22−110 = 160. It is floored at 1 so StaticLayout gets a positive width.
        val textWidth = (width - 28 * dp - whyInset - if (lowerShown) 10 * dp + lowerButton else 0f)
            .roundToInt().coerceAtLeast(1)
        this.why.textSize = 13 * dp
        // With an empty reason whyLayout stays null, so this branch runs again on every call.
        if (why != whyWord || textWidth != whyWidth || whyLayout == null) {
            whyWord = why; whyWidth = textWidth
            whyLayout = if (why.isEmpty()) null else StaticLayout.Builder.obtain(why, 0, why.length, this.why, textWidth)
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        }
        // With the key shown, the reason row is fixed at the key's 44dp. Otherwise it is the
        // layout height but at least 20dp, or 0 with no reason.
        val whyHeight = if (lowerShown) 44 * dp else whyLayout?.let { maxOf(20 * dp, it.height.toFloat()) } ?: 0f
        // 74dp covers the 14dp inset, the 4dp offset and the 56dp chart. A reason row adds 10dp
        // plus its height, and 16dp closes the bottom.
        val height = 74 * dp + (if (whyHeight > 0) 10 * dp + whyHeight else 0f) + 16 * dp
        val left = if (onRight) safe.right - width else safe.left
        // A panel that would run past the safe bottom is lifted to end there, but never above the
        // safe top.
        val panelTop = if (top + height > safe.bottom) maxOf(safe.top, safe.bottom - height) else top
        panel.set(left, panelTop, left + width, panelTop + height)
        if (lowerShown) {
            // 84dp is the 74dp chart block plus the 10dp gap, so the key shares the reason row. It
            // sits on the left in RTL and on the right otherwise, 14dp in from the edge.
            val y = panel.top + 84 * dp
            if (rtl) lower.set(panel.left + 14 * dp, y, panel.left + 14 * dp + lowerButton, y + 44 * dp)
            else lower.set(panel.right - 14 * dp - lowerButton, y, panel.right - 14 * dp, y + 44 * dp)
        } else lower.setEmpty()
    }

    fun drawPanel(canvas: Canvas, words: TouchWords, rtl: Boolean) {
        block.look = BlockDrawable.WINDOW
        block.setBounds(panel.left.roundToInt(), panel.top.roundToInt(),
            panel.right.roundToInt(), panel.bottom.roundToInt())
        block.draw(canvas)

        val inset = INSET * dp
        val graphTop = panel.top + inset + 4 * dp
        val graphBottom = graphTop + CHART * dp
        val labelWidth = 22 * dp
        val left = panel.left + inset + if (rtl) labelWidth else 0f
        // A 22dp column at the end side (the left in RTL) holds the 60 and 30 labels.
        val right = panel.right - inset - if (rtl) 0f else labelWidth
        val bars = meter.bars
        // The ceiling is at least 64, so the 60 guide always fits inside the chart, while taller
        // bars raise it. yOf maps 0 to the bottom; with ceiling 64, a 56dp chart and value 32, the
        // bar reaches 28dp up.
        val ceiling = maxOf(64, bars.maxOrNull() ?: 64)
        fun yOf(value: Int) = graphBottom - (graphBottom - graphTop) * value / ceiling
        small.textSize = 10 * dp
        small.textAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        for (mark in intArrayOf(60, 30)) {
            val y = yOf(mark)
            canvas.drawLine(left, y, right, y, guide)
            val tx = if (rtl) panel.left + inset else panel.right - inset
            canvas.drawText("$mark", tx, y - (small.ascent() + small.descent()) / 2f, small)
        }
        val gap = 0.8f * dp
        // The chart width is split evenly among the bars, with 0.8dp gaps between them.
        val cellWidth = (right - left - gap * (bars.size - 1)) / bars.size
        for ((index, value) in bars.withIndex()) {
            // Non-positive values leave an empty slot.
            if (value <= 0) continue
            // Values of 30 and up use the accent colour, 20–29 use the warning colour, and lower
            // values use the danger colour.
            bar.color = when { value >= FpsMeter.SMOOTH -> GameUi.ACCENT; value >= FpsMeter.JERKY -> WARN; else -> GameUi.DANGER }
            // In RTL, index 0 is at the right edge.
            val cellLeft = if (rtl) right - (index + 1) * cellWidth - index * gap
                else left + index * (cellWidth + gap)
            canvas.drawRect(cellLeft, yOf(value), cellLeft + cellWidth, graphBottom, bar)
        }

        val layout = whyLayout
        val top = graphBottom + 10 * dp
        val height = if (lowerShown) 44 * dp else layout?.height?.toFloat() ?: 0f
        if (layout != null) {
            // The thermometer and its 22dp indent appear only when the reason is the heat wording;
            // the icon is centred 8dp into that indent.
            val mark = if (whyWord == words.fpsHot) 22 * dp else 0f
            val y = top + height / 2f
            if (mark > 0) iconAt(canvas, if (rtl) panel.right - inset - 8 * dp else panel.left + inset + 8 * dp,
                y, 16 * dp, if (meter.heat > 1) GameUi.DANGER else WARN)
            canvas.save()
            // The layout is centred vertically in the reason row and starts from the inset edge,
            // the right one in RTL.
            canvas.translate(if (rtl) panel.right - inset - mark - layout.width else panel.left + inset + mark,
                y - layout.height / 2f)
            layout.draw(canvas)
            canvas.restore()
        }

        if (lowerShown) {
            key.setBounds(lower.left.roundToInt(), lower.top.roundToInt(),
                lower.right.roundToInt(), lower.bottom.roundToInt())
            key.draw(canvas)
            keyText.textSize = 14 * dp
            // The label is centred in the key and lifted 1.5dp.
            canvas.drawText(words.lowerResolution, lower.centerX(), lower.centerY() - 1.5f * dp -
                (keyText.ascent() + keyText.descent()) / 2f, keyText)
        }
    }

    companion object {
        val WARN = Color.rgb(224, 164, 88)

        const val INSET = 14f
        const val HEIGHT = 22f
        const val PAD = 8f
        const val GAP = 5f
        const val TEXT_SIZE = 12.5f
        const val ICON = 14f
        const val CHART = 56f
        const val PANEL = 320f
        const val DOT = "·"
    }
}
