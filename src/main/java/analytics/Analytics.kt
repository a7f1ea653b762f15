/*
 * Forwards named events to Firebase Analytics after logging each under this object's class-name
 * tag, and builds event Bundles from JSON. Analytics.send needs Firebase to be initialized first.
 */
package analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

object Analytics {

    private val TAG = Analytics::class.java.simpleName

    fun send(name: String, bundle: Bundle?) {
        Log.d(TAG, "event $name $bundle")
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
            .logEvent(name, bundle)
    }

    fun logEvent(name: String) = send(name, null)

    /**
     * Int and Long values become longs and Doubles stay doubles. Anything else, booleans included,
     * is stored as its toString text, so {"b":true} gives the string "true".
     */
    fun toBundle(json: JSONObject) = Bundle().apply {
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                is Int, is Long -> putLong(key, (value as Number).toLong())
                is Double -> putDouble(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}
