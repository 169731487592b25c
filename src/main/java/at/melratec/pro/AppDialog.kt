/*
 * Collects dialog settings through chainable setters and turns them into a WorkshopSheet. build
 * stacks an optional message, an optional custom view and an optional tappable list into one
 * column, then passes that column, the title, the button labels and the danger flag to
 * WorkshopSheet. The setters only record values, so they may be called in any order before build
 * or show. Changes made after build do not reach the sheet it returned.
 */
package at.melratec.pro

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

/** MelraTec dialog primitive. List items may carry token icons and explicit
destructive treatment; neither is inferred from label text. */
class AppDialog(private val ui: WorkshopUI) {
    private var title = ""
    private var message: String? = null
    private var view: View? = null
    private var items: List<String> = emptyList()
    /**
     * Icon names and destructive indices are matched to list items by position. An item without a
     * matching icon name gets no drawable, and indices past the end of the item list have no
     * effect.
     */
    internal var icons: List<String> = emptyList()
    internal var destructiveItems: Set<Int> = emptySet()
    private var onItem: ((Any?, Int) -> Unit)? = null
    private var negative: String? = null
    private var positive: String? = null
    private var onPositive: ((Any?, Int) -> Unit)? = null
    private var danger = false

    fun setTitle(value: String) = apply { title = value }
    fun setMessage(value: String?) = apply { message = value }
    fun setView(value: View) = apply { view = value }
    fun setItems(values: Array<String>, listener: (Any?, Int) -> Unit) = apply { items = values.toList(); onItem = listener }
    fun icons(vararg names: String) = apply { icons = names.toList() }
    fun destructiveItems(vararg indices: Int) = apply { destructiveItems = indices.toSet() }
    fun setNegativeButton(label: String, listener: ((Any?, Int) -> Unit)?) = apply { negative = label }
    fun setPositiveButton(label: String, listener: ((Any?, Int) -> Unit)?) = apply { positive = label; onPositive = listener }

    /** Marks the single positive action as destructive without inferring it from its label. */
    fun destructive() = apply { danger = true }

    fun build(): WorkshopSheet {
        // Declared before the list so the item click listener can capture it; that listener only
        // runs after the sheet is assigned further down.
        lateinit var sheet: WorkshopSheet
        val content = ui.column()
        // The message has no top padding; its 12 dp bottom padding separates it from the custom
        // view or list below.
        message?.let { content.addView(ui.text(it, 16, color = ui.theme.muted).apply { setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(12)) }) }
        view?.let { content.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        if (items.isNotEmpty()) {
            val list = SheetList(ui.activity).apply {
                tag = "sheet_list"
                divider = ColorDrawable(ui.theme.line)
                dividerHeight = 1
                cacheColorHint = Color.TRANSPARENT
                adapter = object : ArrayAdapter<String>(ui.activity, 0, items) {
                    override fun getView(position: Int, reused: View?, parent: ViewGroup) =
                        ((reused as? TextView) ?: TextView(ui.activity)).apply {
                            text = getItem(position)
                            textSize = 17f
                            gravity = Gravity.CENTER_VERTICAL
                            minHeight = ui.dp(52)
                            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12))
                            val destructive = position in destructiveItems
                            setTextColor(if (destructive) ui.danger else ui.theme.ink)
                            val name = icons.getOrNull(position)
                            setCompoundDrawablesRelativeWithIntrinsicBounds(
                                name?.let { GlyphDrawable(it, if (destructive) ui.danger else ui.theme.accent, ui.dp(24)) }, null, null, null
                            )
                            compoundDrawablePadding = ui.dp(14)
                        }
                }
                // The sheet is dismissed before the callback runs. The callback receives null and
                // the tapped index, for example 2 for the third label.
                setOnItemClickListener { _, _, index, _ -> sheet.dismiss(); onItem?.invoke(null, index) }
            }
            content.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The negative label is passed only when a positive label exists, so a negative label
        // alone passes null for both. The positive callback always receives index 1.
        sheet = WorkshopSheet(ui, title, content, if (positive != null) negative else null, positive, true, danger) { shown ->
            shown.dismiss(); onPositive?.invoke(null, 1)
        }
        return sheet
    }

    fun show(): WorkshopSheet = build().show()
}
