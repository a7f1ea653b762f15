/*
 * Reads a single cookie value from the WebView cookie store for the site URL, and caches the
 * Firebase installation id.
 */
package utils

import android.webkit.CookieManager
import com.google.firebase.installations.FirebaseInstallations

object CookieHelper {

    private var fbInstanceId: String? = null

    fun cookieValue(name: String): String? =
        CookieManager.getInstance().getCookie("https://www.matrimony.example")
            ?.split(";")
            ?.map { it.trim().split("=", limit = 2) }
            ?.firstOrNull { it[0] == name }
            ?.getOrNull(1)

    /**
     * Returns null until the asynchronous lookup started here succeeds, so the id only appears on
     * a later call.
     */
    fun fbInstanceId(): String? {
        if (fbInstanceId == null) {
            FirebaseInstallations.getInstance().id.addOnSuccessListener { fbInstanceId = it }
        }
        return fbInstanceId
    }
}
