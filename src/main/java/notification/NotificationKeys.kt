/*
 * Intent extra keys used on notification taps: the target URL, a flag to cancel the notification
 * and the notification id.
 */
package notification

object NotificationKeys {
    const val URL_KEY = "url"
    const val CANCEL_KEY = "cancel"
    const val ID_KEY = "notification_id"
}
