/*
 * Builds a map settings dialog whose controls start from the values in app.prefs and are written
 * back only when Apply is tapped. The switches and the radio group keep their state in their
 * views. The vehicle choice is kept in a local variable that every picker cell's click listener
 * changes, and paintCells redraws all cell borders after each pick. Apply stores everything in
 * prefs, copies the light and road scale values into BaseStyle, and then calls onApplied. Cancel
 * closes the dialog without saving anything.
 */
package us.zalnonix.promoters.ui

import android.graphics.drawable.GradientDrawable
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlin.math.abs
import us.zalnonix.promoters.App
import us.zalnonix.promoters.ScreenMirror

/**
 * Map display settings: light/dark map, relief shading, game sounds, road size and the vehicle marker.
 */
object MapSettings {

    fun show(activity: Activity, onApplied: () -> Unit) {
        val app = App.instance
        // Screen density turns dp sizes into pixels for every padding and size below. For example,
        // 20 dp at density 2.0 gives 40 px.
        val d = activity.resources.displayMetrics.density

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), 0)
        }
        val light = SwitchMaterial(activity).apply {
            text = "Light map (not dark)"
            isChecked = app.prefs.mapLight
            textSize = 16f
        }
        // Experimental relief shading + chase camera.
        val terrain = SwitchMaterial(activity).apply {
            text = "Relief shading + chase cam (experimental)"
            isChecked = app.prefs.terrain3d
            textSize = 16f
        }
        // Game sound cues.
        val sound = SwitchMaterial(activity).apply {
            text = "Game sounds (chime, fanfare)"
            isChecked = app.prefs.soundCues
            textSize = 16f
        }
        box.addView(light); box.addView(terrain); box.addView(sound)

        val label = TextView(activity).apply {
            text = "Road size"
            textSize = 14f
            setPadding(0, (18 * d).toInt(), 0, (4 * d).toInt())
        }
        box.addView(label)

        val group = RadioGroup(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val choices = listOf(1.0f to "Normal", 1.5f to "Big", 2.0f to "Biggest")
        choices.forEachIndexed { i, (v, name) ->
            group.addView(RadioButton(activity).apply {
                // Giving each button the id 100 + i lets Apply turn the checked button back into
                // an index into choices. For example, Big gets id 101, and 101 - 100 = 1 selects
                // 1.5f.
                id = 100 + i
                text = name
                textSize = 15f
                // The stored scale is compared with a tolerance because it is a float. If it
                // matches no choice (for example 1.25), no button starts checked.
                isChecked = abs(app.prefs.roadScale - v) < 0.01f
                setPadding((6 * d).toInt(), 0, (14 * d).toInt(), 0)
            })
        }
        box.addView(group)

        val hint = TextView(activity).apply {
            text = "Bigger roads are easier to see; the map redraws when you tap Apply."
            textSize = 12f
            alpha = 0.7f
            setPadding(0, (10 * d).toInt(), 0, (6 * d).toInt())
        }
        box.addView(hint)

        // Vehicle picker — the marker shown on the map.
        val pickLabel = TextView(activity).apply {
            text = "Your vehicle on the map"
            textSize = 14f
            setPadding(0, (14 * d).toInt(), 0, (4 * d).toInt())
        }
        box.addView(pickLabel)
        val vehicles = listOf(
            "arrow" to "Arrow",
            "car_blue" to "Blue",
            "car_pink" to "Pink",
            "car_yellow" to "Yellow",
            "car_orange" to "Orange",
            "car_green" to "Green",
            "car_grey" to "Grey",
            "car_red" to "Red",
            "car_silver_pickup" to "Pickup",
        )
        // Starts as the stored icon id. The cell listeners change it, and the Apply handler reads
        // it when the dialog closes.
        var picked = app.prefs.vehicleIcon
        val strip = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Cells are added in the same order as vehicles, so paintCells can pair cells[i] with
        // vehicles[i].
        val cells = ArrayList<FrameLayout>()
        vehicles.forEach { (id, name) ->
            val cell = FrameLayout(activity).apply {
                setPadding((6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt(), (6 * d).toInt())
            }
            val col = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val img = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams((40 * d).toInt(), (56 * d).toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // The arrow has no drawable resource, so its preview is drawn in code. Every other id
            // is looked up as a drawable resource by name.
            if (id == "arrow") {
                img.setImageDrawable(arrowDrawable(d)) // vector arrow — built-in option
            } else {
                // The lookup is by name at runtime, so each vehicle id string must match the name
                // of a drawable resource in the app package.
                img.setImageResource(activity.resources.getIdentifier(id, "drawable", activity.packageName))
            }
            col.addView(img)
            col.addView(TextView(activity).apply { text = name; textSize = 11f; gravity = Gravity.CENTER })
            cell.addView(col)
            // The listener changes only the local choice and the highlight. Nothing is saved until
            // Apply is tapped.
            cell.setOnClickListener {
                picked = id
                paintCells(cells, d, vehicles, picked)
            }
            cells.add(cell)
            strip.addView(cell, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (4 * d).toInt() })
        }
        // This first paint highlights the stored choice before any tap. If the stored icon matches
        // no vehicle id, no cell is highlighted.
        paintCells(cells, d, vehicles, picked)
        box.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(strip)
        })

        // Zone color, saved back unchanged on Apply.
        var zonePick = app.prefs.zoneColor

        // With no button checked, checkedRadioButtonId is -1, so the index becomes -101. getOrNull
        // then gives null, and the road scale falls back to 1.0f.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Map settings")
            .setView(box)
            .setPositiveButton("Apply") { _, _ ->
                val roadScale = choices.getOrNull(group.checkedRadioButtonId - 100)?.first ?: 1.0f
                // Apply writes every preference first. It then also sets BaseStyle's light flag
                // and road scale, storing the scale as a Double there, so that code run by
                // onApplied sees the new style.
                app.prefs.mapLight = light.isChecked
                app.prefs.roadScale = roadScale
                app.prefs.vehicleIcon = picked
                app.prefs.zoneColor = zonePick
                app.prefs.terrain3d = terrain.isChecked
                app.prefs.soundCues = sound.isChecked
                BaseStyle.light = light.isChecked
                BaseStyle.roadScale = roadScale.toDouble()
                onApplied()
            }
            .setNegativeButton("Cancel", null)
            .show()
        // The dialog is passed to ScreenMirror only after show() has created it.
        ScreenMirror.track(dialog)
    }

    /**
     * Replaces the background of every cell on each call. The picked cell gets a strong outline
     * and a faint fill of the same hue, and the others get a dim outline with a transparent fill.
     * Only one cell is marked at a time because vehicle ids are unique.
     */
    private fun paintCells(
        cells: List<FrameLayout>, d: Float,
        vehicles: List<Pair<String, String>>, picked: String
    ) {
        cells.forEachIndexed { i, cell ->
            cell.background = GradientDrawable().apply {
                cornerRadius = 10 * d
                setStroke((2 * d).toInt(),
                    if (vehicles[i].first == picked) 0xFFF5C518.toInt() else 0x33FFFFFF)
                setColor(if (vehicles[i].first == picked) 0x22F5C518 else 0x00000000)
            }
        }
    }

    /** The built-in arrow marker as a drawable, for the picker preview. */
    private fun arrowDrawable(d: Float): android.graphics.drawable.Drawable {
        // Draws the arrow on a 36 dp square bitmap, using points given as fractions of the side.
        // The tip is at the top center, the two rear corners sit at 90% of the height, and a notch
        // at 70% forms the chevron.
        val sz = (36 * d).toInt()
        val bmp = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        val w = sz.toFloat()
        val p = android.graphics.Path().apply {
            moveTo(w / 2f, 0.06f * w); lineTo(0.88f * w, 0.90f * w)
            lineTo(w / 2f, 0.70f * w); lineTo(0.12f * w, 0.90f * w); close()
        }
        // The fill is drawn before the stroke so that the outline stays visible on top of the
        // fill.
        c.drawPath(p, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF5C518.toInt(); style = android.graphics.Paint.Style.FILL
        })
        c.drawPath(p, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); style = android.graphics.Paint.Style.STROKE
            strokeWidth = 2.5f * d
        })
        // The BitmapDrawable is given the app's resources so that it knows the display density of
        // the bitmap.
        return android.graphics.drawable.BitmapDrawable(App.instance.resources, bmp)
    }
}
