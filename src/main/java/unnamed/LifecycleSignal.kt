package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class LifecycleSignal {
    // One replayed value, so a client that starts waiting after the emit still gets it.
    private val signal = MutableSharedFlow<Unit>(replay = 1)
    val events: SharedFlow<Unit> = signal

    fun emit(value: Unit) {
        signal.tryEmit(value)
    }
}
