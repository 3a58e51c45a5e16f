package us.zalnonix.promoters.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.rules.Summary

/** The fuel stops of the running shift, newest first, with the mpg between odometer readings. */
class FuelActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Fuel history"
        val d = resources.displayMetrics.density
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0) }
        setContentView(ScrollView(this).apply { addView(list) })
        val app = App.instance
        lifecycleScope.launch {
            val sid = app.prefs.currentShiftId
            val stops = if (sid == null) emptyList() else withContext(Dispatchers.IO) { app.db.dao().fuelStopsForShift(sid) }
            if (stops.isEmpty()) {
                list.addView(line(if (sid == null) "No shift running." else "No fuel stops this shift.", false))
                return@launch
            }
            stops.forEachIndexed { i, f ->
                // The list is newest first, so the fill before this one is the next row; mpg needs
                // both odometers and this fill's gallons.
                val prevOdo = stops.getOrNull(i + 1)?.odometer
                val mpg = if (f.odometer != null && prevOdo != null && (f.gallons ?: 0.0) > 0)
                    " · ${"%.1f".format((f.odometer - prevOdo) / f.gallons!!)} mpg" else ""
                val at = runCatching { Summary.fmtTime(Instant.parse(f.ts)) }.getOrDefault(f.ts)
                list.addView(line(at + (if (f.synced) "" else " · not synced yet"), true))
                list.addView(line(listOfNotNull(
                    f.gallons?.let { "%.2f gal".format(it) },
                    f.totalCents?.let { Money.usd(it) },
                    f.odometer?.let { "odometer %,d".format(it) },
                ).joinToString(" · ") + mpg + (if (f.note.isNotBlank()) "\n${f.note}" else ""), false))
            }
        }
    }

    private fun line(text: String, head: Boolean) = TextView(this).apply {
        this.text = text
        setPadding(0, ((if (head) 14 else 2) * resources.displayMetrics.density).toInt(), 0, 0)
        setTextColor(ContextCompat.getColor(context, if (head) R.color.bk_gold else android.R.color.white))
    }
}
