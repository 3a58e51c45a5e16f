package us.zalnonix.promoters.data

import com.google.gson.stream.JsonReader
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.rules.Jurisdictions

/**
 * The city and county boundaries of the account's base states and the office's directory of local
 * rules: in memory for lookups, and kept in files so they hold across restarts without a network.
 */
object JurisdictionStore {
    private const val TAG = "JurisdictionStore"
    private const val DIRECTORY = "directory.json"
    private val _ready = MutableStateFlow<Jurisdictions?>(null)
    /** The merged boundaries; null until loaded. */
    val ready: StateFlow<Jurisdictions?> = _ready
    private val _records = MutableStateFlow<Map<String, Jurisdictions.Record>>(emptyMap())
    /** The directory's records by jurisdiction id; empty until loaded. */
    val records: StateFlow<Map<String, Jurisdictions.Record>> = _records
    // the states whose boundaries are in [ready]
    @Volatile private var states: Set<String> = emptySet()
    @Volatile private var lastDirectory = 0L
    private val lock = Mutex()

    fun record(id: String): Jurisdictions.Record? = records.value[id]

    /** Who answers at a point, with its status and record: the city's record wins, else the county's. */
    fun statusAt(lat: Double, lon: Double): Triple<Jurisdictions.Here?, String?, Jurisdictions.Record?> {
        val here = ready.value?.lookup(lat, lon)
        val rec = here?.city?.let { records.value[it.id] } ?: here?.county?.let { records.value[it.id] }
        return Triple(here, rec?.status, rec)
    }

    /** Reads the files the last refresh left, in the background. */
    fun load(app: App) {
        CoroutineScope(Dispatchers.IO).launch {
            lock.withLock {
                if (ready.value != null) return@withLock
                runCatching {
                    val dir = File(app.filesDir, "jurisdictions")
                    val files = dir.listFiles { f -> f.name.endsWith(".json") && f.name != DIRECTORY }.orEmpty()
                    if (files.isNotEmpty()) {
                        _ready.value = Jurisdictions.merge(files.map { f -> f.reader().use { Jurisdictions.fromReader(JsonReader(it)) } })
                        states = files.map { it.nameWithoutExtension }.toSet()
                    }
                    File(dir, DIRECTORY).takeIf { it.exists() }?.let { _records.value = Jurisdictions.parseDirectory(it.readText()) }
                }.onFailure { android.util.Log.w(TAG, "cache unreadable: $it") }
            }
        }
    }

    /**
     * Fetches the boundaries when config's base states or jurisdictions_version changed, and the
     * directory at most every 15 minutes. Failures are logged, never thrown.
     */
    suspend fun refresh(app: App) = withContext(Dispatchers.IO) {
        val cfg = app.prefs.config ?: return@withContext
        lock.withLock {
            try {
                val dir = File(app.filesDir, "jurisdictions").apply { mkdirs() }
                val want = cfg.base_states.toSet()
                if (ready.value?.version != cfg.jurisdictions_version || states != want) {
                    val parts = want.map { st ->
                        val part = File(dir, "$st.part")
                        app.api.jurisdictions(st).use { r -> part.writer().use { r.copyTo(it) } }
                        val f = File(dir, "$st.json").also { part.renameTo(it) }
                        f.reader().use { Jurisdictions.fromReader(JsonReader(it)) }
                    }
                    dir.listFiles { f -> f.name.endsWith(".json") && f.name != DIRECTORY && f.nameWithoutExtension !in want }
                        ?.forEach { it.delete() }
                    _ready.value = Jurisdictions.merge(parts)
                    states = want
                }
                if (System.currentTimeMillis() - lastDirectory > 15 * 60 * 1000L) {
                    val text = app.api.jurisdictionDirectory()
                    _records.value = Jurisdictions.parseDirectory(text)
                    File(dir, DIRECTORY).writeText(text)
                    lastDirectory = System.currentTimeMillis()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.w(TAG, "refresh failed: $e")
            }
        }
    }
}
