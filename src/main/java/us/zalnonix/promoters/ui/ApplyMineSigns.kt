package us.zalnonix.promoters.ui

import java.time.Instant

import us.zalnonix.promoters.data.SignRow

internal fun MainActivity.applyMineSigns(mine: List<SignRow>) {
        // Includes manual yard signs; any unparseable placedAt is skipped.
        mineYardAt = mine.filter { it.signType == "yard" }
            .mapNotNull { runCatching { Instant.parse(it.placedAt) }.getOrNull() }
        // Route placements are the yard signs not marked manual.
        mineRouteAt = mine.filter { it.signType == "yard" && !it.manual }
            .mapNotNull { runCatching { Instant.parse(it.placedAt) }.getOrNull() }
        myPlacedAt = placedForJob()
        refreshProgress(); refreshEarned()
        // Shift progress needs a current job and a current shift.
        if (app.prefs.currentJobId > 0) app.prefs.currentShiftId?.let { refreshShiftProgress(it) }
    }
