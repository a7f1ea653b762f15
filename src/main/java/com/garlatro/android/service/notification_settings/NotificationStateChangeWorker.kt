/*
 * Background work that compares the system's current notification setting with the value stored in
 * UserPrefs. Only when they differ does it store the new value and log NOTIFICATIONS_ENABLED or
 * NOTIFICATIONS_DISABLED. It reports success either way.
 */
package com.garlatro.android.service.notification_settings

import analytics.Analytics
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import prefs.UserPrefs

class NotificationStateChangeWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val enabled = NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
        val userPrefs = UserPrefs.from(applicationContext)
        // notificationsEnabled() is null before anything has been stored, so the first run always
        // stores a value and logs an event. Later runs with no change do nothing.
        if (userPrefs.notificationsEnabled() != enabled) {
            Log.d(TAG, "notifications enabled $enabled")
            userPrefs.setNotificationsEnabled(enabled)
            Analytics.logEvent(if (enabled) "NOTIFICATIONS_ENABLED" else "NOTIFICATIONS_DISABLED")
        }
        return Result.success()
    }

    companion object {
        private val TAG = NotificationStateChangeWorker::class.java.simpleName
    }
}
