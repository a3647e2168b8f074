/*
 * Runs a bound Android service that keeps one foreground notification, id 1, showing either a
 * status line or live upload and download speeds. updateNotification picks status text from
 * AppState.isSuspended, or hands off to updateNotificationSpeed when cached speeds exist and speed
 * display applies. updateNotificationSpeed caches the speeds and skips when the screen is off, the
 * core is suspended or the text is unchanged. The isForeground flag decides between
 * startForeground and a plain notify, and stopNotificationService clears it. onCreate registers
 * the screen receiver and foregroundHelper, onDestroy undoes both, and onTrimMemory resets state
 * under memory pressure.
 */
package app.ixnonor.services

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import app.ixnonor.R
import app.ixnonor.core.Core
import app.ixnonor.models.VpnOptions

import unnamed.AngelaMihomoBinder
import unnamed.AppState
import unnamed.Diagnostics
import unnamed.ForegroundCallback
import unnamed.ForegroundHelper
import unnamed.LifecycleSignal
import unnamed.MemoryTrimmer
import unnamed.NotificationBuilder
import unnamed.NotificationHelper
import unnamed.ScreenReceiver
import unnamed.ServiceApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IxnoNorService : Service(), ServiceApi {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    private val binder = AngelaMihomoBinder(this)
    @Volatile private var notificationBuilder: NotificationBuilder? = null
    /**
     * Becomes true after the first startForeground and stays true until stopNotificationService,
     * so every later update goes through NotificationManager.notify.
     */
    @Volatile private var isForeground = false
    private var screenReceiver: ScreenReceiver? = null

    // 保存上次发送的通知内容，避免重复发送
    @Volatile private var lastNotificationText: String? = null

    // 保存最新网速，供统一通知刷新时使用
    @Volatile private var upSpeed: String? = null
    /**
     * Written together with upSpeed only in updateNotificationSpeed; updateNotification reads them
     * only when both are non-null.
     */
    @Volatile private var downSpeed: String? = null

    override val lifecycleSignal = LifecycleSignal()

    private val foregroundHelper = ForegroundHelper("IxnoNorService")

    override fun startVpn(options: VpnOptions): Int? {
        return 0
    }

    /**
     * Both flags are cleared first so a later update starts foreground again and is not skipped as
     * a duplicate. Failures are reported rather than thrown, so stopSelf always runs. The
     * cancelled id 1 matches the id used by notify.
     */
    override fun stopNotificationService() {
        isForeground = false
        lastNotificationText = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
        } catch (e: Throwable) {
            Diagnostics.report("Failed to stop foreground: ", e.message, "IxnoNorService")
        }
        try {
            getSystemService(NotificationManager::class.java)?.cancel(1)
        } catch (e: Throwable) {
            Diagnostics.report("Failed to cancel notification: ", e.message, "IxnoNorService")
        }
        stopSelf()
    }

    /** 统一更新通知 */
    override suspend fun updateNotification() {
        val suspended = AppState.isSuspended
        val autoStop = AppState.autoStopEnabled
        NotificationHelper.prepare(this@IxnoNorService, suspended, autoStop)

        val title: String
        val body: String
        if (suspended) {
            title = getString(R.string.core_suspended)
            body = getString(R.string.smart_auto_stop_service_running)
        } else {
            title = getString(R.string.core_connected)
            body = getString(R.string.service_running)
        }

        // This call may replace the speed text with status text, so clearing the key lets the next
        // speed update rebuild even if the speeds are unchanged.
        lastNotificationText = null

        // 如果已有网速数据且运行中，走网速更新路径
        val up = upSpeed
        val down = downSpeed
        // The speed path needs all of these. On the very first call isForeground is false, so the
        // default-text path below is the one that starts foreground.
        if (isForeground && !suspended && AppState.notifySpeed && up != null && down != null) {
            updateNotificationSpeed(up, down)
            return
        }

        // 否则用默认文本更新
        val nb = withContext(Dispatchers.IO) {
            buildNotification(this@IxnoNorService, suspended, autoStop)
        }
        nb.title = NotificationBuilder.formatText(title)
        nb.text = NotificationBuilder.formatText(body)
        nb.setContentIntent(null)
        val notification = nb.build()

        // Unlike updateNotificationSpeed, this startForeground is not wrapped in try, so its
        // failure reaches the caller and isForeground stays false.
        if (!isForeground) {
            NotificationHelper.startForeground(this@IxnoNorService, notification, !suspended)
            isForeground = true
        } else {
            getSystemService(NotificationManager::class.java)?.notify(1, notification)
        }
    }

    /** 获取或创建 NotificationBuilder */
    private suspend fun getNotificationBuilder(): NotificationBuilder {
        // The cached builder keeps the suspended and autoStop values from its first build; later
        // state changes do not rebuild it.
        notificationBuilder?.let { return it }
        val suspended = AppState.isSuspended
        val autoStop = AppState.autoStopEnabled
        val nb = withContext(Dispatchers.IO) {
            buildNotification(this@IxnoNorService, suspended, autoStop)
        }
        notificationBuilder = nb
        return nb
    }

    /**
     * 更新通知中的网速显示
     * @param upSpeed 上传速度
     * @param downSpeed 下载速度
     */
    suspend fun updateNotificationSpeed(upSpeed: String, downSpeed: String) {
        // 保存最新网速供统一通知刷新时使用
        this.upSpeed = upSpeed
        this.downSpeed = downSpeed
        
        // 检查屏幕是否打开
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If no PowerManager is returned, the screen is treated as on and updates continue.
        val isScreenOn = powerManager?.isInteractive ?: true
        
        // 屏幕关闭时跳过通知更新
        if (!isScreenOn) return
        
        // Suspended 模式跳过网速显示
        if (AppState.isSuspended) return
        
        // The two speeds joined by a newline form the duplicate key: the same pair as last time
        // returns before any builder work.
        val text = "$upSpeed\n$downSpeed"
        if (text == lastNotificationText) return
        lastNotificationText = text

        val nb = getNotificationBuilder()
        nb.title = NotificationBuilder.formatText(upSpeed)
        nb.text = NotificationBuilder.formatText(downSpeed)
        nb.setContentIntent(null)
        val notification = nb.build()

        // The flag is set only after startForeground succeeds, so if it throws, the next update
        // tries foreground again.
        if (!isForeground) {
            try {
                NotificationHelper.startForeground(this@IxnoNorService, notification, !AppState.isSuspended)
                isForeground = true
            } catch (e: Throwable) {
                Diagnostics.report("updateNotificationSpeed startForeground error: ", e.message, "IxnoNorService")
            }
        } else {
            try {
                getSystemService(NotificationManager::class.java)?.notify(1, notification)
            } catch (e: Throwable) {
                Diagnostics.report("updateNotificationSpeed notify error: ", e.message, "IxnoNorService")
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        
        // 注册灭屏/亮屏广播接收器
        screenReceiver = ScreenReceiver(0, this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Android 13 and later need an explicit export flag; the receiver is marked not exported
        // there and gets DEFAULT_FLAGS on older versions.
        registerReceiver(
            screenReceiver,
            filter,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else DEFAULT_FLAGS
        )
        
        foregroundHelper.register(this, ForegroundCallback(0), ForegroundCallback(1))
    }

    override fun onDestroy() {
        // The notification is torn down first, then the receiver and helper; lifecycleSignal fires
        // last, after super.onDestroy.
        stopNotificationService()
        screenReceiver?.let {
            unregisterReceiver(it)
            screenReceiver = null
        }
        foregroundHelper.unregister(this)
        super.onDestroy()
        lifecycleSignal.emit(Unit)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Work continues only for RUNNING_LOW, RUNNING_CRITICAL, or levels at or above BACKGROUND.
        // For example, RUNNING_MODERATE (5) and UI_HIDDEN (20) both return here.
        if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL &&
            level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
        ) return
        // The gc action runs only with an active session, but AppState and Core are reset either
        // way.
        if (AppState.activeSession() != null) {
            MemoryTrimmer.runAction("gc", null)
        }
        AppState.reset()
        Core.reset(false)
    }
}
