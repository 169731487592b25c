/*
 * Builds the first-run profile screen. profileForm adds headings, country and level choice groups,
 * and a field picker to a parent. It holds no profile of its own: it reads the current one through
 * draft and passes each edited copy to change. onboarding keeps the draft in a local var and wires
 * the form to it. Its button saves the draft and navigates only if the saved state matches.
 */
package at.melratec.pro

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView

fun MainActivity.profileForm(parent: LinearLayout, draft: () -> LearnerProfile, change: (LearnerProfile) -> Unit) {
    parent.addView(text("DEINE LERNWERKSTATT", 12f, theme.muted, true).apply { letterSpacing = .08f })
    parent.addView(text("Dein Handwerk.\nDein Weg.", 32f, bold = true))
    parent.addView(text("Stell deinen Lernpfad passend zu dir ein.", 15f, theme.muted))
    fun formLabel(s: String) = text(s, 15f, bold = true).apply {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18); bottomMargin = dp(4) }
    }
    parent.addView(formLabel("Wo lernst oder arbeitest du?"))
    // The draft is read through the lambda on every use, so each change is copied from the latest
    // edits and keeps the other fields.
    parent.addView(choiceGroup(LearnerProfile.countries.toList(), { draft().country }, { flag(it) }) { change(draft().copy(country = it)) })
    parent.addView(formLabel("Wo stehst du gerade?"))
    // Each level string serves as both its stored value and its label.
    val levels = LearnerProfile.levels.map { it to it }
    // "Lehrling" shows the cap icon, and every other level shows the briefcase.
    parent.addView(choiceGroup(levels, { draft().level }, { iconRes(if (it == "Lehrling") R.drawable.symbol_cap else R.drawable.symbol_briefcase, 22, theme.ink) }) { change(draft().copy(level = it)) })

    parent.addView(formLabel("Deine Fachrichtung"))
    // This label is not rebuilt, so the menu listener must set its text by hand.
    val fieldValue = text(draft().field, 15f)
    val field = row().apply {
        minimumHeight = dp(52)
        setPadding(dp(16), dp(6), dp(16), dp(6))
        background = Design.rounded(theme.surface, dp(12), theme.line)
        addView(fieldValue, LinearLayout.LayoutParams(0, -2, 1f))
        addView(text("›", 20f, theme.muted).apply { rotation = 90f })
    }
    pressable(field, "Fachrichtung: ${draft().field}") {
        val menu = PopupMenu(this, field)
        // Each item id is its index, so the listener maps a click back to fields[id]. For example,
        // the third item has id 2 and maps to fields[2].
        LearnerProfile.fields.forEachIndexed { index, value -> menu.menu.add(0, index, index, value) }
        menu.setOnMenuItemClickListener { item ->
            val value = LearnerProfile.fields[item.itemId]
            change(draft().copy(field = value)); fieldValue.text = value
            // This refreshes the description set when the field was created, which still holds the
            // old value.
            field.contentDescription = "Fachrichtung: $value"
            true
        }
        menu.show()
    }
    parent.addView(field)
    parent.addView(row().apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
        addView(iconRes(R.drawable.symbol_info, 16, theme.muted))
        addView(text("Dein Profil und dein Lernstand werden lokal gespeichert.", 13f, theme.muted).apply { setPadding(dp(8), dp(6), 0, dp(6)) }, LinearLayout.LayoutParams(0, -2, 1f))
    })
}

fun MainActivity.onboarding() {
    // Edits stay in this local copy and reach stored state only when the button is pressed.
    var draft = state.profile
    val page = column(20).apply {
        addView(row().apply {
            addView(iconRes(R.drawable.symbol_bolt, 30, color(0xFFFFFF)).apply { setPadding(dp(6), dp(6), dp(6), dp(6)); background = Design.rounded(color(0x2359E8), dp(8)) })
            addView(text("MelraTec", 15f, bold = true).apply { setPadding(dp(8), 0, 0, 0) })
            addView(text(" Pro", 15f, theme.muted))
            contentDescription = "MelraTec Pro"
        })
        addView(SetupMark(this@onboarding, theme.line), LinearLayout.LayoutParams(-1, dp(126)))
        // Both lambdas capture the var, so each form change replaces draft and later reads see it.
        profileForm(this, { draft }) { draft = it }
        addView(flowButton("Meinen Lernpfad entdecken") {
            save { it.copy(hasOnboarded = true, profile = draft) }
            // Navigation runs only if the state after save shows onboarding done with exactly this
            // profile.
            if (state.hasOnboarded && state.profile == draft) {
                // Selects tab 0, clears the history and sets the today route before rebuilding the
                // screen.
                tab = 0; history.clear(); route = MainActivity.Route("today"); render()
            }
        }.also { it.tag = "onboarding_done" })
        addView(text("Du kannst deine Auswahl jederzeit ändern.", 13f, theme.muted).apply { gravity = Gravity.CENTER })
    }
    // A height of 0 with weight 1 makes the scroll view fill the space left in root.
    root.addView(ScrollView(this).apply { addView(page) }, LinearLayout.LayoutParams(-1, 0, 1f))
}
