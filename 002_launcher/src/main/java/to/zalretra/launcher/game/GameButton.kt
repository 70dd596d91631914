/*
 * A TextView button with a BlockDrawable background and an optional start icon. paint() chooses
 * the background look and the text and icon colour from the pressed state and `ok`. It runs at the
 * end of init and again on every drawable state change, so presses restyle the button without
 * outside calls.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** A raised button with an optional icon; `ok` marks the primary action. */
class GameButton(
    context: Context,
    word: CharSequence?,
    icon: String?,
    private val ok: Boolean = false,
) : TextView(context) {
    // Nullable: the superclass constructor may repaint before these are set.
    private var face: BlockDrawable? = BlockDrawable(GameUi.dp(context, 1f), if (ok) BlockDrawable.OK else BlockDrawable.KEY)
    private var mark: IconDrawable? = icon?.let { IconDrawable(TouchIcons.path(it), IconDrawable.cellFor(context, 16f), GameUi.TEXT) }

    init {
        background = face
        text = word ?: ""
        contentDescription = word
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        gravity = Gravity.CENTER
        minHeight = GameUi.px(context, 44f)
        minWidth = GameUi.px(context, 44f)
        // Icon-only buttons get 10dp side padding and labelled ones get 14dp, with 3dp extra at
        // the bottom.
        val inset = if (word.isNullOrEmpty()) GameUi.px(context, 10f) else GameUi.px(context, 14f)
        setPaddingRelative(inset, 0, inset, GameUi.px(context, 3f))
        compoundDrawablePadding = if (word.isNullOrEmpty()) 0 else GameUi.px(context, 8f)
        setCompoundDrawablesRelativeWithIntrinsicBounds(mark, null, null, null)
        isClickable = true
        isFocusable = true
        paint()
    }

    private fun paint() {
        val face = face ?: return
        // PRESSED is used while pressed, OK for `ok` and KEY otherwise. Text and icon switch to
        // ON_ACCENT whenever the button is `ok` or pressed, so a pressed plain button inverts too.
        face.look = when {
            isPressed -> BlockDrawable.PRESSED
            ok -> BlockDrawable.OK
            else -> BlockDrawable.KEY
        }
        val inverted = ok || isPressed
        val colour = if (inverted) GameUi.ON_ACCENT else GameUi.TEXT
        setTextColor(colour)
        mark?.color = colour
    }

    override fun drawableStateChanged() { super.drawableStateChanged(); paint() }
    /**
     * A disabled button is shown at 45% opacity.
     */
    override fun setEnabled(enabled: Boolean) { super.setEnabled(enabled); alpha = if (enabled) 1f else 0.45f }
}
