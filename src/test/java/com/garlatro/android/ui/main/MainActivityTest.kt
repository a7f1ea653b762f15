/*
 * Robolectric tests of MainActivity startup and intent handling. They cover which URL the WebView
 * loads for a plain launch, a deep link, a notification tap or a pending landing, which cookies
 * and bridge are installed, the notification permission request, the progress bar and the
 * unregistering of the SMS receiver.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import com.garlatro.android.R
import notification.NotificationKeys
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.UserPrefs
import sms.SmsReceiver

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)

    // Also the README's start command: -Dlink=URL starts the app on that deep link.
    @Test
    fun startLoadsHomeWithBridgeAndDeviceCookies() {
        // When the property is absent the test launches normally and expects HOME. The println
        // shows what was loaded for a manual run.
        val link = System.getProperty("link")
        val controller = if (link == null) launch() else launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val web = shadowOf(controller.get().web)
        val cookies = CookieManager.getInstance().getCookie(".matrimony.example")
        val bridge = web.getJavascriptInterface("fsNativeApp")
        println("loaded: ${web.lastLoadedUrl}\ncookies: $cookies\nbridge fsNativeApp: $bridge")
        assertEquals(link ?: HOME, web.lastLoadedUrl)
        assertTrue(bridge is MainActivity.WebAppInterface)
        // Only the name= prefix is checked for values that vary by device; appVersion and os are
        // checked with their values.
        for (cookie in listOf("appVersion=3.5.2;", "manufacturer=", "model=", "os=android;", "deviceId=",
            "gcmToken=", "os_version=", "appflyer_id=", "fb_instance_id=")) {
            assertTrue(cookie, cookies.contains(cookie))
        }
        // Startup is expected to log POWER_OPTIMISE_MODE with no parameters.
        assertTrue(logs("Analytics").contains("event POWER_OPTIMISE_MODE null"))
    }

    @Test
    fun notificationPermissionIsAskedWhenNotificationsAreOff() {
        // With notifications off, the first launch must request exactly POST_NOTIFICATIONS.
        shadowOf(notifications).setNotificationsEnabled(false)
        val request = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun deepLinkLoadsItsUrlOrHome() {
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("${HOME}profile/7")))
        val web = shadowOf(controller.get().web)
        assertEquals("${HOME}profile/7", web.lastLoadedUrl)
        // newIntent goes to the running activity. A view intent with no data, as below, falls back
        // to HOME.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${HOME}inbox")))
        assertEquals("${HOME}inbox", web.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(HOME, web.lastLoadedUrl)
    }

    @Test
    fun notificationTapLoadsUrlCancelsAndTracksClick() {
        // Posting notification 7 lets the tap's ID_KEY and CANCEL_KEY extras be checked by the
        // notification count dropping to zero.
        notifications.notify(7, Notification())
        val activity = launch(
            Intent().putExtra("notification_type_id", "3").putExtra(NotificationKeys.URL_KEY, "${HOME}matches")
                .putExtra(NotificationKeys.CANCEL_KEY, true).putExtra(NotificationKeys.ID_KEY, 7)
        ).get()
        assertEquals("${HOME}matches", shadowOf(activity.web).lastLoadedUrl)
        assertEquals(0, shadowOf(notifications).size())
        // The tap must be tracked twice: an Analytics event starting notification_opened and an
        // EventTracker event starting notification_click whose values include the URL.
        assertTrue(logs("Analytics").any { it.startsWith("event notification_opened") })
        assertTrue(logs("EventTracker").any { it.startsWith("event notification_click") && it.contains("/matches") })
    }

    @Test
    fun pendingLandingLandsOnce() {
        // commit writes synchronously, so the landing URL is stored before launch. The user must
        // also be logged in with the pending flag set.
        context.getSharedPreferences("user_prefs", 0).edit().putString("landing_url", "${HOME}offers").commit()
        UserPrefs.from(context).setMemberLogin("M123")
        UserPrefs.from(context).setLandingPending(true)
        val controller = launch()
        val web = shadowOf(controller.get().web)
        assertEquals("${HOME}offers", web.lastLoadedUrl)
        // A second start loads HOME, so the first landing must have cleared the pending flag.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(HOME, web.lastLoadedUrl)
    }

    @Test
    fun progressShowsWhilePageLoads() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        val progress = activity.findViewById<View>(R.id.progressBar)
        // Calls the installed WebViewClient's page callbacks directly and expects the progress bar
        // visible after the start and gone after the finish.
        client.onPageStarted(activity.web, HOME, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(activity.web, HOME)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun stopAndDestroyUnregisterTheSmsReceiver() {
        val controller = launch()
        controller.get().bridge.startSmsListener()
        // After stop and destroy, no SmsReceiver may remain registered. The second launch checks
        // that the same teardown also works when no listener was started.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(context).registeredReceivers.none { it.broadcastReceiver is SmsReceiver })
        launch().pause().stop().destroy()
    }
}
