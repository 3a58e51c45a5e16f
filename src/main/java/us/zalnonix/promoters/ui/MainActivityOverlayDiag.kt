package us.zalnonix.promoters.ui

/** Sends overlay heal diagnostics to the office. */
suspend fun MainActivity.logOverlay(how: String, ok: Boolean, dots: Int, c: MainActivity.Cand, zoom: Double) {
    // Zoom is sent with one decimal, so 14.26 becomes 14.3.
    app.api.diag(
        "overlay", "$how ok=$ok heal=$overlayHeals dots=$dots stop=${c.name} zoom=${"%.1f".format(zoom)}"
    )
}
