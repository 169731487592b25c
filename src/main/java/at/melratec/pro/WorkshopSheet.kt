/*
 * Builds a bottom sheet dialog from `WorkshopUI` helpers. It stacks a drag handle, a title row
 * with a close button, the scrolling content and an optional footer holding cancel and confirm
 * buttons. The view tree is built in the constructor, but it is attached and the window is styled
 * only in `show`. `refit` must run while the dialog is showing to set its height, and `busy` locks
 * the whole sheet during work.
 */
package at.melratec.pro

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import kotlin.math.min

class WorkshopSheet(
    private val ui: WorkshopUI,
    title: String,
    content: View,
    cancel: String? = "Abbrechen",
    confirm: String? = null,
    private val compact: Boolean = false,
    danger: Boolean = false,
    action: ((WorkshopSheet) -> Unit)? = null
) {
    val dialog = Dialog(ui.activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
    private val root = ui.column().apply {
        val radius = ui.dp(24).toFloat()
        background = GradientDrawable().apply {
            setColor(ui.theme.background)
            // The eight values are x/y radius pairs from top-left clockwise, so only the two top
            // corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        // Clips the children to the rounded background so content cannot paint over the corners.
        clipToOutline = true

        // This handle is decorative only and is hidden from accessibility services.
        addView(View(ui.activity).apply {
            background = Design.rounded(ui.theme.line, ui.dp(3))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ui.dp(36), ui.dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = ui.dp(10)
            bottomMargin = ui.dp(6)
        })
        addView(ui.row().apply {
            setPadding(ui.dp(20), 0, ui.dp(12), ui.dp(6))
            addView(ui.text(title, 20, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.round("close", "Blatt schließen") { dialog.dismiss() })
        })
        // A zero height with weight 1 lets the scroll area fill the space between the header and
        // the footer.
        addView(ui.scroll(content), LinearLayout.LayoutParams(-1, 0, 1f))
        if (cancel != null || confirm != null) addView(ui.row().apply {
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16))
            setBackgroundColor(ui.theme.surface)
            if (cancel != null) addView(ui.button(cancel) { dialog.dismiss() }.apply {
                background = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
                tag = "sheet_cancel"
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Confirm does not dismiss the sheet; the action receives the sheet and decides what
            // to do.
            if (confirm != null) addView(ui.primaryButton(confirm) { action?.invoke(this@WorkshopSheet) }.apply {
                tag = "sheet_confirm"
                if (danger) {
                    background = Design.rounded(ui.danger, ui.dp(14))
                    setTextColor(if (ui.theme.dark) ui.theme.background else Color.WHITE)
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                // The gap is added only when both buttons are present.
                if (cancel != null) leftMargin = ui.dp(12)
            })
        })
    }

    fun show(): WorkshopSheet {
        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0.38f
                gravity = Gravity.BOTTOM
            }
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialog.show()
        // `refit` returns early unless the dialog is showing, so it must run after
        // `dialog.show()`.
        refit()
        return this
    }

    fun refit() {
        if (!dialog.isShowing) return
        val metrics = ui.activity.resources.displayMetrics
        // The sheet height is capped at 86% of the screen; on a 2000 px tall screen the cap is
        // 1720 px.
        val maximum = (metrics.heightPixels * 0.86).toInt()
        val height = if (!compact) maximum else {
            // Compact sheets are measured at full width with no height limit and then capped, so a
            // 900 px measurement stays 900 and a 2000 px one becomes 1720.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            min(root.measuredHeight, maximum)
        }
        dialog.window?.setLayout(-1, height)
    }

    fun dismiss() = dialog.dismiss()
    /**
     * Setting this replaces any listener registered earlier.
     */
    fun onDismiss(action: () -> Unit) = dialog.setOnDismissListener { action() }

    /**
     * Blocks back and outside-touch cancelling and then disables every view recursively. Calling
     * it with false enables every view, even ones that were disabled before the call.
     */
    fun busy(value: Boolean) {
        dialog.setCancelable(!value)
        dialog.setCanceledOnTouchOutside(!value)
        fun walk(view: View) {
            view.isEnabled = !value
            if (view is ViewGroup) repeat(view.childCount) { walk(view.getChildAt(it)) }
        }
        walk(root)
    }
}
