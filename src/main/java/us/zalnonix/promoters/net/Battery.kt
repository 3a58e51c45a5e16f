/*
 * Returns the battery percentage and charging flag, querying BatteryManager only when the cached
 * reading is over 20 s old.
 */
package us.zalnonix.promoters.net

import android.content.Context
import android.os.BatteryManager
import android.os.SystemClock

/**
 * Tiny cached reading of the battery state.
 * Cached for 20 s between BatteryManager queries.
 */
object Battery {
    /**
     * Stays -1 until a query succeeds.
     */
    @Volatile private var pct: Int = -1
    @Volatile private var charging: Boolean = false
    @Volatile private var readAt: Long = 0

    fun read(ctx: Context): Pair<Int, Boolean> {
        val now = SystemClock.elapsedRealtime()
        if (now - readAt > 20_000L) {
            try {
                val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                charging = bm.isCharging
            } catch (_: Throwable) {}
            // Set even after a failed query, so failures also wait 20 s before retrying.
            readAt = now
        }
        return pct to charging
    }
}
