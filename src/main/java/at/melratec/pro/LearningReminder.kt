package at.melratec.pro

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.time.ZonedDateTime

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
