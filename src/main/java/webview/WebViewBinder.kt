/*
 * Sets up a WebView in one call: it turns on JavaScript and DOM storage, installs the given page
 * and chrome clients, and exposes jsInterface to page scripts under name.
 */
package webview

import android.annotation.SuppressLint
import android.webkit.WebView

class WebViewBinder(
    private val webView: WebView,
    private val host: ChromeHost,
    private val client: ChromeClient
) {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun attach(jsInterface: Any, name: String) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = host
        webView.webChromeClient = client
        webView.addJavascriptInterface(jsInterface, name)
    }
}
