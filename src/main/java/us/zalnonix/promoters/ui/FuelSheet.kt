/*
 * Records a fuel stop from a bottom sheet. The user can photograph a receipt, which the API reads
 * to pre-fill the empty fields, then correct the numbers and save. On view creation the sheet
 * loads the last odometer reading, which sets the hint and bounds the new reading. Saving
 * validates the input, writes the stop and any photo row off the main thread, estimates GPS miles
 * since the previous stop in the shift, schedules a sync, reports the result in a snackbar and
 * dismisses. The pending photo's id is kept in saved state so a recreated sheet keeps the same
 * file.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.FuelStopRow
import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.databinding.SheetFuelBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Summary
import us.zalnonix.promoters.sync.SyncScheduler

class FuelSheet : BottomSheetDialogFragment() {
    private var _b: SheetFuelBinding? = null
    /**
     * The binding exists only between onCreateView and onDestroyView. Outside that window this
     * getter throws, so coroutines must check _b before touching views.
     */
    private val b get() = _b!!
    private val app get() = App.instance

    /**
     * photo can be prepared without a picture being taken. Only photoTaken, set from the camera
     * result, says a receipt file really exists.
     */
    private var photo: PhotoCapture.Pending? = null
    private var photoTaken = false
    /**
     * Stays null until the database load finishes, or if no earlier reading exists. Either way the
     * odometer range check is skipped.
     */
    private var lastOdo: Int? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment starts.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        photoTaken = ok
        b.photoStatus.text = if (ok) "Receipt attached ✓ · reading it…" else "No photo yet"
        if (ok) readReceipt()
    }

    /** Have the API read the receipt, then pre-fill whatever fields are still empty. */
    private fun readReceipt() {
        val file = photo?.file ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any failure of the API call into null, which takes the "couldn't
            // read it" branch.
            val r = runCatching {
                withContext(Dispatchers.IO) { app.api.parseReceipt(file) }
            }.getOrNull()
            if (_b == null) return@launch // sheet closed while reading
            if (r == null) {
                b.photoStatus.text = "Receipt attached ✓ · couldn't read it — type the numbers"
                return@launch
            }
            var filled = 0
            // Never overwrite something the user already typed.
            r.gallons?.let { if (b.gallons.text.isBlank()) { b.gallons.setText("%.3f".format(it).trimEnd('0').trimEnd('.')); filled++ } }
            r.total?.let { if (b.total.text.isBlank()) { b.total.setText("%.2f".format(it)); filled++ } }
            r.odometer?.let { if (b.odometer.text.isBlank()) { b.odometer.setText(it.toString()); filled++ } }
            r.station?.let { if (b.note.text.isBlank()) b.note.setText(it) }
            val time = r.receipt_at?.let {
                // receipt_at must be an ISO offset date-time. A value that fails to parse leaves
                // time null and the receipt-time line is left out.
                runCatching { OffsetDateTime.parse(it).format(DateTimeFormatter.ofPattern("MMM d · h:mm a")) }.getOrNull()
            }
            b.photoStatus.text = buildString {
                append(if (filled > 0) "Receipt read ✓ — check the numbers" else "Receipt attached ✓ · couldn't read the numbers — type them")
                if (time != null) append("\nReceipt time: $time")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = SheetFuelBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet recreated while the camera was open gets the photo's result: keep its file.
        savedInstanceState?.getString("photo")?.let { photo = PhotoCapture.prepare(requireContext(), it) }
        viewLifecycleOwner.lifecycleScope.launch {
            lastOdo = withContext(Dispatchers.IO) { app.db.dao().lastOdometer() }
            lastOdo?.let { b.odometer.hint = "Odometer (last fill: ${"%,d".format(it)})" }
        }

        // The fix is read once here, and the same snapshot supplies lat and lon at save time.
        val fix = LocationService.latest.value
        b.where.text = (if (fix != null) "At your current location" else "No GPS fix — stop is saved without a location") +
                " · " + Summary.fmtTime(Instant.now())

        b.photo.setOnClickListener {
            val p = PhotoCapture.prepare(requireContext())
            PhotoCapture.open(camera, p, requireContext())
            photo = p
        }
        b.cancel.setOnClickListener { dismiss() }
        b.history.setOnClickListener {
            startActivity(Intent(requireContext(), FuelActivity::class.java))
        }

        b.save.setOnClickListener {
            val gallons = b.gallons.text.toString().trim().toDoubleOrNull()
            // A leading dollar sign is tolerated, so "$12.50" parses as 12.5.
            val total = b.total.text.toString().trim().replace("$", "").toDoubleOrNull()
            val odo = b.odometer.text.toString().trim().toIntOrNull()

            // A stop needs either a receipt photo or at least one of gallons and total.
            if (!photoTaken && gallons == null && total == null) {
                Toast.makeText(context, "Take a photo of the receipt, or type gallons and total.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (odo == null) {
                Toast.makeText(context, "Odometer reading is required — it's how we get MPG for the vehicle.", Toast.LENGTH_LONG).show()
                b.odometer.requestFocus()
                return@setOnClickListener
            }
            // Sanity: the odometer only goes up, and one stop isn't 3,000 miles.
            lastOdo?.let {
                // With a last reading of 45,000, a new reading of 45,000 or 48,001 is rejected,
                // while 45,300 is accepted.
                if (odo <= it || odo - it > 3000) {
                    Toast.makeText(context, "Odometer $odo doesn't follow the last fill (${"%,d".format(it)}). Check the digits.", Toast.LENGTH_LONG).show()
                    b.odometer.requestFocus()
                    return@setOnClickListener
                }
            }

            val id = UUID.randomUUID().toString()
            val shiftId = app.prefs.currentShiftId
            val row = FuelStopRow(
                id = id,
                shiftId = shiftId,
                showId = app.prefs.currentShowId.takeIf { it > 0 },
                ts = Instant.now().toString(),
                lat = fix?.lat, lon = fix?.lon,
                gallons = gallons,
                totalCents = total?.let { Math.round(it * 100).toInt() },
                odometer = odo,
                note = b.note.text.toString().trim(),
                photoId = if (photoTaken) photo!!.id else null,
            )
            // Blocks a second tap from inserting a duplicate row. The button is not re-enabled
            // because the sheet dismisses once saving completes.
            b.save.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                // GPS-derived miles since the last fuel stop in this shift.
                val miles = withContext(Dispatchers.IO) {
                    val dao = app.db.dao()
                    dao.insertFuelStop(row)
                    if (photoTaken) {
                        photo!!.let { p ->
                            dao.insertPhoto(PhotoRow(id = p.id, signId = null, eventId = id, path = p.file.path))
                        }
                    }
                    // With no current shift, miles is null and the snackbar shows no distance or
                    // mpg.
                    val sid = shiftId ?: return@withContext null
                    val stops = dao.fuelStopsForShift(sid)
                    // The previous stop is the first one, in the order the DAO returns, whose id
                    // differs from the row just inserted.
                    val prev = stops.filter { it.id != id }.firstOrNull()?.ts
                    // Positions are kept from the previous stop's timestamp onward, compared as
                    // strings, or for the whole shift if there is no earlier stop. Positions with
                    // unparseable timestamps are dropped before the trail is measured.
                    dao.positionsForShift(sid)
                        .filter { prev == null || it.ts >= prev }
                        .mapNotNull { p -> runCatching { Instant.parse(p.ts) }.getOrNull()?.let { Triple(it, p.lat, p.lon) } }
                        .let { Summary.trail(it).miles }
                }
                SyncScheduler.soon(requireContext())

                // Distances under half a mile are omitted. For example, 212.4 miles and 14 gallons
                // give " · 212 mi since last fill · 15 mpg". mpg also needs more than 5 miles and
                // positive gallons.
                val since = miles?.takeIf { it >= 0.5 }?.let { " · ${"%.0f".format(it)} mi since last fill" } ?: ""
                val mpg = if (gallons != null && miles != null && miles > 5 && gallons > 0)
                    " · ${"%.0f".format(miles / gallons)} mpg" else ""
                (activity as? MainActivity)?.let {
                    Snackbar.make(it.findViewById(android.R.id.content), "Fuel stop saved$since$mpg", 5000).show()
                }
                dismiss()
            }
        }
    }

    /**
     * Stores only the pending photo's id, which onViewCreated reads back under the same "photo"
     * key.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("photo", photo?.id) }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
