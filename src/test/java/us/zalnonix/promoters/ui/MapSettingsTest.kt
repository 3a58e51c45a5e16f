package us.zalnonix.promoters.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import us.zalnonix.promoters.App

/** Map settings as the account sheet opens them: Apply saves the choices and restyles the map. */
@RunWith(RobolectricTestRunner::class)
class MapSettingsTest {
    @Test fun applySavesPrefsAndBaseStyle() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var applied = false
        MapSettings.show(a) { applied = true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        fun byText(t: String) = ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.first()
        byText("Light map (not dark)").performClick()
        d.findViewById<RadioButton>(101)!!.performClick()
        val pink = byText("Pink").parent as LinearLayout
        assertNotNull((pink.getChildAt(0) as ImageView).drawable)
        (pink.parent as View).performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val p = App.instance.prefs
        assertTrue(applied && p.mapLight && BaseStyle.light)
        assertEquals(1.5f, p.roadScale)
        assertEquals(1.5, BaseStyle.roadScale, 0.0)
        assertEquals("car_pink", p.vehicleIcon)
    }
}
