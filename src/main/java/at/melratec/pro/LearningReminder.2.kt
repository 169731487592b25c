/*
 * Builds the settings card and time-picker sheet for a daily learning reminder, and hands every
 * change to ReminderFlow. The card reads the stored state from LearningReminder each time it is
 * built. The switch always appears, the time row appears only while the reminder is on, and
 * ReminderFlow's message appears when it is set. Tapping the time row opens reminderTimeSheet,
 * whose save action passes the picked hour and minute on.
 */
package at.melratec.pro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import java.util.Locale

/** Opens the app's notification settings, falling back to the app details screen. */
internal fun MainActivity.openNotificationSettings() = try {
    // Opens this package's own notification screen; where no activity handles that action,
    // startActivity throws and the catch below takes over.
    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
} catch (_: ActivityNotFoundException) {
    // Falls back to the general app details screen, addressed by a package: URI built from
    // packageName.
    startActivity(Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName"),
    ))
}

/** Card for the daily local learning reminder. */
internal fun MainActivity.reminderCard(): View {
    val off = card().apply {
        background = Design.rounded(theme.surface, dp(19), lineStrong())
    }
    val enabled = LearningReminder.enabled(this)
    val master = Switch(this).apply {
        isChecked = enabled
        showText = false
        contentDescription = "Lern-Erinnerung"
        tag = "reminder-switch"
        // Only reports the new state to ReminderFlow; this listener does not add or remove the
        // time row itself.
        setOnCheckedChangeListener { _, on -> ReminderFlow.set(this@reminderCard, on) }
    }
    off.addView(row().apply {
        minimumHeight = dp(48)
        addView(text("Lern-Erinnerung", 17f).apply {
            // Hidden from accessibility so a screen reader announces the switch's own description
            // once, not the same words twice.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(master)
    })
    // The time row exists only for an enabled reminder; ReminderTime.label turns the stored hour
    // and minute into its text.
    if (enabled) {
        val value = ReminderTime.label(
            LearningReminder.hour(this),
            LearningReminder.minute(this),
        )
        off.addView(row().apply {
            minimumHeight = dp(48)
            addView(text("Täglich um", 17f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(value, 17f, theme.accent, true).apply {
                setPadding(dp(12), dp(6), dp(12), dp(6))
                background = Design.rounded(theme.wash, dp(8))
            })
        }.also {
            // The whole row is the touch target, and its spoken label includes the current time.
            pressable(it, "Täglich um $value. Uhrzeit ändern") { reminderTimeSheet() }
        })
    }
    ReminderFlow.message?.let {
        off.addView(text(it, 15f, dangerColor()).apply {
            tag = "reminder-message"
        })
        // Only a refused notification permission adds the shortcut to the system settings.
        if (ReminderFlow.permissionDenied) {
            off.addView(textButton(
                "Android-Einstellungen öffnen",
                theme.accent,
            ) { openNotificationSettings() }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
        }
    }
    off.addView(text(
        "Tägliche lokale Mitteilung. Kein Server, kein Konto.",
        13f,
        theme.muted,
    ))
    return off
}

internal fun MainActivity.reminderTimeSheet() {
    // NumberPicker styles itself from its context, so it gets a framework Material theme that
    // matches the app's dark or light mode.
    val dialogTheme = ContextThemeWrapper(
        this,
        if (theme.dark) android.R.style.Theme_Material
        else android.R.style.Theme_Material_Light,
    )
    showSheet("Täglich um") { dialog ->
        val hour = NumberPicker(dialogTheme).apply {
            minValue = 0
            maxValue = 23
            value = LearningReminder.hour(this@reminderTimeSheet)
            // Two-digit labels, e.g. 7 becomes 07, with a fixed locale instead of the device's.
            setFormatter { "%02d".format(Locale.GERMANY, it) }
            // Keeps focus off the picker's inner text field, so no keyboard opens.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            contentDescription = "Stunde"
            tag = "reminder-hour"
        }
        val minute = NumberPicker(dialogTheme).apply {
            minValue = 0
            maxValue = 59
            value = LearningReminder.minute(this@reminderTimeSheet)
            setFormatter { "%02d".format(Locale.GERMANY, it) }
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            contentDescription = "Minute"
            tag = "reminder-minute"
        }
        column(20).apply {
            addView(formHeader(
                "Täglich um",
                { dialog.dismiss() },
                {
                    // Saving always passes true, so picking a time also turns the reminder on; the
                    // first callback only dismisses and drops the picked values.
                    dialog.dismiss()
                    ReminderFlow.set(this@reminderTimeSheet, true, hour.value, minute.value)
                },
            ))
            addView(row().apply {
                gravity = Gravity.CENTER
                addView(hour)
                addView(text(":", 28f, bold = true).apply { setPadding(dp(12), 0, dp(12), 0) })
                addView(minute)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) })
        }
    }
}
