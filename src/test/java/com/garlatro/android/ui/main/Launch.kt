/*
 * Shared helpers for the main activity tests. launch builds and fully sets up MainActivity, web
 * and bridge reach its WebView and the fsNativeApp interface on it, and logs returns the messages
 * Robolectric captured for a tag.
 */
package com.garlatro.android.ui.main

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.garlatro.android.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

const val HOME = "https://www.matrimony.example/"

fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.web: WebView get() = findViewById(R.id.actMainWebView)

val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("fsNativeApp") as MainActivity.WebAppInterface

fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

/**
 * Tries up to 200 times, idling the main looper and then sleeping 50 ms. It gives up silently
 * after about ten seconds, so callers assert the condition afterwards.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
}
