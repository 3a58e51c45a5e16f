package us.zalnonix.promoters

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/** Whether the phone can tell which way it points (needed for the 360° circle photo). */
object Compass {
    fun has(ctx: Context): Boolean {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return false
        return sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null ||
            (sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
    }
}
