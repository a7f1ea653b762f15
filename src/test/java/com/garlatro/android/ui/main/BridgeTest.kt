/*
 * Robolectric tests for the JavaScript bridge the main activity registers as fsNativeApp. The
 * tests call its methods directly and check the effects through shared preferences, cookies,
 * WorkManager state, toasts, started intents and the log lines that Analytics and EventTracker
 * write.
 */
package com.garlatro.android.ui.main

import analytics.Analytics
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.widget.Toast
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import prefs.UserPrefs

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val activity = launch().get()
    private val bridge = activity.bridge
    private val prefs = activity.getSharedPreferences("user_prefs", 0)
    /**
     * This is read on every access, so it reflects cookies set during the test.
     */
    private val cookies get() = CookieManager.getInstance().getCookie(".matrimony.example")

    // The only test that starts WorkManager: its instance outlives a test's application.
    @Test
    fun loginStoresMemberAndTokenAndRunsNotificationStateWorker() {
        // The token cookie is URL-encoded, and login is expected to store it decoded as a+b=1.
        CookieManager.getInstance().setCookie("https://www.matrimony.example", "actkn=a%2Bb%3D1")
        bridge.onLogin("""{"gender":"F"}""")
        // A login payload without memberlogin must not mark the user as logged in.
        assertFalse(UserPrefs.from(activity).isLoggedIn)
        val succeeded = listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED)
        // This re-queries on every call, reading the state of each work item tagged
        // NotificationStateChangeWorker.
        val states = { WorkManager.getInstance(activity).getWorkInfosByTag("NotificationStateChangeWorker").get().map { it.state } }
        // Each login with a member should add one more run. After login n the tag must hold
        // exactly n succeeded items, and waitUntil polls because the work runs on background
        // threads.
        for (runs in 1..2) {
            bridge.onLogin("""{"memberlogin":"M123","gender":"F"}""")
            waitUntil { states() == succeeded.take(runs) }
            assertEquals(succeeded.take(runs), states())
        }
        assertTrue(UserPrefs.from(activity).isLoggedIn)
        assertEquals("F", prefs.getString("gender", null))
        assertEquals("a+b=1", prefs.getString("token", null))
        // The worker stores true. Since nothing was stored before, only the first run logs
        // NOTIFICATIONS_ENABLED, and the second run sees no change and logs nothing.
        assertTrue(prefs.getBoolean("notifications_enabled", false))
        assertEquals(listOf("event NOTIFICATIONS_ENABLED null"), logs("Analytics").filter { it.contains("NOTIFICATIONS") })
    }

    @Test
    fun logoutClearsLoginAndResetsDeviceCookies() {
        UserPrefs.from(activity).setMemberLogin("M123")
        UserPrefs.from(activity).setSessionId("S1")
        CookieManager.getInstance().setCookie(".matrimony.example", "actkn=t1; path=/")
        bridge.logout()
        assertFalse(UserPrefs.from(activity).isLoggedIn)
        // Logout is expected to blank the token to an empty string, while the session id must be
        // removed entirely.
        assertEquals("", prefs.getString("token", null))
        assertNull(prefs.getString("session_id", null))
        assertFalse(cookies.contains("actkn"))
        // The device cookie must carry the same id that UserPrefs.deviceId returns, which stays
        // fixed after the first call.
        assertTrue(cookies.contains("deviceId=${UserPrefs.from(activity).deviceId()};"))
    }

    @Test
    fun getDataReturnsDeviceJson() {
        val data = JSONObject(bridge.getData())
        // The fields are joined in this order: app version, os, manufacturer, model and OS
        // release.
        assertEquals("3.5.2 android ${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}",
            listOf("appVersion", "os", "manufacturer", "model", "osVersion").joinToString(" ") { data.getString(it) })
        assertTrue(cookies.contains("deviceId=${data["deviceId"]};"))
    }

    @Test
    fun trackEventGoesToAppsFlyerAndAnalytics() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        bridge.trackEvent("upgrade", """{"plan":"gold","months":3}""")
        // EventTracker logs a map in the JSON key order. The Bundle that Analytics logs holds
        // months as the long 3 from toBundle, and its printed order differs from the JSON.
        assertEquals(listOf("event upgrade {plan=gold, months=3}"), logs("EventTracker"))
        assertTrue(logs("Analytics").contains("event upgrade Bundle[{months=3, plan=gold}]"))
        // This waits for AppsFlyer's own debug log, switched on above, to print a LogEvent/Launch
        // line, since it logs asynchronously.
        val refused = { logs("AppsFlyer_6.13.0").any { it.contains("[LogEvent/Launch]") } }
        waitUntil(refused)
        assertTrue(refused())
        // A values argument that is not JSON must not reach EventTracker, so its log count stays
        // at one.
        bridge.trackEvent("upgrade", "gold")
        assertEquals(1, logs("EventTracker").size)
    }

    @Test
    fun toBundleKeepsNumbersAndStrings() {
        val bundle = Analytics.toBundle(JSONObject("""{"n":3,"big":12345678901,"d":1.5,"s":"x","b":true}"""))
        // Per toBundle, 3 widens to 3L, the value beyond Int range parses as a Long, 1.5 stays a
        // Double and true becomes the string "true".
        assertEquals(listOf(3L, 12345678901L, 1.5, "x", "true"), listOf("n", "big", "d", "s", "b").map { bundle.get(it) })
    }

    @Test
    fun makeToastShowsTextLongOrShort() {
        bridge.makeToast("Saved", true)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        bridge.makeToast("Sent", false)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun upiAppsAreListedAndInvoked() {
        assertEquals("", bridge.installedUPIApps)
        for (app in listOf("com.upi.one", "com.upi.two")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "Pay" } }
            )
        }
        assertEquals("com.upi.one,com.upi.two", bridge.installedUPIApps)
        bridge.invokeUPIApp("upi://pay?pa=m@upi", "com.upi.two")
        val started = shadowOf(activity).nextStartedActivity
        // The started intent must target the chosen package and carry the given URI unchanged.
        assertEquals("com.upi.two upi://pay?pa=m@upi", "${started.`package`} ${started.dataString}")
    }
}
