/*
 * Builds a bottom sheet that quotes the pay for a sign at a map pin and gates placement on the
 * photo, the location fix, the venue distance and the local jurisdiction's status. onViewCreated
 * reads the pin and its flags from the bundle written by newInstance. It gathers traffic,
 * population, spacing and hotspot figures from the hosting MainActivity and the config, and feeds
 * them to Rules.Scoring to fill the title, pay and breakdown. The camera and circle result
 * launchers set the shared photo, photoTaken and sweep fields, which the confirm handler checks
 * before it reports the sign to MainActivity and dismisses. Coroutines on the view lifecycle
 * re-check _b because onDestroyView clears the binding.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.time.Instant
import java.util.UUID
import us.zalnonix.promoters.App
import us.zalnonix.promoters.Compass
import us.zalnonix.promoters.Watchdog
import us.zalnonix.promoters.data.JurisdictionStore
import us.zalnonix.promoters.data.PhotoRow
import us.zalnonix.promoters.data.SpotThumbs
import us.zalnonix.promoters.databinding.SheetPlaceSignBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.rules.Jurisdictions
import us.zalnonix.promoters.rules.Rules

/** Place a sign at a map pin: shows what it pays and checks it against [Rules] before placing. */
class PlaceSignSheet : BottomSheetDialogFragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; launched coroutines test it
     * for null before touching views.
     */
    internal var _b: SheetPlaceSignBinding? = null
    /**
     * Throws if read while the view is gone, so any access after a suspension must follow a null
     * check on _b.
     */
    internal val b get() = _b!!
    internal val app get() = App.instance

    /**
     * Filled from MainActivity.roadNear. It stays null when no road is found, which switches the
     * traffic hint to a "no road" or "still loading" message.
     */
    internal var aadt: Int? = null
    /**
     * "hpms" and "model" map to readable labels below; any other value, including this default,
     * reads as a rough estimate.
     */
    private var aadtSrc = "class"
    internal var road = ""
    internal var roadClass = ""
    private var venueMi: Double? = null
    /**
     * The last quote built by refreshPoints, after any manual price, flat pay or plan floor has
     * been applied.
     */
    internal var lastExplained: Rules.Scoring.Explained? = null
    /**
     * Set by the photo button when the camera opens. The camera callback compares against it by
     * identity, so an older capture cannot mark a newer one as attached.
     */
    internal var photo: PhotoCapture.Pending? = null
    /**
     * The confirm handler reads this to decide whether a photo is in hand. It is set by a checked
     * camera photo, a non-empty circle or the "photo anyway" button, and cleared on every camera
     * result.
     */
    internal var photoTaken = false
    internal var overrodeCheck = false
    /**
     * Replaced whole by each circle result; when it is non-empty, its frame ids are used instead
     * of the single camera photo.
     */
    internal var sweep: List<PhotoRow> = emptyList()   // the 360° circle, if shot
    /** The office's reason for refusing this spot, kept across GPS fixes; null when not refused. */
    internal var refusal: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        // Inflated without attaching, since the fragment attaches the returned root itself.
        _b = SheetPlaceSignBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Required keys written by newInstance; requireArguments throws if the sheet has no
        // bundle.
        val lat = requireArguments().getDouble("lat")
        val lon = requireArguments().getDouble("lon")
        Watchdog.setScreen("placeSign")
        b.type.visibility = View.GONE          // the type picker is hidden; a sign is a yard sign
        b.typeYard.isChecked = true

        // The scoring setting decides whether a sign needs the 360° circle
        // or the plain camera photo.
        val signReq = app.prefs.config?.scoring?.get("sign_photo_circle") ?: 1.0
        // A missing config or setting gives 1.0, so the circle is required by default; for
        // example, a setting of 0.4 switches to the plain camera.
        val requireCircle = signReq >= 0.5
        b.circle.visibility = if (requireCircle) View.VISIBLE else View.GONE
        b.photo.visibility = if (requireCircle) View.GONE else View.VISIBLE
        if (!requireCircle) {
            // With the circle gone, the camera button alone: wide and bigger.
            b.photo.text = "📷 Photo"
            b.photo.textSize = 16f
            (b.photo.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.width = 0
                lp.weight = 1f
                lp.marginStart = 0
                b.photo.layoutParams = lp
            }
        }
        // Attaches the photo even though the phone did not confirm the sign, and marks
        // overrodeCheck alongside it.
        b.photoAnyway.setOnClickListener {
            photoTaken = true
            overrodeCheck = true
            b.photoAnyway.visibility = View.GONE
            b.photoStatus.text = "Photo attached — sign not seen by the phone, the office will check it"
        }
        b.photo.setOnClickListener {
            // The pending capture is stored before the result arrives, so the callback can find
            // its file through the photo field.
            val p = PhotoCapture.prepare(requireContext())
            PhotoCapture.open(camera, p, requireContext())
            photo = p
        }
        // Off a job (currentJobId of zero or less) the status starts empty; on a job it names the
        // photo expected before placing.
        b.photoStatus.text = if (app.prefs.currentJobId <= 0) "" else {
            // Optional only when the contractor's settings say so; a missing
            // config keeps the photo required.
            val optional = app.prefs.config?.contractor
                ?.let { !it.photo_required } ?: false
            if (optional) "Photo optional on this run"
            else if (requireCircle) "Circle photo first, then Place sign"
            else "Photo first, then Place sign"
        }

        // The breakdown of the pay folds open under "How this pays".
        b.howPays.setOnClickListener {
            // Any visibility other than VISIBLE counts as closed, so the first tap from GONE opens
            // it.
            val open = b.breakdown.visibility != View.VISIBLE
            b.breakdown.visibility = if (open) View.VISIBLE else View.GONE
            b.howPays.text = if (open) "How this pays ▾" else "How this pays ▸"
        }

        // The circle photo needs a compass to know which way the camera faces.
        b.circle.setOnClickListener {
            // Checked on each tap, so the sheet still opens on a phone without a compass and only
            // the circle is refused.
            if (!Compass.has(requireContext())) {
                Toast.makeText(context, "This phone has no compass. Every job sign needs the circle photo, which uses the compass to know which way the camera is facing, so jobs can't be worked from this phone. Use a phone with a compass (nearly all phones made since 2012 have one).", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The result lands in the circle launcher, which rebuilds sweep from the returned
            // extras.
            circle.launch(Intent(requireContext(), SweepActivity::class.java))
        }

        // The aerial of the exact spot, a third of the screen tall.
        var spotId = requireArguments().getInt("spot_id", 0)
        if (spotId > 0) {
            b.aerialFrame.visibility = View.VISIBLE
            b.aerialFrame.layoutParams = b.aerialFrame.layoutParams.apply {
                // For example, a display 2400 pixels tall gives an 816-pixel frame.
                height = (resources.displayMetrics.heightPixels * 0.34).toInt()
            }
            // Any failure hides the aerial and the sheet carries on.
            viewLifecycleOwner.lifecycleScope.launch {
                // runCatching turns any error thrown by the fetch into null, which takes the same
                // path as a missing image.
                val aerial = runCatching { SpotThumbs.get(app, spotId) }.getOrNull()
                // The fetch may finish after the view is destroyed; returning here keeps the
                // cleared binding untouched.
                if (_b == null) return@launch
                if (aerial != null) b.aerial.setImageBitmap(aerial)
                else b.aerialFrame.visibility = View.GONE
            }
            // Street View from the road point, looking at the pin.
            if (StreetViewActivity.available()) {
                b.streetView.visibility = View.VISIBLE
                b.streetView.setOnClickListener {
                    // Falls back to the pin itself when the bundle has no road point.
                    val aimLat = requireArguments().getDouble("road_lat", lat)
                    val aimLon = requireArguments().getDouble("road_lon", lon)
                    StreetViewActivity.open(
                        requireContext(),
                        aimLat, aimLon, lat, lon,
                        requireArguments().getString("label").orEmpty()
                            .ifBlank { "Sign goes here" },
                        requireArguments().getString("pano"))
                }
            }
        }

        val t = thresholds()
        val prefs = app.prefs
        // Null when there is no config or no show with the current id, which passes null venue
        // coordinates to Rules.venueMiles.
        val show = prefs.config?.shows?.firstOrNull { it.id == prefs.currentShowId }
        venueMi = Rules.venueMiles(lat, lon, show?.venue_lat, show?.venue_lon)

        // Traffic on the road under the pin.
        (activity as? MainActivity)?.roadNear(lat, lon)?.let {
            aadt = it.aadt; road = it.name; aadtSrc = it.src; roadClass = it.highway
        }
        // Local rules: a blocking jurisdiction stops the placement; a warning one
        // still lets it through with a note to log any contact.
        val (region, jStatus, jRec) = JurisdictionStore.statusAt(lat, lon)
        val blocked = Jurisdictions.blocks(jStatus)
        // Too far from the venue, or blocked: the title must not promise a sign.
        val tooFarForSign = (venueMi != null && venueMi!! > t.maxVenueMiles) || blocked

        // A non-blank label becomes the title and also drops the road name from the traffic hint.
        val corridor = requireArguments().getString("label").orEmpty().takeIf { it.isNotBlank() }
        b.title.text = if (tooFarForSign) "Too far from the venue"
                       else corridor ?: "Place a sign here"
        val facts = buildString {
            // Motorways and trunk roads: only from a safe pull-off, with the pay capped.
            if (roadClass == "motorway" || roadClass == "trunk") {
                // The cap comes from config, 200 by default, and is truncated to an int before it
                // is formatted.
                val cap = (prefs.config?.scoring ?: emptyMap())["motorway_max_points"] ?: 200.0
                append("\n⚠ Interstate / expressway — only from a safe pull-off, never the shoulder. Capped at ${Money.tidy(cap.toInt())}.")
            }
            if (blocked) {
                val city = jRec?.name ?: "This city"
                append("\n⛔ $city is PROSECUTING — placement blocked. ${jRec?.rules.orEmpty()}")
            } else if (Jurisdictions.warns(jStatus)) {
                val city = jRec?.name ?: "This city"
                append("\n⚠ $city harasses us — place it, and log any contact. ${jRec?.rules.orEmpty()}")
            }
        }
        // Missing parts are skipped. For example, 12.4 mi and no city gives "12 mi from venue";
        // with both missing the line is empty.
        val parts = listOfNotNull(venueMi?.let { "%.0f mi from venue".format(it) }, region?.city?.name)
        val whereLine = parts.joinToString(" · ")

        val cfg = prefs.config; val sc = cfg?.scoring ?: emptyMap()
        // Searches within pop_radius_miles (default 10) for the score; the second lookup uses
        // dup_density_radius_miles (default 3) for the spacing radius.
        val (basePop, popTown) = Rules.Scoring.nearestPop(lat, lon, cfg?.places ?: emptyList(), sc["pop_radius_miles"] ?: 10.0)
        val (densityPop, densityTown) = Rules.Scoring.nearestPop(lat, lon, cfg?.places ?: emptyList(), sc["dup_density_radius_miles"] ?: 3.0)
        // Falls back to 99 when the host is not MainActivity.
        val priorAtVenue = (activity as? MainActivity)?.signsAtVenue() ?: 99
        val main = activity as? MainActivity
        val hotspotCount = main?.hotspotCount(lat, lon) ?: 0
        // The spacing radius grows with the nearby population and hotspots.
        val zoneFt = Rules.Scoring.spacingRadiusFt(densityPop, sc, hotspotCount)
        // The triple's second and third parts are taken as the nearest sign's distance and the
        // crowd minimum, both in feet.
        val worst = Rules.Scoring.worstOverlap(lat, lon, zoneFt, main?.otherSigns() ?: emptyList(), sc)
        val nearestFt = worst.second
        val crowdMinFt = worst.third
        // The same count as above, but limited to zoneFt; both counts go into the explanation.
        val inHotspot = main?.hotspotCount(lat, lon, zoneFt) ?: 0
        val hotspot = main?.hotspotNear(lat, lon, zoneFt)
        val shiftCount = main?.shiftPlaced() ?: 0
        // Days from now to the show's start, which may be null, as worked out by Rules.Scoring
        // from the scoring config.
        val leadDays = Rules.Scoring.leadDays(Instant.now(), show?.starts_on, sc)
        var pendingQuoteJob: Job? = null   // the in-flight quote; latest wins

        // A planned dot on the current job pays at least the plan minimum.
        val plannedDot = requireArguments().getBoolean("on_dot", false) && app.prefs.currentJobId > 0
        // Defaults to 100 when unset; off a planned dot the floor is 0, so no bump applies.
        val planFloor = if (plannedDot) (app.prefs.config?.scoring?.get("plan_min_pts") ?: 100.0).toInt() else 0
        // A planned dot on the current job pays the zone's flat per-sign rate.
        val flatPay = if (plannedDot) {
            val cc = app.prefs.config?.contractor
            // Applies only when the contractor's job matches the current job id; otherwise it is
            // null and the scored quote applies.
            cc?.job?.takeIf { it.id == app.prefs.currentJobId }?.zone?.pay_per_sign_cents
        } else null

        // Manual sign: a spot the plan did not have, paid flat with no stop credited.
        var manualMode = requireArguments().getBoolean("manual", false)
        // In cents, 200 by default, and shown through Money.usd.
        val manualPrice = app.prefs.config?.contractor?.manual_sign_cents ?: 200
        // Captured before any stop is picked, so refreshPoints can restore the stop title after
        // manual mode has overwritten it.
        var onStopTitle: CharSequence? = b.title.text  // the title text when the dot is a stop
        // Shown when the sheet opens in manual mode or manual is allowed; otherwise the checkbox
        // keeps its layout state.
        if (manualMode || requireArguments().getBoolean("manual_allowed", false)) {
            b.manualSign.visibility = View.VISIBLE
            b.manualSign.isChecked = manualMode
            b.manualSign.text = "Manual sign — not for a stop · ${Money.usd(manualPrice)}"
        }

        // Several stops can share this spot: the picker chooses which one the
        // sign counts for, starting at the tapped one.
        val altIds = requireArguments().getIntArray("alt_ids")
        val altLabels = requireArguments().getStringArray("alt_labels")
        // Needs at least two stops in matched arrays; otherwise the picker stays hidden and spotId
        // stays the tapped one.
        if (altIds != null && altLabels != null
            && altIds.size > 1 && altIds.size == altLabels.size) {
            b.stopPick.visibility = View.VISIBLE
            b.stopPick.adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                altLabels.map { "Counts for $it" })
            // indexOf gives -1 when the tapped id is absent, and this clamps it to the first
            // entry; false selects without animating.
            b.stopPick.setSelection(altIds.indexOf(spotId).coerceAtLeast(0), false)
            b.stopPick.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Also updates onStopTitle, so the chosen stop's title survives turning manual
                    // mode off. A too-far or manual title stays on screen.
                    spotId = altIds[pos]
                    onStopTitle = altLabels[pos]
                    if (!tooFarForSign && !manualMode) b.title.text = onStopTitle
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }

        // A local function that closes over the values gathered above; only the sign type changes
        // between calls.
        fun explained(type: String) = Rules.Scoring.explain(aadt, aadtSrc, road, venueMi, t, type,
            basePop, popTown, nearestFt, densityPop, densityTown, priorAtVenue, sc, hotspot,
            hotspotCount, inHotspot, roadClass, crowdMinFt, shiftCount, leadDays,
            show?.pay_multiplier ?: 1.0)

        // Recomputes the quoted pay on every toggle; a manual sign pays its flat
        // price and credits no stop.
        fun refreshPoints() {
            // The type picker is hidden with yard checked, so this reads "yard" unless the banner
            // option gets checked.
            val type = if (b.typeBanner.isChecked) "banner" else "yard"
            if (manualMode) {
                // A manual quote has no breakdown lines and ignores the flat pay and the plan
                // floor.
                lastExplained = Rules.Scoring.Explained(manualPrice, emptyList())
                b.title.text = "Manual sign · ${Money.usd(manualPrice)}"
                b.points.text = "${Money.usd(manualPrice)} ✓"
                b.breakdown.text = Money.depts("Manual sign: a spot the plan did not have — a flat ${Money.usd(manualPrice)}, no stop credited, the dot stays where it is and your route carries on.")
                return
            }
            // When the pin is too far, the "Too far" title set earlier is kept.
            if (!tooFarForSign) b.title.text = onStopTitle
            val base = explained(type)
            // Flat zone pay comes first, then the plan floor, then the scored quote. For example,
            // a score of 60 with a floor of 100 becomes 100 and keeps the scored lines.
            val ex = if (flatPay != null) Rules.Scoring.Explained(flatPay, base.lines)
                     else if (base.points < planFloor) Rules.Scoring.Explained(planFloor, base.lines)
                     else base
            lastExplained = ex
            b.points.text = "≈ ${Money.usd(ex.points)}"
            // Compares the unbumped score, so the note appears only when the floor raised the
            // quote.
            val floorNote = if (base.points < planFloor)
                "\nPlanned dot: ${Money.usd(planFloor)} minimum  →  bumped up to ${Money.usd(planFloor)}" else ""
            b.breakdown.text = Money.depts(if (flatPay != null)
                "Averaged pay: every sign on this show's planned dots pays $${"%.2f".format(flatPay / 100.0)} — the same pay per hour for every job"
                else ex.lines.joinToString("\n", transform = PlaceSignLineFormatter) + floorNote)

            // A newer quote cancels the older one, so a late answer never
            // overwrites a fresher one.
            pendingQuoteJob?.cancel()
            pendingQuoteJob = viewLifecycleOwner.lifecycleScope.launch {
                if (_b == null) return@launch
                refreshPoints(this@PlaceSignSheet, type, flatPay, planFloor, ex, lat, lon)
            }
        }

        // refreshPoints then runs once to fill the first quote.
        b.type.setOnCheckedChangeListener { _, _ -> refreshPoints() }
        refreshPoints()
        // Attached after the first refresh, so the opening state comes only from the manual
        // argument.
        b.manualSign.setOnCheckedChangeListener { _, on -> manualMode = on; refreshPoints() }

        val src = when (aadtSrc) {
            "hpms" -> "DOT count"
            "model" -> "modeled from homes"
            else -> "rough estimate"
        }
        // For example, with no label and a road named Oak Ave, this gives the formatted count, "
        // on Oak Ave" and the source in parentheses.
        val hint = aadt?.let {
            // With a label the road name is left out.
            val onRoad = if (corridor != null) ""
                         else road.takeIf { it.isNotBlank() }?.let { " on $it" }.orEmpty()
            "${MapStyle.fmtAadt(it)}$onRoad ($src)"
        }
            ?: if ((activity as? MainActivity)?.trafficLoaded() == true)
                "No road found at this spot — zoom in and long-press on the road itself"
            else
                "Traffic map still loading — close this and try again in a moment"

        // Promoters allowed to bypass distance may place without a live fix.
        val signBypass = cfg?.promoter?.bypass_distance == true
        viewLifecycleOwner.lifecycleScope.launch {
            if (_b == null) return@launch
            // The distance line (gate, traffic, place and warnings) and confirm follow each fix;
            // blocked counts as too far, so confirm stays off there.
            watchPin(lat, lon, t, signBypass, blocked, jRec, tooFarForSign, hint, whereLine, facts)
        }

        b.confirm.setOnClickListener {
            val type = if (b.typeBanner.isChecked) "banner" else "yard"
            // Config is re-read at tap time, so the photo rules follow the current settings.
            val cfg2 = app.prefs.config
            // A sign needs its photo unless the contractor made it optional.
            if (!photoTaken) {
                val photoOptional = app.prefs.config?.contractor
                    ?.let { !it.photo_required } ?: false
                if (!photoOptional) {
                    // Uses the same 0.5 cutoff and 1.0 default as onViewCreated.
                    val wantsCircle = (cfg2?.scoring?.get("sign_photo_circle") ?: 1.0) >= 0.5
                    val prompt = when {
                        // Job signs get job wording; off a job, the wording speaks of banners.
                        app.prefs.currentJobId > 0 && wantsCircle -> "Every job sign needs the circle photo — tap Circle photo first."
                        app.prefs.currentJobId > 0 -> "Every job sign needs a photo — tap Photo first."
                        wantsCircle -> "A circle photo is required for banners — tap Circle photo first."
                        else -> "A photo is required for banners — tap Photo first."
                    }
                    Toast.makeText(context, prompt, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
            }
            // Without a live fix only a bypassing promoter places, at the pin.
            val fix = LocationService.latest.value
                ?: if (signBypass) Rules.Fix(lat, lon, null, Instant.now(), false) else null
            val check = Rules.validate(fix, lat, lon, null, thresholds())
            // Parsed as (!ok && !bypass) || fix == null: a bypassing promoter gets past a failed
            // check, but a null fix always stops here.
            if (!check.ok && !signBypass || fix == null) { Toast.makeText(context, check.message, Toast.LENGTH_LONG).show(); return@setOnClickListener }
            val now = Instant.now().toString()
            val signId = UUID.randomUUID().toString()
            val evId = UUID.randomUUID().toString()
            // The circle's frames, or the single photo when there is no circle.
            val photoIds = sweep.map { it.id } +
                (if (photo != null && photoTaken && sweep.isEmpty()) listOf(photo!!.id) else emptyList())
            viewLifecycleOwner.lifecycleScope.launch {
                if (_b == null) return@launch
                placeSign(signId, type, now, lat, lon, densityPop, sc, hotspotCount, manualMode, spotId, evId, fix, photoIds, inHotspot)
                (activity as? MainActivity)?.placed(this@PlaceSignSheet, signId)
                dismiss()
            }
        }
    }

    private fun stampExif(f: File) = PhotoCapture.stampExif(f)

    private fun thresholds(): Rules.Thresholds {
        // With no config, Thresholds() defaults are used; a key missing on its own falls back to
        // the literal beside it, in constructor order.
        val t = app.prefs.config?.thresholds ?: return Rules.Thresholds()
        return Rules.Thresholds(
            t["drop_radius_ft"] ?: 500.0,
            t["max_fix_age_s"] ?: 30.0,
            t["max_accuracy_ft"] ?: 150.0,
            t["max_venue_miles"] ?: 100.0,
            t["venue_full_miles"] ?: 10.0,
            t["venue_min_factor"] ?: 0.1,
        )
    }

    /**
     * Registered as a property initializer, so it exists before the fragment starts, as the result
     * API requires.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        // A black photo is rejected: take it again with the flash on.
        val dark = ok && photo?.let { PhotoCapture.tooDark(it.file) } == true
        // Reset first, so a failed, dark or still-checking photo never leaves an earlier one
        // counted.
        photoTaken = false
        overrodeCheck = false
        b.photoAnyway.visibility = View.GONE
        b.photoStatus.text = if (dark) "That photo came out black — take it again with the flash on"
            else if (ok) "Checking the photo…" else "No photo"
        if (dark) Toast.makeText(context,
            "That photo came out black or too dark. Turn the flash on and take it again.",
            Toast.LENGTH_LONG).show()
        if (ok && !dark) photo?.let { p ->
            stampExif(p.file)
            viewLifecycleOwner.lifecycleScope.launch {
                // If a newer capture has begun, photo no longer matches p and this result is
                // dropped.
                if (_b == null || photo !== p) return@launch
                checkSignPhoto(p)
            }
        }
    }

    /** The circle photo's frames, one row per frame with its heading. */
    private val circle = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val d = r.data
        // A cancelled or empty result leaves sweep and photoTaken as they were.
        if (r.resultCode != android.app.Activity.RESULT_OK || d == null) return@registerForActivityResult
        val ids = d.getStringArrayListExtra("ids").orEmpty()
        val paths = d.getStringArrayListExtra("paths").orEmpty()
        val rels = d.getDoubleArrayExtra("rels") ?: DoubleArray(0)
        val headings = d.getDoubleArrayExtra("headings") ?: DoubleArray(0)
        val sweepId = d.getStringExtra("sweep")
        // Paths are indexed by the ids' positions, so they must be at least as long as ids; a
        // short headings or rels array gives null for the missing frames.
        sweep = ids.indices.map { i ->
            PhotoRow(ids[i], null, null, paths[i], false, "sweep",
                headings.getOrNull(i), rels.getOrNull(i), i, sweepId)
        }
        // An empty circle clears photoTaken, even if a camera photo had been attached.
        photoTaken = sweep.isNotEmpty()
        b.photoStatus.text = if (photoTaken)
            "Circle done — ${sweep.size} frames" else "No photo"
    }

    /**
     * The binding is cleared after super, so later callbacks see null.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }

    override fun onStart() {   // open fully expanded, never collapsed
        super.onStart()
        // Only a BottomSheetDialog is expanded; any other dialog is left as it is.
        val sheet = dialog as? BottomSheetDialog ?: return
        sheet.behavior.apply { skipCollapsed = true; state = BottomSheetBehavior.STATE_EXPANDED }
    }

    companion object {
        /**
         * The keys must match those read in onViewCreated and the picker.
         */
        fun newInstance(
            lat: Double, lon: Double, onDot: Boolean = false, spotId: Int = 0,
            roadLat: Double = lat, roadLon: Double = lon, label: String = "",
            pano: String? = null, manual: Boolean = false, manualAllowed: Boolean = false,
            altIds: IntArray? = null, altLabels: Array<String>? = null,
        ): PlaceSignSheet = PlaceSignSheet().apply {
            arguments = Bundle().apply {
                putBoolean("manual_allowed", manualAllowed)
                if (altIds != null) putIntArray("alt_ids", altIds)
                if (altLabels != null) putStringArray("alt_labels", altLabels)
                putDouble("lat", lat)
                putDouble("lon", lon)
                putDouble("road_lat", roadLat)
                putDouble("road_lon", roadLon)
                putBoolean("on_dot", onDot)
                putInt("spot_id", spotId)
                putString("label", label)
                // A null pano is stored as an empty string, so Street View receives "" rather than
                // null.
                putString("pano", pano ?: "")
                putBoolean("manual", manual)
            }
        }
    }
}
