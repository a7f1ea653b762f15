/*
 * Robolectric tests for the bridge's WhatsApp profile sharing, SMS code reading and in-app review.
 * The share tests install a fake WhatsApp target and follow the text-only, granted-image and
 * denied-storage paths. The SMS tests broadcast retriever results and then check what reached the
 * page, what was logged and whether the receiver is still registered.
 */
package com.garlatro.android.ui.main

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.karumi.dexter.DexterActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sms.SmsReceiver

@RunWith(RobolectricTestRunner::class)
class ShareSmsReviewTest {

    private val activity = launch().get()
    /**
     * An empty img means the share carries only the message.
     */
    private val text = """{"img":"","msg":"See my profile"}"""
    /**
     * The same message with an inline PNG data URI as the image.
     */
    private val withImage = """{"img":"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==","msg":"See my profile"}"""

    /**
     * Registers an activity in the com.whatsapp package that accepts ACTION_SEND for any type, so
     * DialogHelper's resolveActivity finds a target.
     */
    private fun installWhatsapp() {
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Share")
        shadowOf(activity.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(activity.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
    }

    /**
     * The share can start asynchronously, so this waits until an ACTION_SEND is queued before
     * taking it.
     */
    private fun nextShare(): Intent? {
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_SEND }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun profileIsSharedAsTextAndNotWithoutWhatsapp() {
        activity.bridge.shareProfileOverWhatsapp(text)
        // Without WhatsApp installed, sharing must start nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        installWhatsapp()
        activity.bridge.shareProfileOverWhatsapp(text)
        val share = nextShare()!!
        assertEquals("com.whatsapp text/plain See my profile", "${share.`package`} ${share.type} ${share.getStringExtra(Intent.EXTRA_TEXT)}")
    }

    @Test
    fun profileImageIsSharedWhenStorageIsGranted() {
        installWhatsapp()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.bridge.shareProfileOverWhatsapp(withImage)
        val share = nextShare()!!
        assertEquals("image/* See my profile", "${share.type} ${share.getStringExtra(Intent.EXTRA_TEXT)}")
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun profileIsSharedAsTextWhenStorageIsDenied() {
        installWhatsapp()
        activity.bridge.shareProfileOverWhatsapp(withImage)
        // Without the grant, the bridge starts Dexter's permission activity. The test builds that
        // activity from the queued intent and denies the request, after which the share must fall
        // back to text/plain.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val share = nextShare()!!
        assertEquals("text/plain See my profile", "${share.type} ${share.getStringExtra(Intent.EXTRA_TEXT)}")
    }

    /**
     * Broadcasts an SMS Retriever result with the given status and message, then runs the main
     * looper so the receiver handles it. It returns whether any SmsReceiver is still registered.
     */
    private fun smsRetrieved(status: Int, message: String? = null): Boolean {
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.application).registeredReceivers.any { it.broadcastReceiver is SmsReceiver }
    }

    @Test
    fun retrievedSmsPutsItsCodeIntoThePage() {
        activity.bridge.startSmsListener()
        // A successful read keeps the receiver registered and passes the code 0821 to the page
        // through a javascript: URL.
        assertTrue(smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 0821"))
        assertEquals("javascript:onOTPRecieved('0821')", shadowOf(activity.web).lastLoadedUrl)
        // A message without a code passes an empty string. Across both messages only one
        // SMS_AUTO_READ_SUCCESS event may be logged.
        smsRetrieved(CommonStatusCodes.SUCCESS, "No code here")
        assertEquals("javascript:onOTPRecieved('')", shadowOf(activity.web).lastLoadedUrl)
        assertEquals(1, logs("Analytics").count { "SMS_AUTO_READ_SUCCESS" in it })
    }

    @Test
    fun smsTimeoutAndFailureAreLoggedAndUnregister() {
        for ((status, event) in listOf(CommonStatusCodes.TIMEOUT to "TIMEOUT", CommonStatusCodes.ERROR to "FAIL")) {
            activity.bridge.startSmsListener()
            // SmsReceiver sends TIMEOUT to onTimeout and ERROR to onFail. Either way the receiver
            // must be unregistered and the matching event logged with no parameters.
            assertFalse(smsRetrieved(status))
            assertTrue(logs("Analytics").contains("event SMS_AUTO_READ_$event null"))
        }
    }

    @Test
    fun inAppReviewFailsWithoutPlayStore() {
        activity.bridge.askForInAppReview()
        // Without the Play Store the review request fails. The test waits for the failure line
        // logged under the MainActivity tag.
        val failed = { logs("MainActivity").contains("askForInAppReview: Request review flow failed") }
        waitUntil(failed)
        assertTrue(failed())
    }
}
