package us.zalnonix.promoters

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings

/**
 * The truck tablet's kiosk set-up, run by SetupActivity once the truck is enrolled. Only a device
 * owner may lock the tablet down: then the app may pin itself (lock task), ui.KioskHome becomes the
 * fixed home screen, the keyguard is off and the screen stays on while plugged in. Otherwise
 * nothing changes here; the enabled KioskHome still offers the app as the home screen.
 */
object Kiosk {
    fun configure(ctx: Context) {
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return
        val admin = dpm.activeAdmins?.firstOrNull { it.packageName == ctx.packageName } ?: return
        dpm.setLockTaskPackages(admin, arrayOf(ctx.packageName))
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        }
        dpm.addPersistentPreferredActivity(admin, home, ComponentName(ctx, "${ctx.packageName}.ui.KioskHome"))
        dpm.setKeyguardDisabled(admin, true)
        val plugged = BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB or BatteryManager.BATTERY_PLUGGED_WIRELESS
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, plugged.toString())
    }
}
