/*
 * Holds title and text as mutable properties over a platform Notification.Builder. build applies
 * both and then builds, so set them before calling it.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent

class NotificationBuilder(private val builder: Notification.Builder) {
    var title: String? = null
    var text: String? = null

    fun setContentIntent(intent: PendingIntent?) {
        builder.setContentIntent(intent)
    }

    fun build(): Notification = builder.setContentTitle(title).setContentText(text).build()

    companion object {
        fun formatText(text: String) = text
    }
}
