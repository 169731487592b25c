/*
 * Builds bottom sheets shown as dialogs for the learning screens: a glossary of expandable terms,
 * a reading unit and a section jump list. Each sheet goes through learningSheet, which draws the
 * rounded panel with handle, title row and close button, passes its scrolling content column and
 * the dialog to a build callback, and then sets up the window and shows it. Callers get back a
 * dialog that is already showing. Colours come from the activity theme or from nightPalette, which
 * forces night mode on a copy of the configuration.
 */
package at.melratec.pro

import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

fun MainActivity.nightPalette(): Design {
    val config = Configuration(resources.configuration).apply {
        // Infix calls run left to right, so this is (uiMode and not NIGHT_MASK) or NIGHT_YES: only
        // the night bits are replaced and the UI type bits are kept.
        uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or Configuration.UI_MODE_NIGHT_YES
    }
    // Design gets a context whose configuration reports night mode, so resources looked up through
    // it resolve as in night mode whatever the system setting is.
    return Design(createConfigurationContext(config))
}

fun MainActivity.learningSheet(
    title: String,
    palette: Design,
    build: (LinearLayout, Dialog) -> Unit
): Dialog {
    val dialog = Dialog(this)
    val corner = dp(22).toFloat()
    val container = column().apply { setPadding(dp(20), dp(4), dp(20), dp(28)) }
    val sheet = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(palette.background)
            // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the two top corners are rounded by 22 dp.
            cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
        }
        // The 36 by 5 dp bar is only a visual handle; it has no drag handling and is hidden from
        // accessibility.
        addView(View(context).apply {
            background = Design.rounded(palette.line, dp(3))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(36), dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(8)
        })
        addView(row().apply {
            setPadding(dp(20), dp(4), dp(12), dp(4))
            addView(text(title, 22f, palette.ink, true).apply { tag = "sheet_title" },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The touch target is 48 dp while the visible circle is 38 dp, which enlarges the tap
            // area; it is announced as the title followed by "schließen".
            addView(FrameLayout(context).apply {
                isClickable = true
                isFocusable = true
                contentDescription = "$title schließen"
                addView(sheetIcon(R.drawable.symbol_close, 18, palette.ink).apply {
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                    background = Design.rounded(palette.surface, dp(19))
                }, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        addView(ScrollView(context).apply { addView(container) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // build runs before the window is set up and before show, so callbacks only add views and
        // keep the dialog to dismiss it later.
        build(container, dialog)
    }
    val root = FrameLayout(this).apply {
        addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
    // requestWindowFeature must come before setContentView, or Android throws.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(root)
    dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window spans the full width and wraps the sheet's height; root pins the sheet to the
        // bottom.
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM)
        setDimAmount(0.35f)
        // Reuses the platform input method animation, so the sheet slides in from the bottom.
        setWindowAnimations(android.R.style.Animation_InputMethod)
        // Ab Android 11 unter die Systemleisten zeichnen; die Abstände folgen
        // den tatsächlichen Leistenhöhen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setDecorFitsSystemWindows(false)
            transparentNavigation(this)
            // The root gets top padding of the bar height plus 24 dp, keeping the sheet below the
            // status bar. The sheet gets bottom padding equal to the navigation bar height, so its
            // background reaches under that bar while its content stays above it.
            root.setOnApplyWindowInsetsListener { _, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                root.setPadding(0, bars.top + dp(24), 0, 0)
                sheet.setPadding(0, 0, 0, bars.bottom)
                // Insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }
    dialog.show()
    return dialog
}

fun transparentNavigation(window: Window) {
    window.navigationBarColor = Color.TRANSPARENT
}

/**
 * size is in dp. The LinearLayout params set here are replaced when a caller passes its own params
 * to addView, as in the close button. The icon is decorative and hidden from accessibility.
 */
fun MainActivity.sheetIcon(resource: Int, size: Int, tint: Int) =
    ImageView(this).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

fun MainActivity.glossarySheet(topic: Topic, night: Boolean): Dialog {
    // With night set, the sheet uses the forced night palette; otherwise it uses the activity
    // theme.
    val design = if (night) nightPalette() else theme
    return learningSheet("Begriffe", design) { container, _ ->
        container.addView(text("${topic.title} · ${topic.terms.size} Begriffe", 15f, design.muted)
            .apply { tag = "glossary_subtitle" })
        val group = column().apply {
            background = Design.rounded(design.surface, dp(18), LearnPalette.lineStrong(design.dark))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
        }
        topic.terms.forEachIndexed { index, term ->
            if (index > 0) {
                // A divider goes before each term except the first, inset 16 dp from the left.
                group.addView(View(this).apply { setBackgroundColor(design.line) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                        leftMargin = dp(16)
                    })
            }
            // Each body starts hidden, so every term opens collapsed.
            val bodyView = formulaText(term.body, 17f, design.ink, night).apply {
                visibility = View.GONE
                setPadding(0, dp(4), 0, dp(12))
            }
            val indicator = sheetIcon(R.drawable.symbol_chevron_right, 18, design.ink)
            val trigger = row().apply {
                minimumHeight = dp(48)
                isClickable = true
                isFocusable = true
                addView(proseText(term.title, 17f, design.ink, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(indicator)
                contentDescription = "${term.title}, geschlossen"
                setOnClickListener {
                    // The open state is read from the body's visibility rather than a separate
                    // flag. Each term toggles on its own, and the chevron and spoken description
                    // follow on every click.
                    val opening = bodyView.visibility != View.VISIBLE
                    bodyView.visibility = if (opening) View.VISIBLE else View.GONE
                    indicator.setImageResource(
                        if (opening) R.drawable.symbol_chevron_down
                        else R.drawable.symbol_chevron_right
                    )
                    contentDescription = "${term.title}, ${if (opening) "geöffnet" else "geschlossen"}"
                }
            }
            group.addView(column().apply {
                setPadding(dp(16), dp(2), dp(16), dp(2))
                addView(trigger)
                addView(bodyView)
            })
        }
        container.addView(group)
    }
}

fun MainActivity.readingSheet(topic: Topic, unitID: String): Dialog? {
    // Returns null without building or showing anything when no reading has this id.
    val unit = topic.readings.firstOrNull { it.id == unitID } ?: return null
    return learningSheet(unit.title, theme) { container, _ ->
        unit.blocks.forEach { block ->
            container.addView(proseText(block.title, 20f, theme.ink, true).apply {
                setPadding(0, dp(12), 0, dp(4))
            })
            container.addView(formulaText(block.body, 17f, theme.ink))
            // Blank facts get no fact box; reading sheets always render facts in the day palette.
            if (block.fact.isNotBlank()) container.addView(factView(block.fact, night = false))
        }
    }
}

/**
 * Builds a tinted row with a sparkle icon and the fact text. In night mode it uses a 6 % white
 * wash, a fixed yellow icon and nightInk; otherwise it uses the theme's wash, accent and ink.
 * active is passed through to formulaText.
 */
fun MainActivity.factView(
    fact: String,
    night: Boolean,
    active: Boolean = false
): LinearLayout {
    return row().apply {
        gravity = Gravity.TOP
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = Design.rounded(if (night) LearnPalette.alpha(color(0xFFFFFF), 0.06f) else theme.wash, dp(12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        addView(sheetIcon(
            R.drawable.symbol_sparkle,
            16,
            if (night) color(0xFFC93D) else theme.accent
        ).apply {
            // The 4 dp top margin lines the icon up with the first text line, since the row aligns
            // its children to the top.
            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply { topMargin = dp(4) }
        })
        addView(formulaText(
            fact,
            17f,
            if (night) Design.nightInk else theme.ink,
            night,
            true,
            false,
            -1,
            active
        ).apply {
            setPadding(dp(10), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tag = "lesson_fact"
    }
}

/**
 * Always uses the night palette. Entries map to zero-based block indices, and the closing entry
 * targets blocks.size, one past the last block. For example, with 5 blocks the entries are
 * labelled 1 to 5 with targets 0 to 4, and "Zum Abschluss" targets 5.
 */
fun MainActivity.sectionSheet(topic: Topic, current: Int, jump: (Int) -> Unit): Dialog {
    val design = nightPalette()
    return learningSheet("Abschnitte", design) { container, dialog ->
        fun entry(title: String, target: Int) = row().apply {
            minimumHeight = dp(48)
            isClickable = true
            isFocusable = true
            setPadding(0, dp(4), 0, dp(4))
            addView(TextView(context).apply {
                text = title
                textSize = 17f
                // The current entry is drawn lime and bold, and ", aktuell" is appended to its
                // spoken description.
                setTextColor(if (target == current) Design.lime else design.ink)
                if (target == current) setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            contentDescription = title + if (target == current) ", aktuell" else ""
            setOnClickListener {
                // The sheet is dismissed before jump runs, so the jump happens while the sheet
                // closes.
                dialog.dismiss()
                jump(target)
            }
        }
        topic.blocks.forEachIndexed { index, block ->
            container.addView(entry("${index + 1}. ${block.block.title}", index))
        }

        container.addView(View(container.context).apply { setBackgroundColor(design.line) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(4)
                bottomMargin = dp(4)
            })
        container.addView(entry("Zum Abschluss", topic.blocks.size))
    }
}
