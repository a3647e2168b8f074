/*
 * Creates the service's low-importance notification channel, with CHANNEL_ID as both its id and
 * its name, and moves a service to the foreground.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context

object NotificationHelper {
    const val CHANNEL_ID = "IxnoNorService"

    fun prepare(context: Context, suspended: Boolean, autoStop: Boolean) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun startForeground(service: Service, notification: Notification, running: Boolean) {
        // Fixed id 1; a later notification posted with id 1 replaces this one.
        service.startForeground(1, notification)
    }
}
