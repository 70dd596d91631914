/*
 * A LinearLayout choice with a BlockDrawable background, laid out in a row or a column: the
 * optional picture, then a square spacer, then a clipped label. Setting `chosen` changes the
 * background look and mirrors the value into isSelected.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A raised dialog option with an optional picture; its look changes when chosen. */
class GameChoice(
    context: Context,
    picture: View?,
    word: CharSequence,
    across: Boolean = false,
    private val marked: Boolean = true,
) : LinearLayout(context) {
    private val face = BlockDrawable(GameUi.dp(context, 1f), BlockDrawable.CHOICE)
    val label = GameUi.text(context, word, 13f, clip = true)
    var chosen = false
        set(value) {
            field = value
            // Unchosen uses CHOICE. Chosen uses CHOSEN when `marked` and CHOSEN_PLAIN otherwise.
            face.look = if (!value) BlockDrawable.CHOICE
            else if (marked) BlockDrawable.CHOSEN else BlockDrawable.CHOSEN_PLAIN
            isSelected = value
        }

    init {
        orientation = if (across) HORIZONTAL else VERTICAL
        gravity = if (across) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
        background = face
        val inset = GameUi.px(context, 8f)
        if (across) {
            // The row form keeps 30dp at the end side, and both forms add 4dp to the bottom
            // padding.
            setPaddingRelative(inset, inset, GameUi.px(context, 30f), inset + GameUi.px(context, 4f))
        } else {
            setPaddingRelative(inset, inset, inset, inset + GameUi.px(context, 4f))
        }
        if (picture != null) {
            addView(picture)
            // An empty square, one inset in size, separates the picture from the label.
            addView(View(context), LayoutParams(inset, inset))
        }
        label.gravity = if (across) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
        addView(label)
        isClickable = true
        isFocusable = true
        contentDescription = word
    }
}
