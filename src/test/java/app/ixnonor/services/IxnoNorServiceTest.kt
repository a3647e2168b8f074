/*
 * Robolectric tests that drive IxnoNorService through binding, notification updates, screen and
 * activity changes, destroy and memory trims. They read results back from the shadow
 * NotificationManager, the service shadow, AppState and Core.lastReset. Field initializers build
 * and create a fresh service for each test, and resetState clears the process-wide AppState
 * afterwards so flags set in one test do not carry into the next.
 */
package app.ixnonor.services

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Intent
import android.os.PowerManager
import app.ixnonor.core.Core
import app.ixnonor.models.VpnOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AngelaMihomoBinder
import unnamed.AppState
import unnamed.ScreenReceiver
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class IxnoNorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(IxnoNorService::class.java).create()
    private val service = controller.get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun resetState() = AppState.reset()

    private fun shown(): Pair<String?, String?> {
        // Id 1 is the id NotificationHelper.startForeground passes, so a test must make the
        // service post a notification before calling this.
        val extras = notifications.getNotification(1).extras
        return extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT)
    }

    private fun update() = runBlocking { service.updateNotification() }

    private fun speed(up: String, down: String) = runBlocking { service.updateNotificationSpeed(up, down) }

    @Test
    fun bindingClientReachesServiceAndGetsLifecycleSignalOnDestroy() {
        val binder = service.onBind(Intent(app, IxnoNorService::class.java)) as AngelaMihomoBinder
        assertSame(service, binder.service)
        controller.destroy()
        // LifecycleSignal replays its last value, so first() completes even though destroy emitted
        // before this collector started. The timeout turns a missing signal into a failure instead
        // of a hang.
        runBlocking { withTimeout(1000) { binder.service.lifecycleSignal.events.first() } }
    }

    @Test
    fun statusNotificationStartsForegroundThenUpdates() {
        update()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Connected" to "Service running", shown())
        AppState.isSuspended = true
        update()
        assertEquals("Core suspended" to "Smart auto-stop is running", shown())
    }

    @Test
    fun speedNotificationShowsNewPairsAndSkipsTheRest() {
        update()
        speed("↑ 1 KB/s", "↓ 2 KB/s")
        assertEquals("↑ 1 KB/s" to "↓ 2 KB/s", shown())
        speed("↑ 3 KB/s", "↓ 4 KB/s")
        val latest = notifications.getNotification(1)
        assertEquals("↑ 3 KB/s" to "↓ 4 KB/s", shown())
        // Each of the next three calls must be skipped: a pair equal to the one shown, a pair
        // while the screen is off, and a pair while suspended. assertSame proves that nothing
        // replaced latest.
        speed("↑ 3 KB/s", "↓ 4 KB/s")
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        speed("↑ 5 KB/s", "↓ 6 KB/s")
        // The screen is back on before the suspended case, so only suspension can explain the last
        // skip.
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(true)
        AppState.isSuspended = true
        speed("↑ 7 KB/s", "↓ 8 KB/s")
        assertSame(latest, notifications.getNotification(1))
    }

    @Test
    fun speedUpdateAfterRefusedForegroundStartsForegroundAgain() {
        // startForeground throws once, as the platform may refuse it. The test expects that
        // exception not to escape and the next speed update to call startForeground again.
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        speed("↑ 1 KB/s", "↓ 2 KB/s")
        shadowOf(service).setThrowInStartForeground(null)
        speed("↑ 3 KB/s", "↓ 4 KB/s")
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun statusUpdateHandsOffToCachedSpeedsOnlyWithNotifySpeed() {
        update()
        speed("↑ 1 KB/s", "↓ 2 KB/s")
        // notifySpeed is still false, so the speeds cached by the call before are ignored and the
        // status text stays.
        update()
        assertEquals("Connected" to "Service running", shown())
        AppState.notifySpeed = true
        update()
        assertEquals("↑ 1 KB/s" to "↓ 2 KB/s", shown())
    }

    @Test
    fun stopLeavesForegroundAndNextUpdateStartsItAgain() {
        update()
        // Stopping must leave foreground and remove notification 1, and the next update must
        // restore both.
        service.stopNotificationService()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(notifications.getNotification(1))
        update()
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals("Connected" to "Service running", shown())
    }

    @Test
    fun screenOnShowsSpeedsSkippedWhileScreenWasOff() {
        AppState.notifySpeed = true
        update()
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        speed("↑ 1 KB/s", "↓ 2 KB/s")
        assertEquals("Connected" to "Service running", shown())
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(true)
        // The broadcast is delivered on the main looper, so idle() must run before the check.
        // ScreenReceiver's refresh then shows the pair skipped while the screen was off.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(app.mainLooper).idle()
        assertEquals("↑ 1 KB/s" to "↓ 2 KB/s", shown())
    }

    @Test
    fun foregroundStateFollowsActivitiesUntilDestroy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // setup() starts the activity, so the started count goes from 0 to 1 and the callback that
        // stores 0 (foreground) runs.
        assertEquals(0, AppState.foregroundState)
        activity.stop()
        assertEquals(1, AppState.foregroundState)
        controller.destroy()
        // Starting the activity after destroy must leave 1 in place, which holds only if destroy
        // unregistered the activity callbacks.
        activity.start()
        assertEquals(1, AppState.foregroundState)
    }

    @Test
    fun destroyLeavesNoNotificationNorScreenReceiver() {
        update()
        controller.destroy()
        assertTrue(notifications.activeNotifications.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is ScreenReceiver })
    }

    @Test
    fun trimUnderPressureCollectsGarbageAndResetsState() {
        // Each of these levels must run the full cleanup; the milder levels are checked in the
        // next test.
        for (level in listOf(TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_BACKGROUND)) {
            AppState.isSuspended = true
            AppState.autoStopEnabled = true
            AppState.notifySpeed = true
            AppState.session = VpnOptions()
            // Clearing lastReset first lets the later assertion prove that this trim called
            // Core.reset with false.
            Core.lastReset = null
            // Nothing else references this object, so the assertion below expects the trim's
            // garbage collection to clear it.
            val garbage = WeakReference(Any())
            service.onTrimMemory(level)
            assertNull(garbage.get())
            assertFalse(AppState.isSuspended || AppState.autoStopEnabled || AppState.notifySpeed)
            assertNull(AppState.activeSession())
            assertEquals(false, Core.lastReset)
        }
    }

    @Test
    fun trimAtMilderLevelsChangesNothing() {
        AppState.isSuspended = true
        Core.lastReset = null
        // Neither level may change anything: suspension stays set and Core is never reset.
        for (level in listOf(TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_UI_HIDDEN)) service.onTrimMemory(level)
        assertTrue(AppState.isSuspended)
        assertNull(Core.lastReset)
    }
}
