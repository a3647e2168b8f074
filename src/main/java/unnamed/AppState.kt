package unnamed

import app.ixnonor.models.VpnOptions

/** App-wide state that the rest of the app sets and the service reads. */
object AppState {
    @Volatile var isSuspended = false
    @Volatile var autoStopEnabled = false
    @Volatile var notifySpeed = false
    @Volatile var session: VpnOptions? = null
    /** Set by ForegroundCallback: 0 when the app is in the foreground, 1 in the background. */
    @Volatile var foregroundState: Int? = null

    fun activeSession() = session

    fun reset() {
        isSuspended = false
        autoStopEnabled = false
        notifySpeed = false
        session = null
        foregroundState = null
    }
}
