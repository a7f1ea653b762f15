/*
 * Receives SMS Retriever results and acts on the Status extra. SUCCESS passes the message text, or
 * an empty string when it is absent, to onMessage, and TIMEOUT calls onTimeout. Any other code, or
 * a missing or non-Status extra, calls onFail.
 */
package sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsReceiver(
    private val onMessage: (String) -> Unit,
    private val onFail: () -> Unit,
    private val onTimeout: () -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        when (status?.statusCode) {
            CommonStatusCodes.SUCCESS ->
                onMessage(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty())
            CommonStatusCodes.TIMEOUT -> onTimeout()
            else -> onFail()
        }
    }
}
