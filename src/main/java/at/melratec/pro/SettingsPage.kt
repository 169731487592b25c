/*
 * Builds the settings page and its profile bottom sheets out of small view helpers on
 * MainActivity. Every tappable piece goes through pressable, which adds the ripple, focus and
 * spoken label, and linkList groups rows into a card with hairlines between them. Layouts read the
 * font scale and switch from side by side to stacked, at 1.4 in most helpers and at 1.3 in
 * choiceGroup. Sheets opened with showSheet edit a local working copy that only "Sichern" writes
 * back, by calling capture, save, dismiss and render in that order. settings() hands pageList a
 * list of lambdas, and each lambda builds one section of the page.
 */
package at.melratec.pro

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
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

// MARK: - Structured pieces
//
// Small, typed building blocks for the settings page and its profile sheets:
// grouped rows with real separators, selection controls and bottom sheets.

private const val LINE_STRONG_LIGHT = 0xCDD4E1
private const val LINE_STRONG_DARK = 0x46536B

/**
 * Picks the stronger border shade for the current theme and passes it through color(); it is used
 * for card outlines, round buttons and the sheet's grab handle.
 */
fun MainActivity.lineStrong(): Int {
    return color(if (theme.dark) LINE_STRONG_DARK else LINE_STRONG_LIGHT)
}

/// Makes a view tappable with the platform ripple and an accessible label.
fun MainActivity.pressable(view: View, label: String, action: () -> Unit) {
    // The theme's selectable background is resolved with resolveRefs set to true, so outValue ends
    // up with a drawable resource id; if none resolves, the view stays clickable but has no
    // ripple.
    val outValue = TypedValue()
    if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true) &&
        outValue.resourceId != 0) view.foreground = getDrawable(outValue.resourceId)
    view.isClickable = true
    // Clickable plus focusable lets keyboard and screen-reader users reach and activate the view,
    // not just touch users.
    view.isFocusable = true
    // The spoken label replaces any text the view would otherwise read, so callers pass the full
    // meaning, e.g. settingRow turns "Textgröße" and "wie Android" into "Textgröße: wie Android".
    view.contentDescription = label
    // setOnClickListener replaces any earlier listener, so if pressable is called twice on a view,
    // only the last action runs.
    view.setOnClickListener { action() }
}

fun MainActivity.iconRes(res: Int, size: Int, tint: Int): ImageView = ImageView(this).apply {
    setImageResource(res)
    imageTintList = ColorStateList.valueOf(tint)
    layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    // The icon is decorative; its meaning comes from the label of the pressable view that contains
    // it.
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/// A round, symbol-only button with a 48 dp touch target.
fun MainActivity.roundResButton(res: Int, label: String, action: () -> Unit): FrameLayout = FrameLayout(this).apply {
    // The 48 dp frame is the touch target, while the visible circle is only 40 dp and is centred
    // inside it.
    layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    val image = iconRes(res, 40, theme.ink).apply {
        setPadding(dp(9), dp(9), dp(9), dp(9))
        // A radius of 20 on the 40 dp image makes it a full circle, and the 9 dp padding on each
        // side leaves a 22 dp glyph.
        background = Design.rounded(theme.surface, dp(20), lineStrong())
    }
    addView(image, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
    pressable(this, label, action)
}

/// A grouped list of tappable short rows: a card divided by hairlines.
fun MainActivity.linkList(rows: List<View>): View = card().apply {
    setPadding(0, dp(2), 0, dp(2))
    background = Design.rounded(theme.surface, dp(19), lineStrong())
    // A hairline goes before every row except the first, so n rows get n − 1 separators.
    rows.forEachIndexed { index, row ->
        if (index > 0) addView(separator(theme.line).apply {
            (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(16)
        })
        addView(row)
    }
}

fun MainActivity.settingRow(title: String, value: String, action: () -> Unit): View = row().apply {
    setPadding(dp(16), dp(6), dp(12), dp(6))
    minimumHeight = dp(52)
    // The title gets weight 1 with zero width, so it fills the free space and pushes the value and
    // the chevron to the right edge.
    addView(text(title, 17f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    addView(text(value, 17f, theme.muted).apply { setPadding(dp(8), dp(6), dp(6), dp(6)) })
    addView(text("›", 22f, theme.muted))
    pressable(this, title + ": " + value, action)
}

/// Learning functions as tiles: side by side, or stacked for a single tile
/// or with large text.
fun MainActivity.functionTiles(tiles: List<FunctionTile>): View = LinearLayout(this).apply {
    // Example: two tiles at font scale 1.3 sit side by side with weight 1 each; at 1.5, or with a
    // single tile, they stack at full width.
    orientation = if (tiles.size == 1 || resources.configuration.fontScale >= 1.4f)
        LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    setPadding(dp(20), dp(4), dp(20), dp(12))
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    // In stacked mode functionTile gets wide = true, so each full-width tile is built as a single
    // row.
    val stacked = orientation == LinearLayout.VERTICAL
    tiles.forEachIndexed { index, tile ->
        val card = functionTile(tile, stacked)
        addView(card, LinearLayout.LayoutParams(
            if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else 0,
            if (stacked) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            if (stacked) 0f else 1f
        ).apply {
            // The 8 dp gap goes only between tiles, on top when stacked and on the left when side
            // by side.
            if (index > 0) if (stacked) topMargin = dp(8) else leftMargin = dp(8)
        })
    }
}

private fun MainActivity.functionTile(tile: FunctionTile, wide: Boolean): View = run {
    // The full-strength tint colours the icon, the badge and the filled pills; tinted() gives the
    // faint versions, alpha 0x45 (about 27 %) for the icon chip and empty pills and 0x2E (about 18
    // %) for the tile itself.
    val tint = color(tile.tint)
    val icon = iconRes(tile.symbol, 36, tint).apply {
        setPadding(dp(8), dp(8), dp(8), dp(8))
        background = Design.rounded(tinted(tile.tint, 0x45), dp(10))
    }
    val figure = text(tile.badge, 17f, tint, true).apply { gravity = Gravity.END }
    // Narrow tiles use WholeWordText with the same size, colour and bold face as text(), so the
    // title wraps inside a half-width tile; wide tiles use plain text().
    val label = if (wide) text(tile.title, 15f, bold = true) else WholeWordText(this).apply {
        text = tile.title; setTextSize(15f); setTextColor(theme.ink)
        setLineSpacing(dp(3).toFloat(), 1.06f); setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(6), 0, dp(6))
    }
    val body = column().apply {
        addView(label)
        addView(text(tile.subtitle, 12f, theme.muted))
        // A row of thin pills, one per step, filled up to the progress.
        tile.progress?.let { (filled, total) ->
            addView(row().apply {
                // Each pill has weight 1, so total pills share the width; example: progress 3 to 5
                // fills pills 0–2 with the tint and leaves pills 3 and 4 faint. A total of 0 gives
                // an empty row.
                for (step in 0 until total) {
                    addView(View(this@functionTile).apply {
                        background = Design.rounded(
                            if (step < filled) tint else tinted(tile.tint, 0x45), dp(3)
                        )
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(0, dp(5), 1f).apply {
                        if (step > 0) leftMargin = dp(4)
                        topMargin = dp(6)
                    })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
    (if (wide) {
        // One row: symbol · title and subtitle · badge.
        body.setPadding(dp(12), 0, dp(8), 0)
        // Wide layout: the icon, then the body taking weight 1, then the badge at the right end;
        // the minimum height is 72 dp.
        row().apply {
            setPadding(dp(14), dp(12), dp(14), dp(12)); minimumHeight = dp(72); addView(icon)
            addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(figure)
        }
    } else column(12).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        // In the narrow layout the badge has weight 1 and end gravity, so it sits on the icon's
        // line at the right edge.
        addView(row().apply { addView(icon); addView(figure, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) })
        addView(body)
    }).apply {
        background = Design.rounded(tinted(tile.tint, 0x2E), dp(18))
        // Clipping to the rounded background's outline keeps children and the ripple inside the
        // tile's rounded corners.
        clipToOutline = true
    }.also { pressable(it, tile.label, tile.action) }
}

/// The learning function tiles of the profile: exercises, training and PDFs.
fun MainActivity.profileFunctions(): List<FunctionTile> {
    val total = ExerciseAward.ids.size
    // Only completed ids that also appear in ExerciseAward.ids are counted, so other ids in the
    // state cannot push done above total.
    val done = state.completedExercises.intersect(ExerciseAward.ids).size
    // Each exercise is worth 20 XP; example: 3 of 10 done gives "3 von 10 geschafft · 60 XP", the
    // badge "3/10" and progress 3 to 10. The training and PDF tiles are appended after this one.
    return listOf(
        FunctionTile(R.drawable.symbol_check, 0x8B5CF6,
            "Aufgaben", "$done von $total geschafft · ${done * 20} XP",
            "$done/$total",
            "Aufgaben. $done von $total geschafft, ${done * 20} XP. Öffnen",
            progress = done to total) { navigate(MainActivity.Route("exercises")) }
    ) + trainingFunctionTile() + pdfFunctionTile()
}

fun MainActivity.segmented(
    options: List<Pair<String, String>>, selected: String, label: String, onSelect: (String) -> Unit
): View = LinearLayout(this).apply {
    // At font scale 1.4 and above the segments stack, and each one takes the full width instead of
    // an equal share.
    orientation = if (resources.configuration.fontScale >= 1.4f) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    setPadding(dp(3), dp(3), dp(3), dp(3))
    background = Design.rounded(color(if (theme.dark) 0x2A3343 else 0xE7EAF1), dp(10))
    for ((value, title) in options) {
        // The chosen segment is marked only here, at build time, with bold text and a
        // surface-coloured pill; onSelect does not restyle it, so the caller rebuilds the view
        // (settings() does this with recreate()).
        val chosen = value == selected
        val control = TextView(this@segmented).apply {
            text = title; textSize = 15f; gravity = Gravity.CENTER; setTextColor(theme.ink)
            minHeight = dp(44)
            if (chosen) { setTypeface(typeface, Typeface.BOLD); background = Design.rounded(theme.surface, dp(8)) }
            isSelected = chosen
        }
        // Tapping the segment that is already chosen does nothing; the spoken label joins the
        // group label, the option title and ", ausgewählt" for the chosen one.
        pressable(control, label + " " + title + if (chosen) ", ausgewählt" else "") { if (!chosen) onSelect(value) }
        addView(control, LinearLayout.LayoutParams(
            if (orientation == LinearLayout.VERTICAL) ViewGroup.LayoutParams.MATCH_PARENT else 0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (orientation == LinearLayout.VERTICAL) 0f else 1f
        ))
    }
}

/// A selection button: an optional icon beside the title; its selected
/// state is drawn by styleSelection.
fun MainActivity.selectionButton(
    title: String, icon: View?, onClick: () -> Unit
): LinearLayout = row().apply {
    gravity = Gravity.CENTER
    minimumHeight = dp(52)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    icon?.let { addView(it) }
    addView(text(title, 15f).apply {
        // The "label" tag is how styleSelection finds the title to recolour it; the 8 dp gap is
        // added only when there is an icon beside the title.
        setPadding(dp(if (icon == null) 0 else 8), 0, 0, 0); tag = "label"
    })
    pressable(this, title, onClick)
}

fun MainActivity.styleSelection(button: LinearLayout, title: String, selected: Boolean) {
    // Selected: wash fill, a 2 dp accent stroke and accent text; unselected: surface fill, a 1 dp
    // line stroke and ink text.
    button.background = GradientDrawable().apply {
        setColor(if (selected) theme.wash else theme.surface)
        cornerRadius = dp(12).toFloat()
        setStroke(dp(if (selected) 2 else 1), if (selected) theme.accent else theme.line)
    }
    button.findViewWithTag<TextView>("label")?.setTextColor(if (selected) theme.accent else theme.ink)
    // Only direct children that are ImageViews are retinted; any other icon view keeps its own
    // colours.
    for (childIndex in 0 until button.childCount) (button.getChildAt(childIndex) as? ImageView)?.imageTintList =
        ColorStateList.valueOf(if (selected) theme.accent else theme.ink)
    button.isSelected = selected
    // This overwrites the label pressable set, so screen readers also hear ", nicht ausgewählt"
    // for options that are not picked.
    button.contentDescription = title + if (selected) ", ausgewählt" else ", nicht ausgewählt"
}

/// Side by side normally, stacked from a font scale of 1.3 on, so every
/// option stays reachable in one column with large text.
fun MainActivity.choiceGroup(
    options: List<Pair<String, String>>, selected: () -> String,
    icon: (String) -> View, onPick: (String) -> Unit
): View {
    // This threshold is 1.3, below the 1.4 used by segmented and functionTiles.
    val stacked = resources.configuration.fontScale >= 1.3f
    val group = LinearLayout(this).apply {
        orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }
    val buttons = mutableListOf<Pair<String, LinearLayout>>()
    // refresh calls selected() each time, so the choice itself lives with the caller and every
    // button is restyled from it.
    fun refresh() = buttons.forEach({ (value, button) ->
        styleSelection(button, options.first { it.first == value }.second, value == selected())
    })
    options.forEachIndexed { index, (value, title) ->
        val button = selectionButton(title, icon(value)) { onPick(value); refresh() }
        buttons.add(value to button)
        group.addView(button, LinearLayout.LayoutParams(
            if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else 0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (stacked) 0f else 1f
        ).apply { if (index > 0) if (stacked) topMargin = dp(8) else leftMargin = dp(8) })
    }
    // The first refresh is needed because selectionButton draws no selection style; without it, no
    // button would show as selected until one is tapped.
    refresh(); return group
}

/**
 * The flag is a fixed 18 × 13 dp view, used as the icon in the country choiceGroup.
 */
fun MainActivity.flag(country: String): FlagView =
    FlagView(this, country).apply { layoutParams = LinearLayout.LayoutParams(dp(18), dp(13)) }

/// A modal editor header: Cancel, the bold Save at the top-right, and the
/// title below.
fun MainActivity.formHeader(title: String, cancel: () -> Unit, save: () -> Unit): View = column().apply {
    row().apply {
        addView(text("Abbrechen", 17f, theme.accent).apply {
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            pressable(this, "Abbrechen", cancel)
        })
        // A zero-width spacer with weight 1 pushes "Sichern" to the right end and leaves
        // "Abbrechen" on the left.
        addView(View(this@formHeader), LinearLayout.LayoutParams(0, 1, 1f))
        addView(text("Sichern", 17f, theme.accent, true).apply {
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            pressable(this, "Sichern", save)
        })
    }.also { addView(it) }
    addView(text(title, 22f, bold = true))
}

/**
 * Shows a bottom sheet: a surface with rounded top corners, a grab handle and scrolling content,
 * placed at the bottom of a transparent, dimmed dialog. content receives the dialog so its buttons
 * can dismiss it, and the dialog is returned already shown.
 */
fun MainActivity.showSheet(title: String, content: (Dialog) -> View): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val radius = dp(22).toFloat()
    val surface = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(theme.background)
            // cornerRadii takes x/y pairs clockwise from the top-left, so the first four values
            // round only the two top corners.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
    }
    View(this).apply {
        background = Design.rounded(lineStrong(), dp(3))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }.also { surface.addView(it, LinearLayout.LayoutParams(dp(36), dp(5)).apply {
        gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(8)
    }) }
    // The ScrollView keeps tall forms usable when the sheet would be taller than the screen.
    surface.addView(ScrollView(this).apply { addView(content(dialog)) }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // Keep the visual sheet separate from Android's full-screen dialog
    // window: the root receives safe-area padding so Cancel/Save cannot
    // slide behind the status or navigation bar.
    val root = FrameLayout(this).apply { addView(surface, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
    )) }
    dialog.setContentView(root)
    dialog.setTitle(title)
    dialog.window?.apply {
        // The transparent window background leaves only the rounded surface visible over the 35 %
        // dim.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM)
        setDimAmount(0.35f)
        // The input-method animation makes the sheet slide up from the bottom edge.
        setWindowAnimations(android.R.style.Animation_InputMethod)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setDecorFitsSystemWindows(false)
            navigationBarColor = Color.TRANSPARENT
            // On API 30 and later the window draws edge to edge: the root's top padding is the
            // status bar height plus 24 dp, the surface's bottom padding is the navigation bar
            // height, and the insets are returned unconsumed. Below API 30 no listener is set.
            root.setOnApplyWindowInsetsListener { _, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                root.setPadding(0, bars.top + dp(24), 0, 0)
                surface.setPadding(0, 0, 0, bars.bottom)
                insets
            }
        }
    }
    dialog.show()
    return dialog
}

fun MainActivity.countrySheet() {
    // A working copy of the country; choiceGroup changes only this variable, so "Abbrechen" leaves
    // the stored profile untouched.
    var selected = state.profile.country
    showSheet("Dein Lernland") { dialog ->
        column(20).apply {
            addView(formHeader("Dein Lernland",
                { dialog.dismiss() }) {
                // Only the country field is replaced; the rest of the profile is kept as stored.
                capture(); save { it.copy(profile = it.profile.copy(country = selected)) }
                dialog.dismiss()
                render()
            })
            addView(text("Wähle passende Inhalte für deine Ausbildung oder Arbeit. Dein Fortschritt bleibt erhalten.", 15f, theme.muted))
            addView(choiceGroup(LearnerProfile.countries.toList(), { selected }, { country ->
                flag(country).apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(2) }
            }) { selected = it }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }
    }
}

/// Edits the learner profile. Picks are kept in local working state and
/// committed only via "Sichern"; "Abbrechen" discards them.
fun MainActivity.profileSheet() {
    // A working copy of the whole profile; profileForm reads it through the getter and replaces it
    // through the setter, and "Sichern" stores the whole copy.
    var profile = state.profile
    showSheet("Lernprofil bearbeiten") { dialog ->
        column(20).apply {
            addView(formHeader("Lernprofil bearbeiten",
                { dialog.dismiss() }) {
                capture(); save { it.copy(profile = profile) }
                dialog.dismiss()
                render()
            })
            profileForm(this, { profile }, { profile = it })
        }
    }
}

fun MainActivity.openTextSize() {
    try {
        // Opens the system display settings, where the text size is set; if no activity handles
        // that intent, it falls back to the general settings screen.
        startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }
}

fun MainActivity.appVersion(): String = try {
    val info = packageManager.getPackageInfo(packageName, 0)
    // longVersionCode exists from API 28 (P); older devices use the int versionCode. The result
    // reads "name (code)", and any exception gives "–".
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else @Suppress("DEPRECATION") info.versionCode.toLong()
    "${info.versionName} ($code)"
} catch (e: Exception) { "–" }

fun MainActivity.settings() {
    // profile and appearance are read once, when the page is built; the rows show them until the
    // page is built again.
    val profile = state.profile
    val appearance = Appearance.load(this)
    pageList(mutableListOf(
        {
            column(20).apply {
                row().apply {
                    addView(roundIconButton("back", "Zurück zum Profil") { back() })
                    addView(text("Einstellungen", 22f, bold = true).apply {
                        setPadding(dp(12), 0, 0, 0)
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }.also { addView(it) }
            }
        },
        { sectionLabel("LERNPROFIL") },
        {
            linkList(listOf(
                settingRow("Lernland", profile.countryTitle) { countrySheet() },
                settingRow("Lernstand", profile.level) { profileSheet() },
                settingRow("Fachrichtung", profile.field) { profileSheet() },
                settingRow("Profilbild", if (ProfilePhotoStore.image(this@settings) == null) "Keins" else "Gesetzt") { photoSheet() }
            ))
        },
        { sectionLabel("DARSTELLUNG") },
        {
            val appearanceRow = column(16).apply {
                addView(text("Erscheinungsbild", 17f, bold = true))
                addView(segmented(Appearance.values, appearance, "Erscheinungsbild") { value ->
                    Appearance.save(this@settings, value)
                    capture()
                    recreate()
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }
            // The appearance block shares the card with the text-size row, so linkList puts a
            // hairline between them.
            linkList(listOf(appearanceRow,
                settingRow("Textgröße", "wie Android") { openTextSize() }))
        },
        { sectionLabel("LERNEN") },
        { reminderCard() },
        { sectionLabel("DATEN") },
        { card().apply { addView(text("Profil, Lernstand und Profilbild bleiben auf diesem Gerät. Kein Konto und keine automatische Übertragung.", 15f, theme.muted)) } },
        { dataActions() },
        { sectionLabel("ÜBER MELRATEC") },
        { card().apply {
            // Shows the app version from appVersion() and, below it, the catalog's content
            // version.
            addView(text("Version " + appVersion(), 15f))
            addView(text("Lerninhalte: " + catalog.version, 15f))
        } }
    ))
}

/// Replaces the alpha channel of an RGB colour.
private fun tinted(rgb: Int, alpha: Int): Int = rgb and 0xFFFFFF or (alpha shl 24)
