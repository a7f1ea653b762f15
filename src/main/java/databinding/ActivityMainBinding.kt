/*
 * Inflates the main activity layout and keeps its root view together with the WebView and
 * ProgressBar, which it finds by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.garlatro.android.R

class ActivityMainBinding private constructor(
    val root: View,
    val actMainWebView: WebView,
    val progressBar: ProgressBar
) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent and attachToRoot false, the inflated layout's own root view is
            // returned without being attached to anything.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.actMainWebView),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
