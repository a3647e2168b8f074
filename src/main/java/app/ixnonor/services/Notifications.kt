package app.ixnonor.services

import android.app.Notification
import android.content.Context
import unnamed.NotificationBuilder
import unnamed.NotificationHelper

/** The base notification on the service's channel; the caller sets title, text and intent. */
fun buildNotification(context: Context, suspended: Boolean, autoStop: Boolean) = NotificationBuilder(
    Notification.Builder(context, NotificationHelper.CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
)
