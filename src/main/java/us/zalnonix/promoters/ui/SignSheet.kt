/*
 * Shows one sign, looked up by the id stored in the arguments. onViewCreated loads the local row,
 * fills the header through renderLocal and sets up the pickup, delete and check buttons. It then
 * fetches the server detail on the IO dispatcher and passes it to render, which replaces the
 * header lines and fills in the photo, score breakdown and history. report checks the current GPS
 * fix against the sign's position, writes a local check event and schedules a sync. The binding
 * exists only between onCreateView and onDestroyView, and every coroutine runs in the view's
 * lifecycle scope.
 */
package us.zalnonix.promoters.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.databinding.SheetSignBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.net.SignDetailOut
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

/** Sheet for one sign: score breakdown, event history and passing sign checks.
 *  Renders from the local row first; the server's detail is added once it loads. */
class SignSheet : BottomSheetDialogFragment() {
    /**
     * Set on inflate and cleared in onDestroyView, so code that runs after the view is gone must
     * check for null.
     */
    private var _b: SheetSignBinding? = null
    /**
     * Throws once the view is destroyed, which is why the photo coroutine checks _b before
     * touching views.
     */
    private val b get() = _b!!
    private val app get() = App.instance

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?) =
        SheetSignBinding.inflate(i, c, false).also { _b = it }.root

    /**
     * Picks the unit by size: 150 gives "2 h 30 min", and 3000 gives "2 days 2 h" (3000/1440 = 2,
     * and 3000%1440 = 120 minutes = 2 h). 2880 is two days.
     */
    private fun fmtDur(min: Long) = when {
        min < 60 -> "$min min"
        min < 2880 -> "${min / 60} h ${min % 60} min"
        else -> "${min / 1440} days ${(min % 1440) / 60} h"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // newInstance is what supplies signId; without it this line throws.
        val id = requireArguments().getString("signId")!!
        val act = activity as? MainActivity
        viewLifecycleOwner.lifecycleScope.launch {
            // If the local row no longer exists, the sheet closes without rendering anything.
            val s = app.db.dao().sign(id) ?: return@launch dismiss()
            renderLocal(s)
            b.pickup.setOnClickListener { dismiss(); PickupSheet.newInstance(s.id).show(parentFragmentManager, "pickup") }
            b.delete.setOnClickListener { dismiss(); act?.askDelete(s) }
            // Age in minutes since placement. An unparseable placedAt counts as 0, which keeps the
            // delete window open and makes checks ineligible.
            val ageMin = try { java.time.Duration.between(Instant.parse(s.placedAt), Instant.now()).toMinutes() } catch (e: Throwable) { 0L }
            // The scoring config can override the delete window; it defaults to 60 minutes.
            val del = (app.prefs.config?.scoring?.get("delete_window_min") ?: 60.0).toLong()
            // With the default window, a sign of your own placed 45 minutes ago shows Delete, and
            // one placed 61 minutes ago does not.
            b.delete.visibility = if (s.mine && s.status == "placed" && ageMin <= del) View.VISIBLE else View.GONE
            b.pickup.visibility = if (s.status == "placed") View.VISIBLE else View.GONE

            // Sign checks — eligible once the sign's been up long enough and is still placed.
            val sc = app.prefs.config?.scoring
            // The config gives hours, converted here to minutes, so the default of 24 becomes
            // 1440.
            val minAgeMin = ((sc?.get("check_min_age_h") ?: 24.0) * 60).toLong()
            val radFt = sc?.get("check_radius_ft") ?: 1000.0
            // A reward of 0 switches both the hint and the confirmation to the wording without a
            // reward.
            val checkC = (sc?.get("check_cents") ?: 100.0).toInt()
            val checkable = s.status == "placed" && ageMin >= minAgeMin
            b.checkRow.visibility = if (checkable) View.VISIBLE else View.GONE
            b.checkHint.visibility = b.checkRow.visibility
            if (checkable) {
                b.checkHint.text = if (checkC > 0)
                    "Driving past? Report it — ${Money.usd(checkC)} for a sign check (within ${"%,d".format(radFt.toInt())} ft of the sign)."
                else
                    "Driving past? Report whether it's still up (from within ${"%,d".format(radFt.toInt())} ft of the sign)."
                b.standing.setOnClickListener { report(s, "standing", radFt, checkC) }
                b.missing.setOnClickListener { report(s, "missing", radFt, checkC) }
            }

            b.status.text = "Loading score details…"
            // Any failure of the call is treated the same as no detail.
            val d = try { withContext(Dispatchers.IO) { app.api.signDetail(id) } } catch (e: Throwable) { null }
            if (d == null) {
                b.status.text = "Not synced yet or offline — score details appear once this sign has uploaded."
                return@launch
            }
            render(d)
        }
    }

    /** Record a standing/missing check at the CURRENT GPS fix (must be near the sign). */
    private fun report(s: SignRow, outcome: String, radFt: Double, checkC: Int) {
        // Uses the last cached fix. With no fix yet, it writes nothing and only shows a toast.
        val fix = LocationService.latest.value ?: run {
            Toast.makeText(context, "No GPS fix yet — try again in a moment.", Toast.LENGTH_LONG).show(); return
        }
        // Compared in feet, so a fix 1,250 ft away with the default 1000 ft radius is rejected.
        val dist = Rules.haversineFt(fix.lat, fix.lon, s.lat, s.lon)
        if (dist > radFt) {
            Toast.makeText(context, "You're ${"%,d".format(dist.toInt())} ft from this sign — a check counts from within ${"%,d".format(radFt.toInt())} ft.", Toast.LENGTH_LONG).show(); return
        }
        // The timestamp and event id are created once per tap, before the coroutine starts.
        val now = Instant.now().toString()
        val evId = UUID.randomUUID().toString()
        viewLifecycleOwner.lifecycleScope.launch {
            val dao = app.db.dao()
            // The event is stored locally as kind "checked", together with the current shift and
            // the fix details, including the mock flag. The outcome is carried in partsJson.
            dao.insertEvent(SignEventRow(evId, s.id, "checked", app.prefs.currentShiftId, now,
                fix.lat, fix.lon, fix.accuracyM, fix.ts.toString(), fix.isMock, partsJson = """{"outcome":"$outcome"}"""))
            // Only "missing" changes the local status; "standing" leaves the sign placed.
            if (outcome == "missing") dao.setSignStatus(s.id, "missing")
            // The upload happens later, through the scheduler.
            SyncScheduler.soon(requireContext())
            val msg = if (outcome == "missing") "Reported missing — the office is told." else "Still standing — thanks for checking."
            // With a reward, the amount and the message (without its final period) go to
            // MainActivity's celebrate; otherwise a toast is shown.
            if (checkC > 0) {
                (activity as? MainActivity)?.celebrate(checkC, msg.trimEnd('.'))
            } else Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            dismiss()
        }
    }

    private fun renderLocal(s: SignRow) {
        b.title.text = if (s.signType == "banner") "Banner" else "Yard sign"
        // Any status not listed is shown as it is stored.
        b.sub.text = when (s.status) { "placed" -> "Still out"; "recovered" -> "Recovered"; "missing" -> "Missing"; "stripped" -> "Partial loss"; else -> s.status }
        val ageMin = try { java.time.Duration.between(Instant.parse(s.placedAt), Instant.now()).toMinutes() } catch (e: Throwable) { 0L }
        b.up.text = "Up for ${fmtDur(ageMin)}"
        // The note is written only when it is non-blank; render later replaces history with the
        // server's events.
        if (!s.note.isNullOrBlank()) b.history.text = "Note: ${s.note}"
    }

    private fun render(d: SignDetailOut) {
        // Clears the loading text set in onViewCreated.
        b.status.text = ""
        // Placement photo, loaded in the background.
        if (d.photo_id != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Asks for the photo at size 800. Any failure leaves the photo views hidden.
                val bytes = try { withContext(Dispatchers.IO) { app.api.signPhoto(d.id, 800) } } catch (e: Throwable) { null } ?: return@launch
                val bmp = try { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } catch (e: Throwable) { null } ?: return@launch
                // The view may have been destroyed while the download ran.
                if (_b == null) return@launch
                b.photo.setImageBitmap(bmp)
                b.photo.visibility = View.VISIBLE
                b.photoCaption.text = "📷 ${d.placed_by}'s photo when it went in"
                b.photoCaption.visibility = View.VISIBLE
            }
        }
        // Statuses other than placed are capitalized, so "recovered" shows as "Recovered".
        b.sub.text = (if (d.status == "placed") "Still out" else d.status.replaceFirstChar { it.uppercase() }) + " · placed by ${d.placed_by}"
        // A null ended_at means the sign is still up.
        b.up.text = (if (d.ended_at == null) "Up for " else "Was up ") + fmtDur(d.up_minutes)
        // Null points show as 0. The adjustment note appears only when both values exist and
        // differ, for example 150 against 200 when placed.
        b.points.text = Money.usd(d.points ?: 0) + if (d.points != null && d.points_placed != null && d.points != d.points_placed)
            " (placed at ${Money.usd(d.points_placed)}, adjusted at pickup)" else ""

        // Every scoring factor, one labeled line each.
        b.breakdown.text = Money.depts(d.factors?.let { f ->
            buildString {
                // Each line reads as the input followed by "→" and its effect. A missing traffic
                // count is shown as a quiet street.
                append("Traffic: ").append(f.aadt?.let { "%,d cars/day".format(it) } ?: "no data (quiet street)")
                    .append(if (!f.road.isNullOrBlank()) " on ${f.road}" else "")
                    .append("  →  ").append(f.base_points).append(" base\n")
                if (!f.class_label.isNullOrBlank()) append("Road type: ").append(f.class_label).append("  →  ×").append(f.class_factor).append("\n")
                append("Distance to venue: ").append(f.venue_miles?.let { "$it mi" } ?: "—")
                    .append("  →  ").append(if (f.venue_factor >= 0.999) "full credit" else "×${f.venue_factor}").append("\n")
                append("Town: ").append(if (f.town.isNullOrBlank()) "none nearby" else "${f.town} (${"%,d".format(f.pop)})")
                    .append("  →  ").append(if (f.pop_factor > 1.001) "×${f.pop_factor}" else "no bonus").append("\n")
                if (f.banner > 1.0) append("Banner  →  ×").append(f.banner.toInt()).append("\n")
                append("Sign pollution: zone ").append(f.spacing_radius_ft).append(" ft")
                    .append(if (f.hot_count > 0) " (${f.hot_count} businesses near)" else "")
                    .append(f.nearest_sign_ft?.let { ", nearest sign $it ft" + (f.nearest_sign_radius_ft?.let { r -> " (zone $r ft)" } ?: "") } ?: "")
                    .append("  →  ").append(if (f.spacing_factor < 0.999) "×${f.spacing_factor} overlap" else "no overlap").append("\n")
                if (f.venue_bonus > 1.0) append("Venue bonus: sign ").append(f.venue_bonus_n).append(" at the venue  →  ×").append(f.venue_bonus.toInt()).append("\n")
                append("Businesses in zone: ").append(f.hot_in_zone)
                    .append(if (!f.hotspot.isNullOrBlank()) " (nearest ${f.hotspot})" else "")
                    .append("  →  ").append(if (f.hotspot_factor > 1.0) "×${f.hotspot_factor}" else "no bonus")
                // The optional lines start with a newline because the line before them has no
                // trailing newline.
                f.lead_days?.let { append("\nLead time: ").append(Rules.Scoring.leadLabel(it)).append("  →  ×").append(f.lead_factor) }
                f.max_cap?.let { append("\nMax per sign: capped at ").append(it) }
                if (f.beast_factor > 1.0) append("\n🔥 Beast mode: sign ").append(f.shift_n).append(" of the shift  →  ×").append(f.beast_factor)
            }
        } ?: "Scored before factor tracking existed.")

        // Each event becomes one line, with its timestamp in the device's time zone. An
        // unparseable timestamp is shown raw, and unknown kinds are shown by name.
        val hist = d.events.joinToString("\n") { e ->
            val when_ = try { java.time.ZonedDateTime.parse(e.ts).withZoneSameInstant(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("EEE MMM d, h:mm a")) } catch (_: Throwable) { e.ts }
            when (e.kind) {
                "placed" -> "Placed $when_"
                "picked_up" -> "Picked up $when_ → ${e.outcome ?: ""}"
                "checked" -> (if (e.outcome == "missing") "Reported missing " else "Checked, still standing ") + when_
                "deleted" -> "Deleted $when_"
                else -> "${e.kind} $when_"
            }
        }
        // Replaces the local note text; the server's note, if any, is added after the events.
        b.history.text = hist + (if (!d.note.isNullOrBlank()) "\nNote: ${d.note}" else "")
    }

    /**
     * Clearing the binding here keeps the sheet from holding on to a destroyed view.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
    /**
     * Puts signId into the arguments, which onViewCreated requires.
     */
    companion object { fun newInstance(signId: String) = SignSheet().apply { arguments = Bundle().apply { putString("signId", signId) } } }
}
