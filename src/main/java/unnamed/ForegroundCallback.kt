/*
 * Writes its fixed state into AppState.foregroundState each time run is called.
 */
package unnamed

class ForegroundCallback(private val state: Int) {
    fun run() {
        AppState.foregroundState = state
    }
}
