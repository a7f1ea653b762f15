/*
 * Hosts the app's web front end in a single WebView and bridges it to native features. When
 * onWebViewReady runs, the activity attaches a ChromeClient and the inner WebAppInterface bridge,
 * writes device cookies and loads a first page chosen from stored preferences or the launching
 * intent. Page scripts call the bridge to log in, log out, share, track events, open UPI apps,
 * request a review or start SMS code capture, and the activity answers by running script in the
 * page. Back-key handling with exit and payment-cancel dialogs, cookie persistence in onStop and
 * SMS receiver cleanup in onDestroy complete the lifecycle.
 */
package com.garlatro.android.ui.main

import analytics.Analytics
import analytics.EventTracker
import analytics.NotificationTracker
import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import base.BaseActivity
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garlatro.android.data.models.DataSharingModel
import com.garlatro.android.service.notification_settings.NotificationStateChangeWorker
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import databinding.ActivityMainBinding
import java.net.URLDecoder
import java.util.regex.Pattern
import notification.NotificationKeys
import org.json.JSONException
import org.json.JSONObject
import prefs.UserPrefs
import sms.SmsReceiver
import utils.CookieBuilder
import utils.CookieHelper
import utils.DialogHelper
import webview.ChromeClient
import webview.ChromeHost
import webview.WebViewBinder

/**
 * ChromeHost is built with this activity as both arguments in setupWebView, so its Callbacks
 * overrides below are the hooks that host drives.
 */
class MainActivity : BaseActivity(), ChromeHost.Callbacks {

    inner class WebAppInterface {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun shareProfileOverWhatsapp(whatsappData: String) {
            // The JSON must contain "img", or the get throws JSONException back to the caller; an
            // empty "img" skips the storage permission request and shares text only.
            val isEmpty = JSONObject(whatsappData)["img"].toString().isEmpty()
            if (isEmpty)
                shareProfile(whatsappData, false)
            else
                Dexter.withContext(this@MainActivity)
                    .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            shareProfile(whatsappData, true)
                        }

                        // Denial still shares the message, only without the image.
                        override fun onPermissionDenied(response: PermissionDeniedResponse) {
                            shareProfile(whatsappData, false)
                        }

                        override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest,
                            token: PermissionToken
                        ) {
                            // Continuing without a custom rationale lets Dexter go straight to the
                            // system permission prompt.
                            token.continuePermissionRequest()
                        }
                    })
                    .withErrorListener { error ->
                        shareProfile(whatsappData, false)
                        Log.e(TAG, "Error $error")
                    }
                    .check()
        }

        // Shares the profile message, with the profile image when one was loaded
        private fun shareProfile(whatsappData: String, hasImage: Boolean = false) {
            Log.d(TAG, "Whatsapp $whatsappData")
            val jsonObject = JSONObject(whatsappData)
            if (hasImage) {
                // The value under "img" is loaded as a Bitmap, and the share happens only in
                // onResourceReady, after loading completes.
                Glide.with(this@MainActivity).asBitmap().load(jsonObject["img"])
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            // The "msg" value must be a JSON string; any other type makes the cast
                            // throw ClassCastException.
                            DialogHelper.shareOnWhatsapp(
                                this@MainActivity,
                                jsonObject["msg"] as String,
                                resource
                            ) { }
                        }

                        // The bitmap is only handed to the share call, so there is nothing to
                        // release when the target is cleared.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            } else {
                Log.d("thread", "empty")
                DialogHelper.shareOnWhatsapp(this@MainActivity, jsonObject["msg"] as String) { }
            }
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun onLogin(loginData: String) {
            Log.d(TAG, "on Login")
            // Parsing sits outside the try, so malformed JSON escapes as the declared
            // JSONException, while failures inside the try are recorded to Crashlytics and
            // swallowed.
            val jsonObject = JSONObject(loginData)
            try {
                Log.d(TAG, "on Login Cookies")
                val userPrefs = UserPrefs.from(applicationContext)
                // toString stores any JSON type as text, so a numeric 1 is saved as "1".
                userPrefs.setMemberLogin(jsonObject["memberlogin"].toString())
                userPrefs.setGender(jsonObject["gender"].toString())
                // The token comes from the "actkn" cookie and is URL-decoded as UTF-8, so "a%2Bb"
                // is stored as "a+b".
                userPrefs.setToken(
                    URLDecoder.decode(
                        CookieHelper.cookieValue("actkn"), "UTF-8"
                    )
                )
                // The worker is queued only after all three preferences are written; if any
                // earlier step throws, no work is enqueued.
                val workRequest =
                    OneTimeWorkRequest.Builder(NotificationStateChangeWorker::class.java)
                        .addTag("NotificationStateChangeWorker").build()
                WorkManager.getInstance(applicationContext).enqueue(workRequest)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.d(TAG, "Error $e")
            }
        }

        @JavascriptInterface
        fun getData(): String {
            // Returns device details to the page as a JSON string built from the model's fields.
            val dataSharingModel = DataSharingModel()
            dataSharingModel.appVersion = "3.5.2"
            dataSharingModel.manufacturer = Build.MANUFACTURER
            dataSharingModel.model = Build.MODEL
            dataSharingModel.os = "android"
            dataSharingModel.deviceId = UserPrefs.from(this@MainActivity).deviceId()
            dataSharingModel.gcmToken = UserPrefs.from(this@MainActivity).gcmToken()
            dataSharingModel.osVersion = Build.VERSION.RELEASE
            Log.d(TAG, Gson().toJson(dataSharingModel))
            // Serialized a second time for the return value; the content matches what was logged.
            return Gson().toJson(dataSharingModel)
        }

        @JavascriptInterface
        fun logout() {
            val userPrefs = UserPrefs.from(applicationContext)
            // Login fields are reset to empty strings and the session id to null.
            userPrefs.setMemberLogin("")
            userPrefs.setGender("")
            userPrefs.setToken("")
            userPrefs.setSessionId(null)
            Log.d(TAG, "logout event called")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // removeAllCookies is asynchronous, so syncCookies runs in its callback to re-add
                // device cookies after the removal finishes; the older removeAllCookie is
                // synchronous, so the sync can follow it directly.
                CookieManager.getInstance().removeAllCookies {
                    syncCookies()
                    Log.d(
                        TAG, "cokies " + CookieManager.getInstance()
                            .getCookie(".matrimony.example")
                    )
                }
            } else {
                CookieManager.getInstance().removeAllCookie()
                syncCookies()
                Log.d(
                    TAG, "cokies " + CookieManager.getInstance()
                        .getCookie(".matrimony.example")
                )
            }
        }

        @JavascriptInterface
        fun trackEvent(eventName: String, eventTypes: String) {
            Log.d("aps", "evet $eventName event types $eventTypes")
            try {
                // eventTypes is parsed separately for each tracker; invalid JSON throws in the
                // first constructor, before EventTracker is called, so neither tracker receives
                // the event.
                EventTracker.track(
                    eventName, JSONObject(eventTypes),
                    applicationContext
                )
                Analytics.send(eventName, Analytics.toBundle(JSONObject(eventTypes)))
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun makeToast(txtMessage: String?, toastLength: Boolean) {
            // A true toastLength selects LENGTH_LONG, false LENGTH_SHORT.
            Toast.makeText(
                this@MainActivity,
                txtMessage,
                if (toastLength) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }

        @JavascriptInterface
        fun invokeUPIApp(upiUrl: String, packageName: String) {
            // Sends the UPI link to one named app; startActivity throws ActivityNotFoundException
            // if that package has no matching activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl))
            intent.setPackage(packageName)
            startActivity(intent)
        }

        @get:JavascriptInterface
        val installedUPIApps: String
            get() {
                val uri = Uri.parse("upi://pay")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val activities = application.packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY
                )
                return activities.joinToString(",") { it.activityInfo.packageName }
            }

        @JavascriptInterface
        fun startSmsListener() {
            startSmsRetriever()
        }

        @JavascriptInterface
        fun askForInAppReview() {
            // Requests review info first and launches the review flow only when that request
            // succeeds; otherwise it just logs a warning.
            val manager = ReviewManagerFactory.create(this@MainActivity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                    // A complete listener fires whether the launched flow succeeds or fails.
                    flow.addOnCompleteListener {
                        Log.i(
                            TAG,
                            "askForInAppReview: Launch review flow successful"
                        )
                    }
                    flow.addOnFailureListener { exception ->
                        FirebaseCrashlytics.getInstance().recordException(exception)
                        Log.e(
                            TAG,
                            "askForInAppReview: Launch review flow failed \n " + exception.message,
                            exception
                        )
                    }
                } else {
                    Log.w(TAG, "askForInAppReview: Request review flow failed")
                }
            }
        }
    }

    private lateinit var bindingMain: ActivityMainBinding
    /**
     * Counts back presses within a one-second window; see handleBackPress.
     */
    private var backPressCount = 0
    /**
     * Assigned in onWebViewReady; onActivityResult reads it, so it must be set before any result
     * arrives.
     */
    private lateinit var chromeClient: ChromeClient
    /**
     * Created on first use, when startSmsRetriever runs.
     */
    private val smsClient by lazy {
        SmsRetriever.getClient(this)
    }
    /**
     * One receiver instance is reused for every registration; its three callbacks deliver the
     * code, handle a failure and handle a timeout.
     */
    private val smsReceiver by lazy {
        SmsReceiver(
            { message -> deliverOtp(message) },
            { onSmsAutoReadFail() },
            { onSmsAutoReadTimeout() }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // bindingMain is assigned before super.onCreate, so it is already set if the base class
        // calls back into showProgress or onWebViewReady during its own onCreate.
        bindingMain = ActivityMainBinding.inflate(layoutInflater)
        setContentView(bindingMain.root)
        super.onCreate(savedInstanceState)
        // A transparent WebView lets whatever lies behind it show until the page draws its own
        // background.
        bindingMain.actMainWebView.setBackgroundColor(Color.TRANSPARENT)
        requestNotificationPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterSmsReceiver()
    }

    private fun requestNotificationPermission() {
        // Only Android 13 and later have the runtime notification permission, and the prompt is
        // shown only while notifications are disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !NotificationManagerCompat.from(this).areNotificationsEnabled()
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Registered as a field initializer, which runs during construction, before the activity
     * starts as the Activity Result API requires; the result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {}

    /**
     * Cookies are written before the landing URL loads, so the first page request already carries
     * them.
     */
    override fun onWebViewReady() {
        chromeClient = ChromeClient(this)
        setupWebView(chromeClient)
        syncCookies()
        handleLandingIntent(intent)
        if (isBatteryOptimizationEnabled) {
            Log.d(TAG, "Battery opt in ")
            Analytics.logEvent("POWER_OPTIMISE_MODE")
        } else {
            Log.d(TAG, "Battery opt out ")
        }
    }

    override fun showProgress() {
        bindingMain.progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        bindingMain.progressBar.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        chromeClient.handleResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Counts the press toward the exit dialog, then steps back in WebView history or falls
        // back to default activity handling.
        handleBackPress()
        if (bindingMain.actMainWebView.canGoBack()) {
            bindingMain.actMainWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down action of the back key is intercepted; all other keys go to the
        // default handler.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    handleBackPress()
                    // The payment check comes first, so leaving a payment page always asks for
                    // confirmation before going back.
                    if (bindingMain.actMainWebView.canGoBack() && isPaymentPage) {
                        showCancelPaymentDialog()
                        return true
                    }
                    if (bindingMain.actMainWebView.canGoBack() && !isOnHomePage) {
                        bindingMain.actMainWebView.goBack()
                    } else {
                        showExitDialog()
                    }
                    // Returning true consumes the back key so the default handling does not also
                    // run.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private val isBatteryOptimizationEnabled: Boolean
        get() {
            val powerManager =
                applicationContext.getSystemService(POWER_SERVICE) as PowerManager
            // True when the app is not exempt from battery optimization; below Android 6 there is
            // no such mode, so it reports false.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                !powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)
            } else {
                false
            }
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents delivered to the running activity, such as a notification tap, go through
        // the same landing choice as the first launch.
        handleLandingIntent(intent)
    }

    private fun resetBackPressCount() {
        backPressCount = 0
    }

    /**
     * The first press schedules a reset one second later and the count becomes 1; a second press
     * within that second sees a count above 0 and opens the exit dialog.
     */
    fun handleBackPress() {
        Log.d("test", "backpress $backPressCount")
        if (backPressCount > 0) {
            showExitDialog()
        } else {
            // The no-argument Handler binds to the calling thread's Looper, the main thread here.
            Handler().postDelayed({ resetBackPressCount() }, 1000)
        }
        backPressCount++
    }

    private val isOnHomePage: Boolean
        get() {
            val backForwardList = bindingMain.actMainWebView.copyBackForwardList()
            // Checks the entry just before the current one in WebView history, not the page now
            // shown.
            val history = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1).url
            return "https://www.matrimony.example/".equals(history, ignoreCase = true)
        }

    private val isPaymentPage: Boolean
        get() {
            val backForwardList = bindingMain.actMainWebView.copyBackForwardList()
            val history = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1).url
            // True when the previous history entry's URL ends with "/payment" in any letter case,
            // e.g. a path ending "/PAYMENT".
            return (history.endsWith("/payment", ignoreCase = true)
                    && !history.endsWith("/payment-request"))
        }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(client: ChromeClient) {
        val webView = bindingMain.actMainWebView
        val host = ChromeHost(this, this)
        // Attaches the bridge under the name "fsNativeApp", the object page scripts call into.
        WebViewBinder(webView, host, client).attach(WebAppInterface(), "fsNativeApp")
    }

    private fun handleLandingIntent(intent: Intent) {
        Log.d(TAG, "in landing")
        // Priority is: a stored landing URL for a logged-in user, then a VIEW deep link, then a
        // notification's URL, then the home page.
        val landingUrl =
            if (UserPrefs.from(applicationContext).isLoggedIn
                && !UserPrefs.from(applicationContext).landingUrl().isNullOrBlank()
            ) {
                UserPrefs.from(applicationContext).landingUrl()
            } else null

        when {
            landingUrl != null -> {
                Log.d(
                    TAG, "Aps landing " + UserPrefs.from(
                        applicationContext
                    ).landingUrl()
                )
                UserPrefs.from(applicationContext).landingUrl()?.let {
                    bindingMain.actMainWebView.loadUrl(it)
                }
                // Only the pending flag is cleared after loading; the stored URL itself stays in
                // preferences.
                UserPrefs.from(applicationContext).setLandingPending(false)
            }

            isViewAction(intent) -> {
                // A VIEW intent with missing or empty data falls back to the home page.
                val url = intent.data?.toString()
                Log.d(TAG, "deep landing $url")
                bindingMain.actMainWebView.loadUrl(
                    if (url.isNullOrEmpty()) "https://www.matrimony.example/" else url
                )
            }

            // Loads the notification's URL if present, then logs the open, cancels the
            // notification when asked and reports a click.
            intent.hasExtra("notification_type_id") -> {
                Log.d(TAG, "notification landing " + intent.getStringExtra(NotificationKeys.URL_KEY))
                bindingMain.actMainWebView.run {
                    intent.getStringExtra(NotificationKeys.URL_KEY)?.let {
                        loadUrl(it)
                    }
                }
                Bundle().apply {
                    putString(
                        "notificaton_type",
                        intent.getStringExtra("notification_type")
                    )
                    Analytics.send("notification_opened", this)
                }
                handleNotificationIntent(intent)
                NotificationTracker(applicationContext).track(
                    "click",
                    intent.extras
                )
            }

            else -> {
                Log.d(TAG, "default landing https://www.matrimony.example/")
                bindingMain.actMainWebView.loadUrl("https://www.matrimony.example/")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Flushing writes in-memory cookies to storage so the session survives if the process is
        // killed; older releases use CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    private fun handleNotificationIntent(intent: Intent) {
        val shouldCancel =
            intent.getBooleanExtra(NotificationKeys.CANCEL_KEY, false)
        if (shouldCancel) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // A missing ID extra defaults to -1, which is passed to cancel unchanged.
            notificationManager.cancel(intent.getIntExtra(NotificationKeys.ID_KEY, -1))
        }
    }

    private fun unregisterSmsReceiver() {
        try {
            // If the receiver was never registered or is already unregistered, unregisterReceiver
            // throws IllegalArgumentException, which is recorded and ignored here; this happens in
            // onDestroy after a fail or timeout has already unregistered it.
            applicationContext.unregisterReceiver(smsReceiver)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    private fun showExitDialog() {
        // Declared lateinit because the click listener captures it before create assigns it; it is
        // set before show, so it is ready by the time a button is tapped.
        lateinit var dialog: AlertDialog

        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setTitle("Confirm exit?")
            setMessage("Are you sure you want to exit?")

            val dialogClickListener: DialogInterface.OnClickListener =
                DialogInterface.OnClickListener { _, button ->
                    when (button) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // YES closes the activity.
                            finish()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            // User cancelled the dialog
                            dialog.dismiss()
                        }
                    }
                }

            setPositiveButton("YES", dialogClickListener)
            setNegativeButton("NO", dialogClickListener)
        }

        dialog = alertDialogBuilder.create()

        dialog.show()
    }

    private fun showCancelPaymentDialog() {
        // Shown only from the back key on a payment page; each choice logs its own event.
        Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_SHOWN")

        lateinit var dialog: AlertDialog

        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setTitle("Cancel Payment?")
            setMessage("Are you sure you want to cancel the payment?")

            val dialogClickListener: DialogInterface.OnClickListener =
                DialogInterface.OnClickListener { _, button ->
                    when (button) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_CONFIRM")
                            // Confirming steps back one page from the payment screen.
                            bindingMain.actMainWebView.goBack()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            // User cancelled the dialog
                            Analytics.logEvent("PAYMENT_EXIT_CONFIRMATION_DISMISS")
                            dialog.dismiss()
                        }
                    }
                }

            setPositiveButton("YES", dialogClickListener)
            setNegativeButton("NO", dialogClickListener)
        }

        dialog = alertDialogBuilder.create()

        dialog.show()
    }

    private fun deliverOtp(message: String) {
        val otp = extractOtp(message)
        // Calls the page's onOTPRecieved function with the extracted code as a string literal; an
        // empty result passes ''.
        bindingMain.actMainWebView.loadUrl("javascript:onOTPRecieved('$otp')")
    }

    private fun onSmsAutoReadFail() {
        Analytics.logEvent("SMS_AUTO_READ_FAIL")
        // Fail and timeout both stop listening, so a later code needs startSmsListener to be
        // called again.
        unregisterSmsReceiver()
    }

    private fun onSmsAutoReadTimeout() {
        Analytics.logEvent("SMS_AUTO_READ_TIMEOUT")
        unregisterSmsReceiver()
    }

    private fun extractOtp(message: String): String {
        return try {
            // The empty alternative matches anywhere, so this finds any run of four digits, and
            // the loop keeps the last match: "Code 4821 valid" yields "4821", while "12 345678"
            // yields "3456".
            val pattern = "(|^)\\d{4}"
            val matcher = Pattern.compile(pattern).matcher(message)

            var result = ""
            while (matcher.find()) {
                result = matcher.group(0)
            }
            Analytics.logEvent(if (result.isEmpty()) "SMS_AUTO_READ_PARSE_ERROR" else "SMS_AUTO_READ_SUCCESS")
            result
        } catch (exception: Exception) {
            Analytics.logEvent("SMS_AUTO_READ_PARSE_ERROR")
            // On an exception the whole message is returned instead of a code.
            message
        }
    }

    private fun syncCookies() {
        for (cookie in buildCookieList()) {
            // Each cookie gets " path=/" appended so it applies to every path of the site's
            // domain.
            CookieManager.getInstance().setCookie(".matrimony.example", "$cookie path=/")
        }
        Log.d(TAG, "cookies synced")
    }

    private fun startSmsRetriever() {
        // The receiver is registered before the retriever starts, so a quickly arriving
        // SMS_RETRIEVED broadcast is not missed.
        applicationContext.registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))
        smsClient.startSmsRetriever().apply {
            // Results arrive through the broadcast receiver, so success needs no action here and
            // failures are only printed.
            addOnSuccessListener { }
            addOnFailureListener { exception ->
                exception.printStackTrace()
            }
        }
    }

    private fun buildCookieList(): ArrayList<String> {
        val builder = CookieBuilder()
        // The same device details returned by getData, plus the AppsFlyer and Firebase instance
        // ids, sent to the site as cookies.
        builder.add("appVersion", "3.5.2")
        builder.add("manufacturer", Build.MANUFACTURER)
        builder.add("model", Build.MODEL)
        builder.add("os", "android")
        builder.add("deviceId", UserPrefs.from(this).deviceId())
        builder.add("gcmToken", UserPrefs.from(this).gcmToken())
        builder.add("os_version", Build.VERSION.RELEASE)
        builder.add("appflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(applicationContext))
        builder.add("fb_instance_id", CookieHelper.fbInstanceId())

        return builder.build()
    }

    private fun isViewAction(intent: Intent?): Boolean {
        // A null action makes the null-safe equals return false, so such intents are not treated
        // as deep links.
        return intent != null &&
                intent.action.equals(Intent.ACTION_VIEW, ignoreCase = true)
    }

    companion object {
        /**
         * The simple class name, used as the log tag throughout this activity.
         */
        private val TAG = MainActivity::class.java.simpleName
    }
}
