package us.zalnonix.promoters

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Knows what is on screen: whether an app activity is started ([inForeground]) and which dialogs
 * are open ([track]), so a screen picture can include them.
 */
object ScreenMirror : Application.ActivityLifecycleCallbacks {
    @Volatile var inForeground = false
    private var started = 0
    private val dialogs = mutableListOf<WeakReference<Dialog>>()

    fun install(app: Application) = app.registerActivityLifecycleCallbacks(this)

    fun track(d: Dialog) {
        synchronized(dialogs) {
            dialogs.removeAll { it.get()?.isShowing != true }
            dialogs.add(WeakReference(d))
        }
    }

    override fun onActivityStarted(a: Activity) { started++; inForeground = true }
    override fun onActivityStopped(a: Activity) { started--; inForeground = started > 0 }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
