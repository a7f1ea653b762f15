/*
 * Shares a message to WhatsApp with an ACTION_SEND intent, adding an image when one is given. If
 * no installed activity resolves the intent, it calls onShareFailed instead.
 */
package utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

object DialogHelper {

    fun shareOnWhatsapp(
        activity: Activity,
        message: String,
        image: Bitmap? = null,
        onShareFailed: () -> Unit
    ) {
        val intent = Intent(Intent.ACTION_SEND).setPackage("com.whatsapp")
            .putExtra(Intent.EXTRA_TEXT, message)
            .setType("text/plain")
        image?.let { MediaStore.Images.Media.insertImage(activity.contentResolver, it, "profile", null) }
            ?.let { intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it)).setType("image/*") }
        if (intent.resolveActivity(activity.packageManager) == null) {
            onShareFailed()
        } else {
            activity.startActivity(intent)
        }
    }
}
