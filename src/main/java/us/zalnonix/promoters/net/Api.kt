package us.zalnonix.promoters.net

import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import us.zalnonix.promoters.Prefs

/**
 * The office server's HTTP API. Every call blocks (run it off the main thread) except [diag].
 * The base URL and tokens are read from [prefs] on every call, so a changed server or session
 * applies at once. A non-2xx answer throws ApiException(status, the body's "error" code, or
 * "HTTP <status>" without one); network failures are plain IOExceptions.
 * Query and body keys are the snake_case forms of the parameter names; nulls are left out.
 */
class Api(private val prefs: Prefs) {

    // --- accounts and devices ---
    fun login(username: String, password: String): LoginOut =
        dec(post("/api/auth/login", "username" to username, "password" to password))
    fun enroll(username: String, password: String, deviceName: String): EnrollOut =
        dec(post("/api/auth/enroll", "username" to username, "password" to password, "device_name" to deviceName))
    fun contractorLogin(phone: String, password: String, deviceName: String): ContractorLoginOut =
        dec(post("/api/auth/contractor", "phone" to phone, "password" to password, "device_name" to deviceName))
    fun enrollTruck(adminUser: String, adminPass: String, truckName: String): TruckEnrollOut =
        dec(post("/api/devices/truck", "admin_user" to adminUser, "admin_pass" to adminPass, "truck_name" to truckName))
    /** [session] is read before the caller clears the prefs, so the right session ends. */
    fun logout(session: String = prefs.sessionToken) { call("POST", "/api/auth/logout", body = "{}", session = session) }
    fun officeLogin(user: String, password: String): OfficeOut =
        dec(post("/api/office/login", "user" to user, "password" to password))
    fun officeLogout(officeToken: String = prefs.officeToken) { call("POST", "/api/office/logout", body = "{}", office = true, officeToken = officeToken) }
    fun signup(name: String, phone: String, password: String, town: String, zip: String, referral: String) {
        post("/api/signup", "name" to name, "phone" to phone, "password" to password, "town" to town,
            "zip" to zip, "referral" to referral)
    }
    fun resendCode(phone: String, channel: String = "sms") { post("/api/signup/resend", "phone" to phone, "channel" to channel) }
    fun verifyCode(phone: String, code: String) { post("/api/signup/verify", "phone" to phone, "code" to code) }
    fun zip(zip: String): ZipOut = dec(get("/api/zip/${seg(zip)}"))
    fun uploadLicense(front: File, back: File): LicenseOut =
        dec(multipart("/api/me/license", emptyList(), listOf("front" to front, "back" to back)))
    fun acceptAgreement(version: String) { post("/api/me/agreement", "version" to version) }
    /** Office only: the promoters the office can view the app as. */
    fun promoters(): List<PromoterRow> = dec(call("GET", "/api/promoters", office = true))
    fun viewAs(promoterId: Int): ViewAsOut =
        dec(call("POST", "/api/view-as", body = obj("promoter_id" to promoterId), office = true))

    // --- config, profile and pay ---
    fun config(): ConfigOut = dec(get("/api/config"))
    fun myProfile(): ProfileOut = dec(get("/api/me/profile"))
    fun myStats(showId: Int, shiftId: String?): MyStatsOut =
        dec(get("/api/me/stats", "show_id" to showId, "shift_id" to shiftId))
    fun earnings(): EarningsOut = dec(get("/api/me/earnings"))
    fun payout(): PayoutOut = dec(get("/api/me/payout"))
    /** The Stripe onboarding page to open; the answer is {"url": …} or a bare JSON string. */
    fun payoutStripeLink(): String = json.parseToJsonElement(post("/api/me/payout/stripe"))
        .let { (it as? JsonObject)?.get("url") ?: it }.jsonPrimitive.content
    fun payoutPaypal(email: String) { post("/api/me/payout/paypal", "email" to email) }
    fun promotionsSeen(ids: List<Int>) { post("/api/me/promotions/seen", "ids" to ids) }
    fun leaderboard(showId: Int): LeaderboardOut = dec(get("/api/shows/$showId/leaderboard"))

    // --- jobs ---
    fun jobs(lat: Double?, lon: Double?): JobsOut = dec(get("/api/jobs", "lat" to lat, "lon" to lon))
    fun requestJob(jobId: Int): JobOut = dec(post("/api/jobs/$jobId/request"))
    fun jobViewed(jobId: Int) { post("/api/jobs/$jobId/viewed") }
    fun jobCollected(jobId: Int, photoId: String, lat: Double?, lon: Double?): JobOut =
        dec(post("/api/jobs/$jobId/collected", "photo_id" to photoId, "lat" to lat, "lon" to lon))
    fun jobSpots(jobId: Int): JobSpotsOut = dec(get("/api/jobs/$jobId/spots"))
    /** The job's map picture; a 304 (unchanged since [etag]) comes back as code 304 with no bytes. */
    fun jobMap(jobId: Int, w: Int, h: Int?, etag: String?): MapImage {
        val c = open("GET", "/api/jobs/$jobId/map.png", listOf("w" to w, "h" to h))
        try {
            etag?.let { c.setRequestProperty("If-None-Match", it) }
            val code = answer(c, 304)
            return MapImage(code, if (code == 304) null else c.inputStream.use { it.readBytes() }, c.getHeaderField("ETag"))
        } finally { c.disconnect() }
    }

    // --- signs and sync ---
    fun sync(body: SyncIn): SyncOut = dec(call("POST", "/api/sync", body = json.encodeToString(SyncIn.serializer(), body)))
    /** Idempotent by [id]. */
    fun uploadPhoto(
        id: String, file: File, signId: String?, eventId: String?, kind: String = "photo",
        heading: Double? = null, rel: Double? = null, seq: Int = 0, sweepId: String? = null,
    ) {
        multipart("/api/photos", listOf("id" to id, "sign_id" to signId, "event_id" to eventId, "kind" to kind,
            "heading" to heading, "rel" to rel, "seq" to seq, "sweep_id" to sweepId), listOf("file" to file))
    }
    fun undoPickup(signId: String): Boolean = ok(post("/api/signs/${seg(signId)}/undo-pickup"))
    fun showSigns(showId: Int): List<SignListOut> = dec(get("/api/shows/$showId/signs"))
    fun signDetail(signId: String): SignDetailOut = dec(get("/api/signs/${seg(signId)}"))
    fun signPhoto(signId: String, max: Int): ByteArray = bytes("/api/signs/${seg(signId)}/photo", "max" to max)
    fun quote(
        showId: Int, type: String, lat: Double, lon: Double, shiftId: String?, aadt: Int?, road: String, roadClass: String,
    ): QuoteOut = dec(post("/api/quote", "show_id" to showId, "type" to type, "lat" to lat, "lon" to lon,
        "shift_id" to shiftId, "aadt" to aadt, "road" to road, "road_class" to roadClass))
    fun parseReceipt(file: File): ReceiptOut = dec(multipart("/api/receipts/parse", emptyList(), listOf("file" to file)))

    // --- spots, roads and routing ---
    fun spotThumb(spotId: Int): ByteArray = bytes("/api/spots/$spotId/thumb.png")
    fun spotStill(spotId: Int): ByteArray = bytes("/api/spots/$spotId/still.jpg")
    fun bestSpots(
        showId: Int, shiftId: String?, south: Double, west: Double, north: Double, east: Double,
        lat: Double?, lon: Double?, left: Int, anchor: Boolean,
    ): BestSpotsOut = dec(get("/api/spots/best", "show_id" to showId, "shift_id" to shiftId, "south" to south,
        "west" to west, "north" to north, "east" to east, "lat" to lat, "lon" to lon, "left" to left, "anchor" to anchor))
    /** Points ([avoid], [last]) go as [lat, lon] pairs. */
    fun nextSpots(
        showId: Int, shiftId: String?, lat: Double, lon: Double, radiusMi: Double,
        avoid: List<Pair<Double, Double>>, want: Int, left: Int?, last: Pair<Double, Double>?,
    ): BestSpotsOut = dec(post("/api/spots/next", "show_id" to showId, "shift_id" to shiftId, "lat" to lat,
        "lon" to lon, "radius_mi" to radiusMi, "avoid" to avoid, "want" to want, "left" to left, "last" to last))
    fun flagSpot(spotId: Int, reason: String): SpotFlagOut = dec(post("/api/spots/$spotId/flag", "reason" to reason))
    fun spotVeto(showId: Int, lat: Double, lon: Double, name: String, reason: String) {
        post("/api/spots/veto", "show_id" to showId, "lat" to lat, "lon" to lon, "name" to name, "reason" to reason)
    }
    fun releaseRoad(showId: Int) { post("/api/road/release", "show_id" to showId) }
    /** A road route through [points] (lat, lon, spoken label) in order, starting along [heading]. */
    fun route(points: List<Triple<Double, Double, String?>>, heading: Float? = null): RouteOut =
        dec(post("/api/route", "points" to points.map { (lat, lon, label) -> mapOf("lat" to lat, "lon" to lon, "label" to label) },
            "heading" to heading))
    fun leads(lat: Double?, lon: Double?): List<LeadOut> = dec(get("/api/leads", "lat" to lat, "lon" to lon))
    fun postLead(id: String, lat: Double, lon: Double, photoId: String, note: String): LeadPostOut =
        dec(post("/api/leads", "id" to id, "lat" to lat, "lon" to lon, "photo_id" to photoId, "note" to note))

    // --- map packs and boundaries ---
    fun packs(): List<PackOut> = dec(get("/api/packs"))
    /**
     * Streams one pack file into [dest], reporting the bytes written so far; stops with a
     * CancellationException once the calling coroutine is cancelled.
     */
    suspend fun downloadPack(state: String, name: String, dest: File, onProgress: (Long) -> Unit) {
        val c = open("GET", "/api/packs/${seg(state)}/${seg(name)}")
        try {
            answer(c)
            c.inputStream.use { inp ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val r = inp.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r); n += r
                        onProgress(n)
                    }
                }
            }
        } finally { c.disconnect() }
    }
    /** The state's boundary GeoJSON as a stream for Jurisdictions.fromReader; the caller closes it. */
    fun jurisdictions(state: String): Reader {
        val c = open("GET", "/api/jurisdictions/${seg(state)}")
        try { answer(c) } catch (e: Exception) { c.disconnect(); throw e }
        return InputStreamReader(c.inputStream, Charsets.UTF_8)
    }
    /** The directory JSON text ({"items": […]}) for Jurisdictions.parseDirectory. */
    fun jurisdictionDirectory(): String = get("/api/jurisdictions/directory")

    // --- chat and feed ---
    fun threads(): List<ThreadOut> = dec(get("/api/chat/threads"))
    fun chatRead(threadId: Int) { post("/api/chat/threads/$threadId/read") }
    /** Feed items newer than [since] (all when null). */
    fun feed(since: String? = null): List<FeedItemOut> = dec(get("/api/feed", "since" to since))
    /** Idempotent by [id]. */
    fun postFeed(
        id: String, kind: String, text: String, lat: Double? = null, lon: Double? = null, threadId: Int = 0,
        stopRank: Int? = null, spotId: Int? = null, showId: Int? = null,
    ): FeedItemOut = dec(post("/api/feed", "id" to id, "kind" to kind, "text" to text, "lat" to lat, "lon" to lon,
        "thread_id" to threadId, "stop_rank" to stopRank, "spot_id" to spotId, "show_id" to showId))

    // --- logs ---
    /** Fire-and-forget: queued on a background thread; failures are dropped. */
    fun diag(tag: String, msg: String) {
        runCatching { diagQ.execute { runCatching { post("/api/diag", "tag" to tag, "msg" to msg) } } }
    }
    /** Ships one batch of nav log lines; true when the server took them. */
    fun navLog(shiftId: String, jobId: Int, lines: JSONArray): Boolean =
        ok(post("/api/navlog", "shift_id" to shiftId, "job_id" to jobId, "lines" to lines))

    // --- wire types with no net/ file of their own ---
    @Serializable
    data class RouteOut(val distance_mi: Double = 0.0, val legs: List<Leg> = emptyList()) {
        /** [shape] is an encoded polyline of precision 1e6. */
        @Serializable
        data class Leg(
            val shape: String,
            val maneuvers: List<Maneuver> = emptyList(),
            val distance_mi: Double = 0.0,
            val time_s: Int = 0,
            val limits: List<Limit> = emptyList(),
        )
        /** [begin] and [end] are indices into the leg's shape. */
        @Serializable
        data class Maneuver(
            val instruction: String = "",
            val verbal_pre: String = "",
            val verbal_post: String = "",
            val type: Int = 0,
            val length_mi: Double = 0.0,
            val begin: Int = 0,
            val end: Int = 0,
            val street: String = "",
        )
        /** Speed limit [mph] (null = unknown) from shape index [b] to [e]. */
        @Serializable
        data class Limit(val b: Int, val e: Int, val mph: Int? = null)
    }

    @Serializable
    data class BestSpotsOut(val spots: List<Spot> = emptyList(), val min_pts: Int = 0, val floor_pts: Int = 0) {
        /** A road stretch; [spots] are the sign dots along it. */
        @Serializable
        data class Spot(
            val lat: Double,
            val lon: Double,
            val name: String = "",
            val pts: Int = 0,
            val clean: Int = 0,
            val pollution_pct: Int = 0,
            val signs: Int = 1,
            val length_mi: Double = 0.0,
            val end_lat: Double? = null,
            val end_lon: Double? = null,
            val drive_min: Double = 0.0,
            val spots: List<Dot> = emptyList(),
        )
        @Serializable
        data class Dot(val lat: Double, val lon: Double, val pts: Int = 0)
    }

    @Serializable
    data class LeadOut(val id: String, val lat: Double, val lon: Double)

    /** [status] "duplicate" pays nothing. */
    @Serializable
    data class LeadPostOut(val status: String = "", val cents: Int = 0)

    /** [method] is "", "stripe" or "paypal"; [ref] is the PayPal email. */
    @Serializable
    data class PayoutOut(
        val method: String = "",
        val ready: Boolean = false,
        val detail: String = "",
        val ref: String = "",
        val stripe_available: Boolean = false,
        val paypal_manual: Boolean = false,
    )

    /** [refuse] is set when the spot may not be used. */
    @Serializable
    data class QuoteOut(
        val points: Int = 0,
        val planned_dot: Boolean = false,
        val factors: SignFactors = SignFactors(),
        val refuse: Refuse? = null,
    ) {
        @Serializable
        data class Refuse(val detail: String = "")
    }

    /** [read_ts] is when the office last read the thread, "" if never. */
    @Serializable
    data class ThreadOut(val id: Int, val title: String = "", val unread: Int = 0, val read_ts: String = "")

    @Serializable
    data class FeedItemOut(
        val id: String,
        val show_id: Int? = null,
        val promoter_id: Int? = null,
        val author: String = "",
        val kind: String = "",
        val text: String = "",
        val ts: String,
        val show: String = "",
        val photo_id: String? = null,
        val lat: Double? = null,
        val lon: Double? = null,
        val thread_id: Int = 0,
        val stop_rank: Int? = null,
        val spot_id: Int? = null,
    )

    @Serializable
    data class ZipOut(val city: String, val state: String)

    /** The office's note on the licence photos, if any. */
    @Serializable
    data class LicenseOut(val message: String? = null)

    /** What could be read off a fuel receipt; unread fields are null. */
    @Serializable
    data class ReceiptOut(
        val gallons: Double? = null,
        val total: Double? = null,
        val odometer: Int? = null,
        val station: String? = null,
        val receipt_at: String? = null,
    )

    /** [code] 200 with [bytes], or 304 (unchanged) without. */
    class MapImage(val code: Int, val bytes: ByteArray?, val etag: String?)

    @Serializable
    private data class Ok(val ok: Boolean = true)

    // --- transport ---
    private inline fun <reified T> dec(text: String): T = json.decodeFromString(text)

    /** A 2xx answer's "ok" flag; an empty body or one without the key counts as true. */
    private fun ok(text: String): Boolean = text.isBlank() || dec<Ok>(text).ok

    private fun get(path: String, vararg query: Pair<String, Any?>): String = call("GET", path, query.toList())

    private fun post(path: String, vararg body: Pair<String, Any?>): String = call("POST", path, body = obj(*body))

    private fun bytes(path: String, vararg query: Pair<String, Any?>): ByteArray {
        val c = open("GET", path, query.toList())
        try { answer(c); return c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }

    private fun call(method: String, path: String, query: List<Pair<String, Any?>> = emptyList(),
                     body: String? = null, office: Boolean = false, session: String = prefs.sessionToken,
                     officeToken: String = prefs.officeToken): String {
        val c = open(method, path, query, office, session, officeToken)
        try {
            if (body != null) write(c, "application/json; charset=utf-8") { it.write(body.toByteArray()) }
            answer(c)
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    /** multipart/form-data: the non-null [fields], then the [files]. */
    private fun multipart(path: String, fields: List<Pair<String, Any?>>, files: List<Pair<String, File>>): String {
        val c = open("POST", path)
        val boundary = "----" + UUID.randomUUID()
        try {
            write(c, "multipart/form-data; boundary=$boundary") { out ->
                fun part(head: String) = out.write("--$boundary\r\nContent-Disposition: form-data; $head\r\n".toByteArray())
                for ((k, v) in fields) if (v != null) { part("name=\"$k\"\r\n"); out.write("$v\r\n".toByteArray()) }
                for ((k, f) in files) {
                    part("name=\"$k\"; filename=\"${f.name}\"\r\nContent-Type: application/octet-stream\r\n")
                    f.inputStream().use { it.copyTo(out) }
                    out.write("\r\n".toByteArray())
                }
                out.write("--$boundary--\r\n".toByteArray())
            }
            answer(c)
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    private fun open(method: String, path: String, query: List<Pair<String, Any?>> = emptyList(),
                     office: Boolean = false, session: String = prefs.sessionToken,
                     officeToken: String = prefs.officeToken): HttpURLConnection {
        val q = query.filter { it.second != null }.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
        val c = URL(prefs.serverUrl.trimEnd('/') + path + (if (q.isEmpty()) "" else "?$q")).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        session.takeIf { it.isNotBlank() }?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        prefs.deviceToken.takeIf { it.isNotBlank() }?.let { c.setRequestProperty("X-Device-Token", it) }
        if (office) officeToken.takeIf { it.isNotBlank() }?.let { c.setRequestProperty("X-Office-Token", it) }
        return c
    }

    private fun write(c: HttpURLConnection, type: String, body: (OutputStream) -> Unit) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use(body)
    }

    /** The status, when 2xx or one of [also]; otherwise throws ApiException with the body's error code. */
    private fun answer(c: HttpURLConnection, vararg also: Int): Int {
        val code = c.responseCode
        if (code in 200..299 || code in also) return code
        val text = runCatching { c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        val err = runCatching { (json.parseToJsonElement(text!!) as JsonObject)["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        throw ApiException(code, err?.takeIf { it.isNotBlank() } ?: "HTTP $code")
    }

    /** A JSON object of the non-null [kv]. */
    private fun obj(vararg kv: Pair<String, Any?>): String = JsonObject(kv.filter { it.second != null }.associate { it.first to el(it.second) }).toString()

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is String -> JsonPrimitive(v)
        is Pair<*, *> -> JsonArray(listOf(el(v.first), el(v.second)))
        is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to el(it.value) })
        is Iterable<*> -> JsonArray(v.map { el(it) })
        is JSONArray -> json.parseToJsonElement(v.toString())
        else -> JsonPrimitive(v.toString())
    }

    /** One URL path segment. */
    private fun seg(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private companion object {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }
        /** One daemon thread sends the diag lines in order. */
        val diagQ = Executors.newSingleThreadExecutor { r -> Thread(r, "diag").apply { isDaemon = true } }
    }
}
