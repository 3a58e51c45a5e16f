package us.zalnonix.promoters.ui

import java.time.Instant

import us.zalnonix.promoters.data.SignRow

internal suspend fun MainActivity.applyPickupSigns(list: List<SignRow>) {
        signsAll = list
        // signsAll is stored even outside pickup mode; everything after this applies only in
        // pickup mode.
        if (!pickupMode) return
        // Remember when this driver got each sign, from the timestamps of the
        // shift's picked_up events: one per sign that is still back (an undone pickup's sign is out again).
        app.prefs.currentShiftId?.let { sid ->
            val events = app.db.dao().eventsForShift(sid)
            val back = list.filter { it.status != "placed" }.map { it.id }.toSet()
            val ev = events.filter { it.kind == "picked_up" && it.signId in back }.associateBy { it.signId }.values
            // An event whose timestamp fails to parse is dropped instead of failing the refresh.
            pickupStamps = ev.mapNotNull { runCatching { Instant.parse(it.ts) }.getOrNull() }
            // Pairs each pickup's epoch milliseconds with its sign id.
            pickupRows = ev.mapNotNull { e ->
                runCatching { Instant.parse(e.ts).toEpochMilli() }.getOrNull()?.let { it to e.signId }
            }
        }
        advancePickupRoad()
        drawRoad(); refreshEarned(); refreshHint()
        // A failing drive-stop panel must not break the pickup refresh.
        runCatching { if (driving) showDriveStop() }
    }
