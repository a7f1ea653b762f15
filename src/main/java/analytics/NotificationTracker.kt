/*
 * Copies a notification's extras into a JSONObject of string values and tracks them through
 * EventTracker as an event named notification_ plus the action.
 */
package analytics

import android.content.Context
import android.os.Bundle
import org.json.JSONObject

class NotificationTracker(private val context: Context) {

    fun track(action: String, extras: Bundle?) {
        val values = JSONObject()
        extras?.keySet()?.forEach { values.put(it, extras.get(it)?.toString()) }
        EventTracker.track("notification_$action", values, context)
    }
}
