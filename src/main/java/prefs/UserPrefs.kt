/*
 * Typed wrapper over the private shared-preferences file user_prefs, which holds login, token,
 * session, device, landing and notification state. Each write uses apply, so later reads see it at
 * once even though the disk write is asynchronous. from opens the same named file each time, so
 * separate instances share the same data.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class UserPrefs private constructor(private val prefs: SharedPreferences) {

    /**
     * Logged in means a non-empty member login; a stored empty string counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !prefs.getString(MEMBER_LOGIN, null).isNullOrEmpty()

    fun setMemberLogin(memberLogin: String) = put(MEMBER_LOGIN, memberLogin)

    fun setGender(gender: String) = put(GENDER, gender)

    fun setToken(token: String) = put(TOKEN, token)

    fun setSessionId(sessionId: String?) = put(SESSION_ID, sessionId)

    /**
     * The first call generates a random UUID and persists it. Later calls return that same stored
     * id.
     */
    fun deviceId(): String = prefs.getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { put(DEVICE_ID, it) }

    fun gcmToken(): String? = prefs.getString(GCM_TOKEN, null)

    /**
     * The URL is returned only while the pending flag is set. Clearing the flag hides the URL
     * without deleting it.
     */
    fun landingUrl(): String? =
        if (prefs.getBoolean(LANDING_PENDING, false)) prefs.getString(LANDING_URL, null) else null

    fun setLandingPending(pending: Boolean) = prefs.edit().putBoolean(LANDING_PENDING, pending).apply()

    /**
     * Null means no value has ever been stored, and NotificationStateChangeWorker treats that as a
     * change.
     */
    fun notificationsEnabled(): Boolean? =
        if (prefs.contains(NOTIFICATIONS_ENABLED)) prefs.getBoolean(NOTIFICATIONS_ENABLED, false) else null

    fun setNotificationsEnabled(enabled: Boolean) =
        prefs.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply()

    /**
     * A null value removes the key, so setSessionId(null) deletes the session id.
     */
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    companion object {
        private const val MEMBER_LOGIN = "member_login"
        private const val GENDER = "gender"
        private const val TOKEN = "token"
        private const val SESSION_ID = "session_id"
        private const val DEVICE_ID = "device_id"
        private const val GCM_TOKEN = "gcm_token"
        private const val LANDING_URL = "landing_url"
        private const val LANDING_PENDING = "landing_pending"
        private const val NOTIFICATIONS_ENABLED = "notifications_enabled"

        fun from(context: Context) =
            UserPrefs(context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE))
    }
}
