package us.zalnonix.promoters.ui

import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.rules.Rules

/**
 * Upgrade the points and the breakdown with the office's quote — [ex] is only the on-device
 * estimate of the same number.
 *
 * A planned dot with a flat pay [flat] credits exactly that flat. Otherwise the credited points are
 * the quote's points, never below [floorPts] on a planned dot and never below zero. The confirm step
 * credits exactly the stored `lastExplained.total`.
 */
internal suspend fun refreshPoints(
    sheet: PlaceSignSheet,
    type: String,
    flat: Int?,
    floorPts: Int,
    ex: Rules.Scoring.Explained,
    pinLat: Double,
    pinLon: Double,
) {
    // Any failure of the quote call returns silently and leaves the on-device estimate showing.
    val quote = runCatching {
        withContext(Dispatchers.IO) { sheet.quote(type, pinLat, pinLon) }
    }.getOrNull() ?: return
    // Re-check that the sheet is still open and the type toggle is unchanged
    // after the network round-trip before writing UI.
    if (sheet._b == null) return
    val b = sheet.b
    // These strings must match the type values callers pass, or every quote is dropped as stale.
    val currentType = if (b.typeBanner.isChecked) "banner" else "yard"
    if (currentType != type) return
    // Planned with floor 60 and quote 40 credits 60; unplanned with quote -5 credits 0.
    val qp = when {
        // planned dot with a flat pay: the flat verbatim
        flat != null && quote.planned_dot -> flat
        // planned dot without a flat: never below the spacing floor
        quote.planned_dot -> maxOf(quote.points, floorPts)
        else -> maxOf(quote.points, 0)
    }
    // Stored on the sheet so the confirm step reads it instead of parsing the text.
    sheet.lastExplained = Rules.Scoring.Explained(qp, ex.lines)
    // The label shows qp, which on planned dots may differ from the quote's points.
    b.points.text = "${Money.usd(qp)} ✓"

    // Every factor line is rebuilt from the quote's own numbers.
    val f = quote.factors
    val lines = buildList {
        // The %,d format groups thousands, so 12000 shows as "12,000 cars/day"; toInt truncates,
        // so 12.9 base shows as 12.
        add("Traffic: ${f.aadt?.let { "%,d cars/day".format(it) } ?: "no data"}" +
            (f.road?.takeIf { it.isNotBlank() }?.let { " on ${it}" } ?: "") +
            "  →  ${f.base_points.toInt()} pts base")
        if (!f.class_label.isNullOrBlank())
            add("Road type: ${f.class_label}  →  ×${"%.1f".format(f.class_factor)}")
        // The 0.999 and 1.001 cutoffs keep near-1.0 factors from rounding noise showing as a
        // multiplier.
        add("Distance to venue: ${f.venue_miles?.let { "%.1f mi".format(it) } ?: "?"}  " +
            "→  ${if (f.venue_factor >= 0.999) "full credit" else "×${"%.2f".format(f.venue_factor)}"}")
        add("Town: ${f.town?.takeIf { it.isNotBlank() } ?: "none within 10 mi"}  →  " +
            if (f.pop_factor > 1.001) "×${"%.2f".format(f.pop_factor)}" else "no bonus")
        if (f.banner > 1) add("Banner  →  ×${f.banner.toInt()}")
        // Saturation: the zone radius plus the distance to the nearest other sign.
        add("Sign pollution: zone ${f.spacing_radius_ft} ft" +
            (f.nearest_sign_ft?.let { " · a sign ${it} ft away" } ?: "") + "  →  " +
            if (f.spacing_factor < 0.999)
                "×${"%.2f".format(f.spacing_factor)} — ${((1 - f.spacing_factor) * 100).toInt()}% lost"
            else "clean")
        if (f.venue_bonus > 1) add("Venue bonus: sign ${f.venue_bonus_n}  →  ×${f.venue_bonus.toInt()}")
        // Zone benefit: nearby businesses.
        add("Businesses in zone: ${f.hot_in_zone}" +
            (if (f.hotspot.isNullOrBlank()) "" else " · nearest ${f.hotspot}") + "  →  " +
            if (f.hotspot_factor > 1.0) "×${"%.2f".format(f.hotspot_factor)}" else "no bonus")
        if (f.gas_factor > 1) add("⛽ Gas station: ${f.gas}" +
            (f.gas_ft?.let { " · ${it} ft" } ?: "") +
            "  →  ×${"%.1f".format(f.gas_factor)} (people stop and read; " +
            "no pollution discount)")
        f.lead_days?.let { d ->
            add("Lead time: ${Rules.Scoring.leadLabel(d)}  →  ×${"%.2f".format(f.lead_factor)}")
        }
        if (f.beast_factor > 1.0) add("🔥 Beast mode: sign ${f.shift_n} this shift  →  ×" +
            "%.2f".format(f.beast_factor))
        f.max_cap?.let { add("Max per sign  →  = $it") }
        // Area rates within 0.001 of 1.0 are left off the breakdown.
        if (abs(f.pay_multiplier - 1.0) > 0.001) {
            add("Area rate  →  ×${"%.2f".format(f.pay_multiplier)}")
        }
    }
    // The flat is divided by 100 for display, so 1250 shows as $12.50.
    b.breakdown.text =
        if (flat != null && quote.planned_dot) {
            "Averaged pay: every sign on this show's planned dots pays \$${"%.2f".format(flat / 100.0)}" +
                " — the same pay per hour for every job\n(exact — from the office)"
        } else {
            Money.depts(lines.joinToString("\n")) + "\n(exact — from the office)"
        }

    // A refused spot shows the server's reason and disables confirming.
    sheet.refusal = quote.refuse?.detail
    quote.refuse?.let {
        b.distance.text = "⛔ ${it.detail}\n${b.distance.text}"
        // Nothing re-enables confirm once a refusal has disabled it: the pin watcher keeps it off.
        b.confirm.isEnabled = false
    }
}
