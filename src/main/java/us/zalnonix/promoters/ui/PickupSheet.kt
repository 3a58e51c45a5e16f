/*
 * Records the pickup of one sign from a bottom sheet, allowed only when the device is close enough
 * to the sign. When the view is created it loads the sign from the local database, builds the part
 * list from the stored config, fetches what the sign earned at placement from the server, and
 * collects location fixes to switch the two buttons on or off. Either button fills the shared
 * `values` map and calls `record`. `record` checks the latest fix again, writes the event, the
 * sign status and any photo row, schedules a sync and asks `MainActivity` to celebrate.
 * `quickRecord` does the same flat-rate write for a map tap, without a sheet.
 */
package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import us.zalnonix.promoters.App
import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.data.SignEventRow
import us.zalnonix.promoters.data.SignRow
import us.zalnonix.promoters.databinding.SheetPickupBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Rules
import us.zalnonix.promoters.sync.SyncScheduler

/**
 * The pickup sheet. Defaults assume every part is present (ONE TAP to
 * confirm "picked up" plus a "MISSING" button). Distance-gated: the buttons
 * stay disabled until the location check passes.
 */
class PickupSheet : BottomSheetDialogFragment() {

    private var _b: SheetPickupBinding? = null
    /**
     * Throws once `onDestroyView` has cleared `_b`, so coroutines that resume later check `_b ==
     * null` before touching views.
     */
    private val b get() = _b!!
    private val app get() = App.instance

    private var sign: SignRow? = null
    private var parts: List<Rules.PartSpec> = emptyList()
    /**
     * Count parts hold an Int and the others hold a status string; `refreshOutcome`, `reward` and
     * `record` all read this map, so whoever writes it must keep that typing.
     */
    private val values = mutableMapOf<String, Any>()   // part.key -> "present"|"damaged"|"missing"|Int
    /**
     * Stays null until the server detail arrives, and stays null if that call fails; the "on top
     * of" suffix is then left out.
     */
    private var placedPts: Int? = null
    private var truckLine: String = ""
    private var banner = false   // switches the outcome line to the banner breakdown
    /**
     * Codes that aren't in the table come back unchanged, so "NNE" prints as "NNE".
     */
    private fun compass(d: String) = mapOf(
        "N" to "north", "NE" to "north-east", "E" to "east", "SE" to "south-east",
        "S" to "south", "SW" to "south-west", "W" to "west", "NW" to "north-west"
    )[d] ?: d

    private var photo: PhotoCapture.Pending? = null
    /**
     * Set only by the camera result; `record` dereferences `photo` only when this is true.
     */
    private var photoTaken = false
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches STARTED.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        photoTaken = ok
        b.photoStatus.text = if (ok) "Photo attached" else "No photo"
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = SheetPickupBinding.inflate(i, c, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet recreated while the camera was open gets the photo's result: keep its file.
        savedInstanceState?.getString("photo")?.let { photo = PhotoCapture.prepare(requireContext(), it) }
        // The `!!` throws if the argument is absent; `newInstance` always supplies it.
        val signId = requireArguments().getString("signId")!!
        val stop = requireArguments().getInt("stop", 0)   // > 0 adds a "Stop N" prefix to the title
        // A fresh pending capture is stored in `photo` so that `onSaveInstanceState` can keep its
        // id while the camera is open.
        b.photo.setOnClickListener { PhotoCapture.prepare(requireContext()).also { p -> PhotoCapture.open(camera, p, requireContext()); photo = p } }
        viewLifecycleOwner.lifecycleScope.launch {
            // The sheet closes at once if the sign is not in the local database.
            val s = app.db.dao().sign(signId) ?: return@launch dismiss()
            sign = s
            // Part rules for this sign type come from the stored config.
            val spec = app.prefs.config?.sign_types?.get(s.signType)
            // With stop 3 the title starts "Stop 3 · ", followed by the type label (or the raw
            // type) and the first ten characters of `placedAt`.
            val route = if (stop > 0) "Stop $stop · " else ""
            b.title.text = "$route${spec?.label ?: s.signType} · placed ${s.placedAt.take(10)}"
            parts = spec?.parts?.map {
                Rules.PartSpec(it.key, it.label, it.kind, it.expected)
            } ?: emptyList()
            // The sheet starts in flat-rate mode with every part present, and the outcome line is
            // drawn before the slow server call returns.
            banner = false
            b.bannerBox.visibility = View.GONE
            allPresent()
            refreshOutcome()
            // The receipt — what this sign earned at placement, from the server.
            val det = runCatching { withContext(Dispatchers.IO) { app.api.signDetail(s.id) } }.getOrNull()
            // The view may have been destroyed while the request was in flight.
            if (_b == null) return@launch
            placedPts = det?.points_placed
            // With `truck_ft` 45 and direction "SW" this reads "Truck was 45 ft south-west of the
            // sign…"; under 10 ft it says the truck was at the sign; a null distance gives an
            // empty line.
            truckLine = det?.let { dt ->
                dt.truck_ft?.let { d ->
                    if (d < 10) "Truck was right at the sign when it was placed."
                    else "Truck was $d ft ${compass(dt.truck_dir)} of the sign when it was placed — look on that side."
                }
            } ?: ""
            refreshOutcome()
            val bypass = app.prefs.config?.promoter?.bypass_distance == true
            // A child coroutine collects fixes for as long as the view lifecycle lasts,
            // re-validating on every fix and setting both buttons from the result.
            viewLifecycleOwner.lifecycleScope.launch {
                LocationService.latest.collect { fix ->
                    val v = Rules.validate(fix, s.lat, s.lon, thresholds = thresholds())
                    // The drive-closer hint is built only when a fix exists and the refusal reason
                    // is "too_far"; every other case shows the validator's own message.
                    val help = if (v.ok || v.reason != "too_far" || fix == null) null else {
                        val d = v.distanceFt ?: 0.0
                        // The reach is the radius plus the fix accuracy converted from metres to
                        // feet. With 2640 ft and 20 m that is about 2705.6 ft, so a promoter 3000
                        // ft away is told to drive about 294 ft closer.
                        val reach = thresholds().dropRadiusFt + (fix.accuracyM ?: 0f) * 3.28084
                        "You're ${Rules.fmtDistance(d)} from this sign — drive " +
                            "${Rules.fmtDistance((d - reach).coerceAtLeast(0.0))} closer (within " +
                            "${Rules.fmtDistance(reach)}) and the buttons light up."
                    }
                    // Test mode replaces whatever the validator said.
                    val msg = if (bypass) "TEST MODE — distance rule off" else help ?: v.message
                    b.distance.text = msg + (if (truckLine.isNotEmpty()) "\n🚛 $truckLine" else "")
                    b.confirm.isEnabled = v.ok || bypass
                    b.missing.isEnabled = v.ok || bypass
                }
            }
        }

        // ONE TAP — signs come back or they don't.
        b.confirm.setOnClickListener {
            if (!banner) allPresent()   // quick path; banner selections stand as set
            record("picked_up")
        }
        b.missing.setOnClickListener {
            // Count parts drop to 0 and status parts become "missing" before the same event kind
            // is recorded.
            allMissing()
            record("picked_up")   // a missing pickup is still a recorded event
        }
    }

    /**
     * Count parts take their expected number and status parts take "present"; `allMissing` below
     * is the mirror image.
     */
    private fun allPresent() { parts.forEach { values[it.key] = if (it.kind == "count") it.expected else "present" } }
    private fun allMissing() { parts.forEach { values[it.key] = if (it.kind == "count") 0 else "missing" } }

    /**
     * Rebuilds one row per part and resets every value to its default. For example, a count part
     * with expected 3 gets buttons 0 to 3 with 3 checked, and a status part gets
     * Present/Damaged/Missing with Present checked.
     */
    private fun buildChecklist() {
        b.parts.removeAllViews()
        parts.forEach { p ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, 12, 0, 12)
            }
            val label = TextView(context).apply {
                text = p.label; textSize = 18f
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            row.addView(label)
            if (p.kind == "count") {
                val rg = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
                for (n in 0..p.expected) {
                    rg.addView(RadioButton(context).apply {
                        text = n.toString(); textSize = 18f; id = View.generateViewId(); tag = n
                        setOnClickListener { values[p.key] = n; refreshOutcome() }
                    })
                }
                (rg.getChildAt(p.expected) as RadioButton).isChecked = true
                values[p.key] = p.expected
                row.addView(rg)
            } else {
                val rg = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
                listOf("present", "damaged", "missing").forEach { st ->
                    rg.addView(RadioButton(context).apply {
                        text = st.replaceFirstChar { it.uppercase() }; textSize = 18f
                        id = View.generateViewId()
                        setOnClickListener { values[p.key] = st; refreshOutcome() }
                    })
                }
                (rg.getChildAt(0) as RadioButton).isChecked = true
                values[p.key] = "present"
                row.addView(rg)
            }
            b.parts.addView(row)
        }
        refreshOutcome()
    }

    /**
     * A damaged part still counts as brought back.
     */
    private fun faceBack() = values["face"] == "present" || values["face"] == "damaged"
    private fun back(k: String) = values[k] == "present" || values[k] == "damaged"

    // Reward in points for this pickup, shown as the celebration. In banner mode a
    // banner pays for the face, the netting and up to three T-posts brought back;
    // otherwise the sign pays the flat rate the sheet showed.
    private fun reward(o: String): Int {
        val sc = app.prefs.config?.scoring ?: emptyMap()
        return if (banner) {
            // With the default rates, a face that came back, netting that came back and `t_posts`
            // of 5 (clamped to 3) give 600 + 200 + 3 × 200 = 1400.
            var pts = if (faceBack()) (sc["banner_face_pts"] ?: 600.0) else (sc["banner_face_missing_pts"] ?: 300.0)
            if (back("netting")) pts += sc["banner_netting_pts"] ?: 200.0
            val posts = ((values["t_posts"] as? Int) ?: 0).coerceIn(0, 3)
            (pts + posts * (sc["banner_tpost_pts"] ?: 200.0)).toInt()
        } else if (faceBack()) {
            (if (sign?.manual == true) sc["pickup_manual_pts"] ?: 200.0 else sc["pickup_recovered_pts"] ?: 200.0).toInt()
        } else (sc["pickup_missing_pts"] ?: 100.0).toInt()
    }

    // The HONEST flat-rate promise: brought back → recovered pay, gone → missing pay.
    private fun rewardFor(back: Boolean): Int {
        val sc = app.prefs.config?.scoring ?: emptyMap()
        // Gives the same figures as the non-banner branch of `reward`, but takes the came-back
        // flag directly instead of reading the face value.
        return if (back) (if (sign?.manual == true) sc["pickup_manual_pts"] ?: 200.0 else sc["pickup_recovered_pts"] ?: 200.0).toInt()
        else (sc["pickup_missing_pts"] ?: 100.0).toInt()
    }

    /**
     * Explains the amount from `reward` with the same rates and the same post clamp, so the two
     * must change together.
     */
    private fun rewardWhy(): String {
        val sc = app.prefs.config?.scoring ?: emptyMap()
        if (!banner) return if (faceBack()) "sign came back" else "sign gone"
        val out = mutableListOf<String>()
        if (faceBack()) out.add("banner ${(sc["banner_face_pts"] ?: 600.0).toInt()}")
        else out.add("banner gone ${(sc["banner_face_missing_pts"] ?: 300.0).toInt()}")
        if (back("netting")) out.add("netting ${(sc["banner_netting_pts"] ?: 200.0).toInt()}")
        val posts = ((values["t_posts"] as? Int) ?: 0).coerceIn(0, 3)
        // Three posts at the default rate print as "3 posts 600"; one post prints as "1 post 200".
        if (posts > 0) out.add("$posts post${if (posts == 1) "" else "s"} ${(posts * (sc["banner_tpost_pts"] ?: 200.0)).toInt()}")
        return out.joinToString(" + ")
    }

    private fun refreshOutcome() {
        if (_b == null) return
        val o = Rules.deriveOutcome(parts, values)
        // Any outcome other than "recovered" or "missing" is shown as a partial loss.
        val word = when (o) { "recovered" -> "Recovered"; "missing" -> "Missing"; else -> "Partial loss" }
        val already = placedPts
        // Flat mode shows both possible payouts up front, e.g. "Picked up pays … · missing pays
        // …", so the promoter sees the promise before tapping.
        b.outcome.text = if (banner) {
            "Outcome: $word  →  +${Money.usd(reward(o))} — ${rewardWhy()}" +
                (if (already != null) " (on top of the ${Money.usd(already)} it earned)" else "")
        } else {
            "Picked up pays ${Money.usd(rewardFor(true))} · missing pays ${Money.usd(rewardFor(false))}" +
                (if (already != null) " — on top of the ${Money.usd(already)} it earned" else "")
        }
    }

    private fun record(kind: String) {
        val s = sign ?: return
        val spec = app.prefs.config?.sign_types?.get(s.signType)
        // The location guard: too far from the sign and nothing is recorded.
        val bypass = app.prefs.config?.promoter?.bypass_distance == true   // promoter test mode
        // With no GPS fix under test mode, a fake fix is placed on the sign itself with no
        // accuracy and a non-mock flag.
        val maybe = LocationService.latest.value
            ?: Rules.Fix(s.lat, s.lon, null, Instant.now(), false).takeIf { bypass }
        val gate = Rules.validate(maybe, s.lat, s.lon, thresholds = thresholds())
        // Refused when the gate fails outside test mode, or when there is no fix at all; the toast
        // shows the validator's message.
        if (!gate.ok && !bypass || maybe == null) {
            Toast.makeText(context, gate.message, Toast.LENGTH_LONG).show(); return
        }
        val fix = maybe   // validated fix; under bypass with no GPS it sits on the sign itself
        val now = Instant.now().toString()
        val eventId = UUID.randomUUID().toString()
        // Only pickups carry a parts JSON. Int values become JSON numbers and everything else
        // becomes strings; parts with no value are skipped.
        val partsJson = if (kind == "picked_up") buildJsonObject {
            parts.forEach { v -> values[v.key]?.let { if (it is Int) put(v.key, it) else put(v.key, it.toString()) } }
        }.toString() else null
        // A photo id is attached only when the camera reported success.
        val photoIds = if (photoTaken) listOf(photo!!.id) else emptyList()

        viewLifecycleOwner.lifecycleScope.launch {
            val dao = app.db.dao()
            // The photo ids are joined by hand into a JSON array such as ["id"], or [] when there
            // is no photo.
            dao.insertEvent(SignEventRow(
                id = eventId, signId = s.id, kind = kind, shiftId = app.prefs.currentShiftId,
                ts = now, fixLat = fix.lat, fixLon = fix.lon, fixAccuracyM = fix.accuracyM,
                fixTs = fix.ts.toString(), fixIsMock = fix.isMock,
                partsJson = partsJson, note = b.note.text.toString(),
                photoIdsJson = photoIds.joinToString(",", "[", "]") { "\"$it\"" }
            ))
            // The sign's status becomes the same outcome that was derived for the celebration
            // below.
            if (kind == "picked_up") dao.setSignStatus(s.id, Rules.deriveOutcome(parts, values))
            if (photoTaken) {
                val p = photo!!
                dao.insertPhoto(PhotoRow(p.id, s.id, eventId, p.file.path))
            }
            // The sync is scheduled after the local writes so the new rows are there when it runs.
            SyncScheduler.soon(requireContext())
            if (kind == "picked_up") {
                val o = Rules.deriveOutcome(parts, values)
                val pay = reward(o)
                (activity as? MainActivity)?.let {
                    // The celebration amount comes from `reward`, so in banner mode it follows the
                    // breakdown rather than the flat rate.
                    it.celebrate(pay, rewardWhy(), "+")
                    it.announcePickup(o == "missing", pay, sign?.id)
                }
            }
            // The sheet closes only after the inserts have finished.
            dismiss()
        }
    }

    /**
     * Without thresholds in the config, the `Rules.Thresholds` defaults apply; otherwise each
     * missing key falls back to 2640 ft, 30 s or 150 ft on its own.
     */
    private fun thresholds(): Rules.Thresholds {
        val t = app.prefs.config?.thresholds
        return if (t == null) Rules.Thresholds()
        else Rules.Thresholds(dropRadiusFt = t["pickup_radius_ft"] ?: 2640.0,
            maxFixAgeS = t["max_fix_age_s"] ?: 30.0, maxAccuracyFt = t["max_accuracy_ft"] ?: 150.0)
    }

    /**
     * Saves the pending photo id so that a recreated sheet can re-prepare the same file and
     * receive the camera result.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("photo", photo?.id) }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    companion object {
        /**
         * The stop number defaults to 0, which leaves the title prefix out.
         */
        fun newInstance(signId: String, stop: Int = 0) = PickupSheet().apply {
            arguments = Bundle().apply { putString("signId", signId); putInt("stop", stop) }
        }

        /**
         * Record a pickup from one TAP on the map: no checklist, just the honest
         * flat-rate outcome (brought back = recovered amount, gone = missing).
         * Returns the recorded point amount with no message, or 0 and the
         * guard's message if the location guard refused.
         */
        suspend fun quickRecord(sign: SignRow, missing: Boolean, note: String = ""): Pair<Int, String?> {
            val app = App.instance
            val config = app.prefs.config
            val spec = config?.sign_types?.get(sign.signType)
            val parts = spec?.parts?.map { Rules.PartSpec(it.key, it.label, it.kind, it.expected) } ?: emptyList()
            val values = HashMap<String, Any>()
            // Fills the values the same way `allPresent` or `allMissing` would.
            parts.forEach { p ->
                values[p.key] = if (p.kind == "count") (if (missing) 0 else p.expected) else (if (missing) "missing" else "present")
            }
            val bypass = app.prefs.config?.promoter?.bypass_distance == true
            val gate = app.prefs.config?.thresholds?.let {
                Rules.Thresholds(dropRadiusFt = it["pickup_radius_ft"] ?: 2640.0, maxFixAgeS = it["max_fix_age_s"] ?: 30.0, maxAccuracyFt = it["max_accuracy_ft"] ?: 150.0)
            } ?: Rules.Thresholds()
            // Uses the same fallback fix and the same guard as `record`; both copies must stay in
            // step.
            val maybe = LocationService.latest.value
                ?: Rules.Fix(sign.lat, sign.lon, null, Instant.now(), false).takeIf { bypass }
            val v = Rules.validate(maybe, sign.lat, sign.lon, thresholds = gate)
            if (!v.ok && !bypass || maybe == null) return 0 to v.message
            val fix = maybe
            val now = Instant.now().toString()
            val eventId = UUID.randomUUID().toString()
            val partsJson = buildJsonObject {
                parts.forEach { p -> values[p.key]?.let { if (it is Int) put(p.key, it) else put(p.key, it.toString()) } }
            }.toString()
            val outcome = Rules.deriveOutcome(parts, values)
            val dao = app.db.dao()
            dao.insertEvent(SignEventRow(
                id = eventId, signId = sign.id, kind = "picked_up", shiftId = app.prefs.currentShiftId,
                ts = now, fixLat = fix.lat, fixLon = fix.lon, fixAccuracyM = fix.accuracyM,
                fixTs = fix.ts.toString(), fixIsMock = fix.isMock,
                partsJson = partsJson, note = note,
                photoIdsJson = "[]",
            ))
            // The status comes from the part values, which here are all present or all missing.
            dao.setSignStatus(sign.id, outcome)
            val sc = app.prefs.config?.scoring ?: emptyMap()
            // The pay ignores banner pricing and matches `rewardFor`: the recovered or manual rate
            // when the sign came back, the missing rate when it is gone.
            val pay = if (!missing) (if (sign.manual) sc["pickup_manual_pts"] ?: 200.0 else sc["pickup_recovered_pts"] ?: 200.0).toInt()
            else (sc["pickup_missing_pts"] ?: 100.0).toInt()
            return pay to null
        }
    }
}
