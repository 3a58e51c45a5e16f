package us.zalnonix.promoters.ui

import us.zalnonix.promoters.net.Api

/** asks the server to quote the points for a sign at the pin */
suspend fun PlaceSignSheet.quote(type: String, pinLat: Double, pinLon: Double): Api.QuoteOut =
    app.api.quote(app.prefs.currentShowId, type, pinLat, pinLon, app.prefs.currentShiftId, aadt, road, roadClass)
