package us.zalnonix.promoters.ui

/** Diag-log that route healing is switched off for this session. */
internal fun MainActivity.logBlindRouteQuery() {
    // The shared "route-heal" tag groups this with the heal-attempt lines.
    app.api.diag("route-heal", "query blind on this device — healing off for this session")
}
