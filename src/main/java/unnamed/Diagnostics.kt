/*
 * Logs an error under the given tag, with the prefix put in front of the message.
 */
package unnamed

import android.util.Log

object Diagnostics {
    fun report(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
