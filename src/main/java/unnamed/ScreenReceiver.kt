package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/** Refreshes the service's notification on screen on, screen off and user present. */
class ScreenReceiver(flags: Int, private val service: ServiceApi) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runBlocking { service.updateNotification() }
    }
}
