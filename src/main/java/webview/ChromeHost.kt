/*
 * WebViewClient that calls showProgress when a page starts loading and hideProgress when it
 * finishes, through the Callbacks it was given.
 */
package webview

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class ChromeHost(activity: Activity, private val callbacks: Callbacks) : WebViewClient() {

    interface Callbacks {
        fun onWebViewReady()
        fun showProgress()
        fun hideProgress()
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callbacks.showProgress()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        callbacks.hideProgress()
    }
}
