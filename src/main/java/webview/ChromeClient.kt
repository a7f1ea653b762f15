/*
 * Handles file inputs on web pages. onShowFileChooser keeps the page's callback and opens a system
 * chooser for a result. The host activity has to pass its results to handleResult, which delivers
 * the picked URIs and clears the callback, so only one chooser is pending at a time.
 */
package webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ChromeClient(private val activity: Activity) : WebChromeClient() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        this.filePathCallback = filePathCallback
        activity.startActivityForResult(
            Intent.createChooser(fileChooserParams.createIntent(), null),
            FILE_CHOOSER_REQUEST
        )
        // Returning true tells WebView that this client will call filePathCallback itself.
        return true
    }

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST) return
        val clipData = data?.clipData
        // A cancelled result gives null. Multiple picks come from clipData, one URI per item, and
        // a single pick comes from data; no data at all gives null.
        val uris = when {
            resultCode != Activity.RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            else -> data?.data?.let { arrayOf(it) }
        }
        // The callback is answered even with null so the page is not left waiting, and clearing it
        // stops a stray result from reaching an old callback.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    companion object {
        private const val FILE_CHOOSER_REQUEST = 1001
    }
}
