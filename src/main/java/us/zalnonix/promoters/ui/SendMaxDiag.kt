package us.zalnonix.promoters.ui

/** Sends a "max" diagnostic message to the server. */
internal fun MainActivity.sendMaxDiag(msg: String) {
    // The diag call's result is discarded, so callers get no success or failure.
    app.api.diag("max", msg)
}
