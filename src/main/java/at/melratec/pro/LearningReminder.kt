package at.melratec.pro

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import java.time.ZonedDateTime
import java.util.Locale

/**
 * Daily local learning reminder, scheduled with AlarmManager.
 */
object LearningReminder {
    const val ACTION = "at.melratec.pro.LERN_ERINNERUNG"
    const val CHANNEL = "lern-erinnerung"
    /**
     * The same ID is used by show and cancel, so cancel can remove the shown notification.
     */
    private const val NOTIFICATION = 1801

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean("reminder.enabled", false)

    fun hour(context: Context): Int = prefs(context).getInt("reminder.hour", 18)

    fun minute(context: Context): Int = prefs(context).getInt("reminder.minute", 0)

    /** Written with commit, so the new state is stored synchronously. */
    fun store(context: Context, enabled: Boolean, hour: Int, minute: Int) {
        // Throws before anything is written, so the stored values stay valid.
        require(hour in 0..23 && minute in 0..59)
        prefs(context).edit()
            .putBoolean("reminder.enabled", enabled)
            .putInt("reminder.hour", hour)
            .putInt("reminder.minute", minute)
            .commit()
    }

    /** The notification permission is only needed from API 33 on. */
    fun permissionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Permission granted and notifications enabled in the system settings. */
    fun allowed(context: Context): Boolean =
        permissionGranted(context) &&
            context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

    /**
     * The same component, action and request code always address one PendingIntent. With
     * FLAG_NO_CREATE the call returns null if none exists. FLAG_IMMUTABLE is required from API 31
     * on.
     */
    private fun pending(context: Context, create: Boolean): PendingIntent? = PendingIntent.getBroadcast(
        context, 0, Intent(context, ReminderReceiver::class.java).setAction(ACTION),
        (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * Reflects whether the alarm's PendingIntent exists, not the stored preference.
     */
    fun scheduled(context: Context): Boolean = pending(context, false) != null

    /** Time of the next scheduled reminder in epoch millis, 0 if none is stored. */
    fun nextMillis(context: Context): Long = prefs(context).getLong("reminder.next", 0L)

    /** Schedules the next reminder. Returns its time, or null if the reminder
     * is switched off. */
    fun schedule(context: Context, afterFiring: Boolean = false): Long? {
        // Disabling also clears the stored next time and any shown reminder.
        if (!enabled(context)) {
            cancel(context)
            return null
        }
        ensureChannel(context)
        val trigger = if (afterFiring)
            ReminderTime.afterFiring(ZonedDateTime.now(), hour(context), minute(context))
        else ReminderTime.next(ZonedDateTime.now(), hour(context), minute(context))
        val triggerMillis = trigger.toInstant().toEpochMilli()
        // Inexact alarm: the reminder may fire a few minutes late.
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending(context, true)!!)
        // Stored only after the alarm is set, so nextMillis matches the scheduled trigger.
        prefs(context).edit().putLong("reminder.next", triggerMillis).commit()
        return triggerMillis
    }

    fun cancel(context: Context) {
        // The PendingIntent itself is cancelled too, so scheduled() returns false afterwards.
        pending(context, false)?.let {
            context.getSystemService(AlarmManager::class.java)!!.cancel(it)
            it.cancel()
        }
        prefs(context).edit().remove("reminder.next").commit()
        // Also removes a reminder notification that is still shown.
        context.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION)
    }

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Recreating an existing channel is allowed, so this can run before every use. An
        // importance the user has changed is kept.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Lern-Erinnerung", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Tägliche lokale Mitteilung. Kein Server, kein Konto." },
        )
    }

    /** Shows the reminder notification; tapping it opens the app. */
    fun show(context: Context) {
        // Returns silently when notifications are blocked, and nothing is recorded.
        if (!allowed(context)) return
        ensureChannel(context)
        // FLAG_ACTIVITY_NEW_TASK is needed when this runs from a receiver context. CLEAR_TOP
        // reuses an open MainActivity.
        val open = PendingIntent.getActivity(
            context, 1, Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        context.getSystemService(NotificationManager::class.java)!!.notify(
            NOTIFICATION,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.symbol_bolt)
                .setContentTitle("MelraTec")
                .setContentText("Zeit für ein paar Minuten MelraTec.")
                .setAutoCancel(true)
                .setContentIntent(open)
                .build(),
        )
    }
}

/*
 * Builds the settings card and time-picker sheet for a daily learning reminder, and hands every
 * change to ReminderFlow. The card reads the stored state from LearningReminder each time it is
 * built. The switch always appears, the time row appears only while the reminder is on, and
 * ReminderFlow's message appears when it is set. Tapping the time row opens reminderTimeSheet,
 * whose save action passes the picked hour and minute on.
 */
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
    val card = card().apply {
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
    card.addView(row().apply {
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
        card.addView(row().apply {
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
        card.addView(text(it, 15f, dangerColor()).apply {
            tag = "reminder-message"
        })
        // Only a refused notification permission adds the shortcut to the system settings.
        if (ReminderFlow.permissionDenied) {
            card.addView(textButton(
                "Android-Einstellungen öffnen",
                theme.accent,
            ) { openNotificationSettings() }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
        }
    }
    card.addView(text(
        "Tägliche lokale Mitteilung. Kein Server, kein Konto.",
        13f,
        theme.muted,
    ))
    return card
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
