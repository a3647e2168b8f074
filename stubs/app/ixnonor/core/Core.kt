// Stand-in for the native proxy core, an engine that is not built here: it keeps only the flag of its
// last reset, so a run can see that the core was reset.
package app.ixnonor.core

object Core {
    var lastReset: Boolean? = null

    fun reset(flag: Boolean) {
        lastReset = flag
    }
}
