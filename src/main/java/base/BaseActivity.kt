/*
 * Base activity whose onCreate calls the subclass's onWebViewReady hook right after the superclass
 * setup.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onWebViewReady()
    }

    abstract fun onWebViewReady()
}
