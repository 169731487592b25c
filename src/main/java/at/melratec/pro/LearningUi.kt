/*
 * Extension builders on MainActivity for the learning screens. The text helpers (eyebrow,
 * pageTitle, glassPill) wrap the activity's text factory with fixed sizes, letter spacing and
 * padding. The two button builders make clickable containers whose children are hidden from
 * accessibility, so the container's label is announced once. appSheet builds a bottom sheet with a
 * grab handle, a title row with a close button and a scrolling content column. The caller fills
 * that column through build before the view is attached to the window and shown.
 */
package at.melratec.pro

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

fun MainActivity.eyebrow(value: String, tint: Int = theme.muted): TextView = text(value.uppercase(), 11f, tint, true).apply {
    letterSpacing = .145f
    setPadding(0, 0, 0, 0)
}

fun MainActivity.pageTitle(value: String): TextView = text(value, 34f, theme.ink, true).apply {
    letterSpacing = -.038f
    // The accessibility heading flag can only be set from API 28 onward, so older devices get a
    // plain text view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
}

fun MainActivity.glassPill(value: String): TextView = text(value, 13f, color(0xffffff), true).apply {
    gravity = Gravity.CENTER_VERTICAL
    minHeight = dp(44)
    setPadding(dp(12), dp(8), dp(12), dp(8))
    // A corner radius of 22dp is half of the 44dp minimum height, which rounds the ends into a
    // pill.
    background = Design.rounded(LearnPalette.alpha(color(0xffffff), .18f), dp(22))
}

fun MainActivity.heroButton(label: String, action: () -> Unit): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER
    minimumHeight = dp(50)
    setPadding(dp(16), dp(12), dp(16), dp(12))
    background = Design.rounded(Design.lime, dp(12))
    isClickable = true
    isFocusable = true
    // The visible labels below are hidden from accessibility, so this description is the only
    // thing announced for the button.
    contentDescription = label
    addView(
        TextView(context).apply {
            text = label
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Design.limeInk)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },
    )
    addView(
        TextView(context).apply {
            text = "→"
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Design.limeInk)
            setPadding(dp(8), 0, 0, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },
    )
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans the full width of its
    // parent.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) }
    setOnClickListener { action() }
}

fun MainActivity.glassButton(symbol: String, label: String, action: () -> Unit): FrameLayout = FrameLayout(this).apply {
    isClickable = true
    isFocusable = true
    contentDescription = label
    background = Design.rounded(LearnPalette.alpha(color(0xffffff), .18f), dp(22))
    // The 20dp icon sits centred in the 44dp square, which matches the minimum touch size used by
    // glassPill.
    addView(icon(symbol, 20, color(0xffffff)), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
    // These params assume the button is placed in a LinearLayout.
    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
    setOnClickListener { action() }
}

fun MainActivity.appSheet(title: String, build: LinearLayout.(dialog: Dialog) -> Unit): Dialog {
    val dialog = Dialog(this)
    val radius = dp(22).toFloat()
    val content = column().apply { setPadding(dp(20), dp(4), dp(20), dp(28)) }
    val sheet = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(theme.background)
            // Only the top corners are rounded.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        // The 36 × 5 dp bar is decoration only, so it is hidden from accessibility.
        addView(
            View(context).apply {
                background = Design.rounded(theme.line, dp(3))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(36), dp(5)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(8)
            },
        )
        addView(
            row().apply {
                setPadding(dp(20), dp(4), dp(12), dp(4))
                // Tagged so the heading can be found by tag after the sheet is built.
                val heading = text(title, 17f, theme.ink, true).apply { tag = "sheet_title" }
                addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
                // Close captures the dialog created above, which works because the lambda runs
                // only after the dialog exists.
                addView(roundIconButton("close", "Schließen") { dialog.dismiss() })
            },
        )
        addView(
            ScrollView(context).apply {
                addView(content)
            },
            LinearLayout.LayoutParams(-1, -2),
        )
    }
    // build receives the content column as its receiver and the dialog as its argument, so its
    // actions can dismiss the sheet. It runs before setContentView and show.
    build(content, dialog)
    // Android requires window features to be requested before setContentView.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(sheet)
    dialog.window?.apply {
        // A transparent window lets the sheet's own rounded top corners show.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full width, wrapped height and bottom gravity anchor the dialog to the bottom edge like
        // a sheet.
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM)
        setDimAmount(.35f)
    }
    // The dialog is returned already showing, so callers can dismiss it directly.
    dialog.show()
    return dialog
}
