/*
 * Sends a named event to AppsFlyer: it copies every key of the JSON object with its raw value into
 * a map and logs that map under the class-name tag first.
 */
package analytics

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

object EventTracker {

    private val TAG = EventTracker::class.java.simpleName

    fun track(name: String, values: JSONObject, context: Context) {
        val eventValues = values.keys().asSequence().associateWith { values.get(it) }
        Log.d(TAG, "event $name $eventValues")
        AppsFlyerLib.getInstance().logEvent(context, name, eventValues)
    }
}
