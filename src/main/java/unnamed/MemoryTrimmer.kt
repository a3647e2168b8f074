/*
 * Asks the JVM for a garbage collection on action "gc"; any other action does nothing.
 */
package unnamed

object MemoryTrimmer {
    fun runAction(action: String, data: Any?) {
        if (action == "gc") Runtime.getRuntime().gc()
    }
}
