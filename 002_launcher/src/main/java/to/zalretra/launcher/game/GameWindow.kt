/*
 * Builds a centred in-game dialog panel and exposes its rows so callers can fill them before
 * calling show. The constructor sets up a Dialog whose content is a panel holding the head row, a
 * scrolling body and a footer row. The panel measures itself from screen-derived widths and a
 * height cap, and the narrow flag switches between the two widths. The helpers switchRow and
 * segmentsRow append labelled controls to the body or to another given column and return the
 * control for the caller to wire up.
 */
package to.zalretra.launcher.game

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The frame a dialog sits in: a centred panel with a head row holding the title
 * (and the close button once shown), a scrolling [body], and two footer rows
 * ([footStart] takes the spare width, [footEnd] sits after it).
 *
 * The panel is as wide as the screen allows up to 840dp, or at most 360dp while
 * [narrow] is set.
 */
class GameWindow(
    private val context: Context,
    title: CharSequence,
    danger: Boolean = false,
) {
    /**
     * Created at construction; show and dismiss only forward to it, and the close button and
     * Escape key cancel it.
     */
    val dialog = Dialog(context)

    /** The row that holds the title and the close button. */
    val head = GameUi.row(context)
    /**
     * Placed inside a ScrollView by init, so tall content scrolls while the head and footer stay
     * in view.
     */
    val body = GameUi.column(context, 10f)
    /**
     * Weighted inside the footer, so it fills the width left over by footEnd and pushes footEnd to
     * the end.
     */
    val footStart = GameUi.row(context, gap = 8f)
    val footEnd = GameUi.row(context, gap = 8f)

    /** Cancels the dialog; added to [head] by [show]. */
    val close = GameButton(context, null, "close")

    /**
     * Added to head with a weight in init, so it fills the row before the close button that show
     * appends.
     */
    val title: TextView = GameUi.text(context, title, 18f, bold = true)

    /**
     * The panel's onMeasure reads this on every pass, so the setter only has to request a new
     * layout, and skips it when the value is unchanged.
     */
    var narrow: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                panel.requestLayout()
            }
        }

    /**
     * Assigned in init, which sits below all the field initializers, so head, body, close and
     * title already exist when it is built.
     */
    private val panel: LinearLayout

    /**
     * The close button is added here rather than in init, so it lands after the weighted title at
     * the end of the head row.
     */
    fun show() {
        head.addView(close)
        dialog.window?.let { window ->
            // Not focusable while showing, so the activity's system UI state is
            // taken over instead of being reset by the dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            (context as? Activity)?.window?.decorView?.let {
                // Copies the activity's system UI flags onto the dialog before it appears.
                window.decorView.systemUiVisibility = it.systemUiVisibility
            }
        }
        dialog.show()
        // Focus is restored once the dialog is up, so it can receive key events such as Escape.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    fun dismiss() = dialog.dismiss()

    /** A small muted caption. */
    fun caption(word: CharSequence): TextView =
        GameUi.text(context, word, 12f, GameUi.MUTED)

    /** A tappable label + switch row; tapping anywhere on the row flips the switch. */
    fun switchRow(word: CharSequence, on: Boolean, into: LinearLayout = body): GameSwitch {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = GameUi.px(context, 36f)
        }
        row.addView(
            GameUi.text(context, word, 13f), GameUi.weighted()
        )
        val gs = GameSwitch(context, on)
        gs.contentDescription = word
        row.addView(gs)
        // Forwards row taps to the switch, so the switch's own click handling decides the new
        // state.
        row.setOnClickListener { gs.performClick() }
        // The row spans the column's width.
        into.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return gs
    }

    /** A caption over one segment row. */
    fun segmentsRow(
        word: CharSequence,
        low: Int,
        high: Int,
        step: Int,
        value: Int,
        into: LinearLayout = body,
        show: (Int) -> String = { it.toString() },
    ): GameSegments {
        val row = GameUi.column(context, 4f)
        row.addView(caption(word))
        val segments = GameSegments(context, low, high, step, value, show)
        segments.contentDescription = word
        row.addView(segments)
        into.addView(row)
        return segments
    }

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val metrics = context.resources.displayMetrics
        // On a 600dp-wide screen, wideWidth is 576dp and narrowWidth is 360dp; on a 320dp screen,
        // both are 296dp, so narrow never makes the panel wider.
        val wideWidth = minOf(
            metrics.widthPixels - GameUi.px(context, 24f), GameUi.px(context, 840f)
        )
        val narrowWidth = minOf(wideWidth, GameUi.px(context, 360f))
        // Leaves a margin of 16 below the screen height, so the panel never fills the whole
        // display.
        val maxHeight = metrics.heightPixels - GameUi.px(context, 16f)

        panel = object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The parent's specs are ignored: the width is forced to the chosen value, and the
                // height may shrink to the content but never exceeds maxHeight.
                super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(
                        if (narrow) narrowWidth else wideWidth, View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST),
                )
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            background = BlockDrawable(
                GameUi.dp(context, 1f), if (danger) BlockDrawable.WINDOW_DANGER else BlockDrawable.WINDOW
            )
            setPaddingRelative(
                GameUi.px(context, 22f), GameUi.px(context, 14f),
                GameUi.px(context, 22f), GameUi.px(context, 18f),
            )
        }

        head.addView(this.title, GameUi.weighted())
        close.contentDescription = context.getString(android.R.string.cancel)
        close.setOnClickListener { dialog.cancel() }

        val scroll = ScrollView(context).apply {
            isFillViewport = false
            addView(body)
        }
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(footStart, GameUi.weighted())
            addView(footEnd)
        }

        panel.addView(head)
        // With height WRAP_CONTENT and weight 1, the scroll view shrinks to the space left when
        // the panel reaches maxHeight, keeping the footer visible.
        scroll.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ).apply { topMargin = GameUi.px(context, 10f) }
        panel.addView(scroll)
        footer.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = GameUi.px(context, 12f) }
        panel.addView(footer)

        dialog.setContentView(FrameLayout(context).apply {
            addView(panel, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
            ))
        })
        // Both the down and up events of Escape are consumed, but only the up cancels, so one
        // press cancels once; other keys fall through to the dialog's default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (event.action == KeyEvent.ACTION_UP) dialog.cancel()
                true
            } else false
        }
        dialog.window?.apply {
            // Transparent, so only the panel's BlockDrawable shows, over the 55% dim behind it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            )
            setDimAmount(0.55f)
        }
    }
}
