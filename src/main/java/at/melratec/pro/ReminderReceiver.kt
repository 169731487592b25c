/*
 * Acts only while reminders are enabled: a broadcast with the reminder action shows it and
 * schedules the next one, and any other broadcast just reschedules.
 */
package at.melratec.pro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!LearningReminder.enabled(context)) return
        if (intent.action == LearningReminder.ACTION) {
            LearningReminder.show(context)
            // Nach dem Anzeigen die nächste Erinnerung planen.
            LearningReminder.schedule(context, true)
        } else {
            LearningReminder.schedule(context)
        }
    }
}
