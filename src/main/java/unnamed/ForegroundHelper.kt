/*
 * Counts the app's started activities through lifecycle callbacks registered on the Application
 * object. It calls one ForegroundCallback when the count leaves zero and the other when it returns
 * to zero. unregister removes the same callbacks object again.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Runs first when the app's first started activity starts, second when its last one stops. */
class ForegroundHelper(tag: String) {
    private var callbacks: Application.ActivityLifecycleCallbacks? = null

    fun register(context: Context, first: ForegroundCallback, second: ForegroundCallback) {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            var started = 0
            override fun onActivityStarted(activity: Activity) {
                // Post-increment tests the old count, so with two activities started the count
                // goes 1 then 2 and first runs only once.
                if (started++ == 0) first.run()
            }
            override fun onActivityStopped(activity: Activity) {
                // Pre-decrement tests the new count, so second runs only when the last started
                // activity stops.
                if (--started == 0) second.run()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
        // Kept so unregister can remove exactly this object; unregister does nothing while the
        // field is null.
        this.callbacks = callbacks
    }

    fun unregister(context: Context) {
        callbacks?.let { (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(it) }
        callbacks = null
    }
}
