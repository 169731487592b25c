package at.melratec.pro

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WorkshopUI(val activity: Activity) {
    val theme = Design(activity)

    /**
     * Built once, on first access, so the dialog style follows whatever theme.dark is at that
     * moment.
     */
    val dialogContext: ContextThemeWrapper by lazy {
        ContextThemeWrapper(
            activity,
            if (theme.dark) android.R.style.Theme_Material_Dialog_Alert
            else android.R.style.Theme_Material_Light_Dialog_Alert
        )
    }

    val danger = color(if (theme.dark) 0xFF8A8A else 0xC62828)

    fun dialog(): AppDialog = AppDialog(this)

    /**
     * Truncates toward zero: at density 2.75, dp(14) is 38.5, which becomes 38 px.
     */
    fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun column(padding: Int = 0): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun row(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * size is in sp, because the float textSize setter uses scaled pixels.
     */
    fun text(value: String, size: Int = 16, bold: Boolean = false, color: Int = theme.ink): TextView =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(4))
        }

    fun button(label: String, primary: Boolean = false, action: () -> Unit): Button =
        Button(activity).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            // Both the TextView and the View minimum are set, so 48dp holds whichever one
            // measurement uses.
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setTextColor(if (primary) Design.limeInk else theme.accent)
            background = Design.rounded(if (primary) Design.lime else theme.wash, dp(14))
            setOnClickListener { action() }
        }

    fun round(name: String, label: String, action: () -> Unit): FrameLayout {
        val frame = FrameLayout(activity)
        // The 44x48dp frame is the touch target, and the 38dp icon is centered inside it.
        frame.layoutParams = LinearLayout.LayoutParams(dp(44), dp(48))
        frame.isClickable = true
        frame.isFocusable = true
        frame.contentDescription = label
        // Prefer a bundled symbol resource, otherwise draw the glyph by hand.
        val icon = Design.symbols[name]?.let {
            ImageView(activity).apply {
                setImageResource(it)
                imageTintList = android.content.res.ColorStateList.valueOf(theme.ink)
                setPadding(dp(9), dp(9), dp(9), dp(9))
            }
        } ?: WorkshopGlyph(activity, name, theme.ink)
        // A 19dp radius on a 38dp square turns the background into a circle.
        icon.background = Design.rounded(theme.surface, dp(19), theme.line)
        // The frame carries the label, so the icon is hidden to stop screen readers announcing the
        // button twice.
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        frame.addView(icon, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
        frame.setOnClickListener { action() }
        return frame
    }

    /**
     * The non-primary base is restyled here, giving an accent fill instead of the lime primary
     * look.
     */
    fun primaryButton(label: String, action: () -> Unit): Button =
        button(label, false, action).apply {
            setTextColor(if (theme.dark) theme.background else Color.WHITE)
            background = Design.rounded(theme.accent, dp(14))
        }

    fun scroll(view: View): ScrollView =
        ScrollView(activity).apply {
            isFillViewport = true
            addView(view)
        }

    fun sheet(title: String, close: () -> Unit, content: View): LinearLayout =
        column().apply {
            setBackgroundColor(theme.background)
            addView(row().apply {
                setPadding(dp(20), dp(12), dp(10), dp(8))
                // Zero width with weight 1 lets the title take the spare width, which pushes the
                // close button to the right edge.
                addView(text(title, 26, true), LinearLayout.LayoutParams(0, -2, 1f))
                addView(round("close", "$title schließen", close))
            })
            // Zero height with weight 1 makes the content fill everything below the header row.
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        }
}
