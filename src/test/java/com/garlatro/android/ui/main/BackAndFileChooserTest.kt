/*
 * Robolectric tests for the main activity's back key and its web file chooser. back pushes URLs
 * onto the shadow WebView history, sends a back key press and returns the newest dialog. Each test
 * therefore checks for either a plain history step, an exit prompt or a cancel-payment prompt, and
 * what the chosen button does. The file chooser test runs the chrome client through a full
 * activity-result round trip.
 */
package com.garlatro.android.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BackAndFileChooserTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private val activity = launch().get()
    private val web = shadowOf(activity.web)
    private val EXIT = "Are you sure you want to exit?"

    /**
     * A null result means no dialog was shown, which the tests read as the back key being handled
     * by going back in history.
     */
    private fun back(vararg history: String): AlertDialog? {
        history.forEach { web.pushEntryToHistory(it) }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    /**
     * Idling the main looper runs the work the click posted, such as finishing or dismissing,
     * before the caller asserts.
     */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun backGoesBackInHistory() {
        // With two pushed entries, back should step through history exactly once and show no
        // dialog.
        assertNull(back("${HOME}a", "${HOME}b"))
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun backToHomePageAsksToExitAndYesFinishes() {
        // With one pushed entry the test expects the exit prompt and no goBack call, and Yes must
        // finish the activity.
        val dialog = back("${HOME}a")!!
        assertEquals(EXIT, dialog.message)
        assertEquals(0, web.goBackInvocations)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithNoHistoryAsksToExitAndNoStays() {
        // Here the shadow WebView is marked unable to go back, which covers the case of no history
        // rather than a single entry.
        web.setCanGoBack(false)
        val dialog = back()!!
        assertEquals(EXIT, dialog.message)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun secondBackWithinASecondAsksToExit() {
        // The first back steps through history. The immediate second back, inside the one-second
        // window named by the test, must prompt to exit instead of stepping again.
        assertNull(back("${HOME}a", "${HOME}b", "${HOME}c"))
        assertEquals(EXIT, back()!!.message)
    }

    @Test
    fun backFromPaymentAsksToCancelIt() {
        // The current page is on the payment host, so back asks to cancel the payment. No keeps
        // the page, while a second back followed by Yes performs exactly one goBack.
        val dialog = back("${HOME}payment", "https://pay.example/checkout")!!
        assertEquals("Are you sure you want to cancel the payment?", dialog.message)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, web.goBackInvocations)
        back()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, web.goBackInvocations)
        // Analytics.send logs "event NAME null" when there is no bundle, so this checks that the
        // shown, dismissed and confirmed events were each sent without parameters.
        assertTrue(logs("Analytics").containsAll(listOf("SHOWN", "DISMISS", "CONFIRM").map { "event PAYMENT_EXIT_CONFIRMATION_$it null" }))
    }

    @Test
    fun fileChooserHandsThePickedFileOrNothingToThePage() {
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val file = Uri.parse("content://media/photo/1")
        // newRawUri already holds one item, so addItem makes two copies of the same URI.
        val files = Intent().apply { clipData = ClipData.newRawUri(null, file).apply { addItem(ClipData.Item(file)) } }
        // There are three rounds: a single data URI, a clipData with the URI twice, and a cancel
        // with no intent. Each round must open an ACTION_CHOOSER and feed the result back to the
        // activity.
        for (result in listOf(Intent().setData(file), files, null)) {
            assertTrue(web.webChromeClient.onShowFileChooser(activity.web, ValueCallback { picked.add(it) }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertArrayEquals(arrayOf(file), picked[0])
        assertArrayEquals(arrayOf(file, file), picked[1])
        // A cancelled pick still reaches the page's callback, with null.
        assertNull(picked[2])
    }
}
