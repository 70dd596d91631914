/*
 * A square View that paints a BlockDrawable background and, over it, either an IconDrawable built
 * from the named TouchIcons path or a bold centred word. The icon uses a cell sized for half the
 * key and is centred, lifted slightly and rotated by turn about the view's centre. The word is
 * drawn only when no icon is given. Setting turn does not itself request a redraw.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * A key's face: a block background with either a rotatable icon mark or a centred word.
 */
class KeyFace(
    context: Context,
    icon: String?,
    size: Float,
    private val word: String? = null,
) : View(context) {
    /** Degrees the mark is rotated by when drawn. */
    var turn = 0f

    private val face = BlockDrawable(GameUi.dp(context, 1f), BlockDrawable.KEY)
    private val mark: IconDrawable? = icon?.let {
        IconDrawable(
            TouchIcons.path(it),
            IconDrawable.cellFor(context, size / 2),
            GameUi.TEXT,
        )
    }
    /**
     * Used as both measured dimensions, regardless of the parent's measure spec.
     */
    private val side = GameUi.px(context, size)
    private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GameUi.TEXT
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /** Always a square of the given size. */
    override fun onMeasure(width: Int, height: Int) = setMeasuredDimension(side, side)

    override fun onDraw(canvas: Canvas) {
        face.setBounds(0, 0, width, height)
        face.draw(canvas)
        val glyph = mark
        if (glyph != null) {
            // The icon is square, so its intrinsic width serves as both sides. A 96-pixel key with
            // a 48-pixel icon gets a left edge of 24.
            val s = glyph.intrinsicWidth
            val l = (width - s) / 2
            val t = (height - s) / 2 - GameUi.px(context, 1f)
            glyph.setBounds(l, t, l + s, t + s)
            canvas.save()
            // Rotating about the centre spins the icon in place. restore undoes the rotation
            // before any later drawing.
            canvas.rotate(turn, width / 2f, height / 2f)
            glyph.draw(canvas)
            canvas.restore()
        } else if (word != null) {
            // Fit the word to the face, capped at 18dp
            letters.textSize = minOf(height * 0.4f, GameUi.dp(context, 18f))
            // Ascent is negative and descent positive, so subtracting their mean centres the text
            // vertically. With ascent -30 and descent 8, the baseline is height/2 + 11.
            val baseline = height / 2f - (letters.ascent() + letters.descent()) / 2f
            canvas.drawText(word, width / 2f, baseline, letters)
        }
    }
}
