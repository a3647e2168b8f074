/*
 * Service contract: start the VPN, stop or refresh its notification, and expose the lifecycle
 * signal.
 */
package unnamed

import app.ixnonor.models.VpnOptions

interface ServiceApi {
    val lifecycleSignal: LifecycleSignal
    fun startVpn(options: VpnOptions): Int?
    fun stopNotificationService()
    suspend fun updateNotification()
}
