/*
 * Drives switching the learning reminder on and off from MainActivity, including the runtime
 * POST_NOTIFICATIONS request. set either disables at once, asks for permission and waits, or
 * enables. onPermissionResult finishes a request that set started, using the time set stashed.
 * Every outcome is stored through LearningReminder. message and permissionDenied are left as
 * shared state for the settings screen, which is captured and re-rendered only when it is the
 * current route. onResume switches an enabled reminder off once it is no longer allowed.
 */
package at.melratec.pro

import android.Manifest
import android.content.pm.PackageManager

object ReminderFlow {
    const val REQUEST_NOTIFICATIONS = 4802

    const val DENIED = "Mitteilungen sind nicht erlaubt. Du kannst sie in den Android-Einstellungen aktivieren."
    const val FAILED = "Die Erinnerung konnte nicht gespeichert werden. Bitte versuche es erneut."

    /**
     * Both are cleared at the start of each set call; onResume and denied set them again.
     */
    var message: String? = null
    var permissionDenied: Boolean = false
    /**
     * Time chosen in set while the permission dialog is open; onPermissionResult reads it and
     * clears it.
     */
    private var pendingTime: Pair<Int, Int>? = null

    fun onResume(activity: MainActivity) {
        val applicationContext = activity.applicationContext
        if (!LearningReminder.enabled(applicationContext)) return
        if (LearningReminder.allowed(applicationContext)) {
            // Still enabled and allowed: reschedules the reminder, and any exception is swallowed.
            runCatching { LearningReminder.schedule(applicationContext) }
            return
        }
        // Enabled but no longer allowed: stores it as off while keeping the saved hour and minute.
        LearningReminder.store(
            applicationContext,
            false,
            LearningReminder.hour(applicationContext),
            LearningReminder.minute(applicationContext),
        )
        LearningReminder.cancel(applicationContext)
        permissionDenied = true
        message = DENIED
        if (activity.route.kind == "settings") {
            activity.capture()
            activity.render()
        }
    }

    fun set(
        activity: MainActivity,
        on: Boolean,
        hour: Int = LearningReminder.hour(activity),
        minute: Int = LearningReminder.minute(activity),
    ) {
        message = null
        permissionDenied = false
        if (!on) {
            LearningReminder.store(activity, false, hour, minute)
            LearningReminder.cancel(activity)
            refresh(activity)
            return
        }
        if (!LearningReminder.permissionGranted(activity)) {
            // Keeps the requested time because the answer arrives later through
            // onPermissionResult.
            pendingTime = hour to minute
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            return
        }
        // Permission is granted, but LearningReminder still reports reminders as not allowed, so
        // this takes the denial path.
        if (!LearningReminder.allowed(activity)) {
            denied(activity)
            return
        }
        enable(activity, hour, minute)
    }

    fun onPermissionResult(activity: MainActivity, request: Int, results: IntArray): Boolean {
        // Returns false for any other request code so the caller can route that result elsewhere.
        if (request != REQUEST_NOTIFICATIONS) return false
        // Falls back to the stored time when no request from set is pending.
        val (hour, minute) = pendingTime ?: (LearningReminder.hour(activity) to LearningReminder.minute(activity))
        pendingTime = null
        // An empty results array counts as a denial, like any result other than granted.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED && LearningReminder.allowed(activity)) {
            enable(activity, hour, minute)
        } else {
            denied(activity)
        }
        return true
    }

    private fun enable(activity: MainActivity, hour: Int, minute: Int) {
        try {
            LearningReminder.store(activity, true, hour, minute)
            LearningReminder.schedule(activity)
        } catch (_: Exception) {
            LearningReminder.store(activity, false, hour, minute)
            LearningReminder.cancel(activity)
            message = FAILED
        }
        refresh(activity)
    }

    private fun denied(activity: MainActivity) {
        LearningReminder.store(
            activity,
            false,
            LearningReminder.hour(activity),
            LearningReminder.minute(activity),
        )
        LearningReminder.cancel(activity)
        permissionDenied = true
        message = DENIED
        refresh(activity)
    }

    private fun refresh(activity: MainActivity) {
        if (activity.route.kind == "settings") {
            activity.capture()
            activity.render()
        }
    }
}
