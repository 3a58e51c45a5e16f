package us.zalnonix.promoters

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals

/**
 * The office server's stand-in (stubs/office_server.py) on a free port of this machine with fresh
 * seed state, and the app pointed at it through prefs.serverUrl. Verification codes it prints are kept.
 */
class StubServer : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val codes = ConcurrentHashMap<String, String>()
    private val state = File.createTempFile("stub-state", ".json").also { it.delete() }
    private val proc = ProcessBuilder("python3", "stubs/office_server.py", "--port", "$port", "--state", state.path)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()

    init {
        Thread {
            proc.inputStream.bufferedReader().forEachLine { line ->
                val p = line.split(" ")
                if (p.size == 3 && p[0] == "CODE") codes[p[1]] = p[2]
            }
        }.apply { isDaemon = true }.start()
        val until = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(proc.isAlive && System.currentTimeMillis() < until) { "office stand-in did not start" }
            Thread.sleep(50)
        }
        App.instance.prefs.serverUrl = url
    }

    /** The last code the server printed for this phone (10 digits). */
    fun code(phone: String): String {
        val until = System.currentTimeMillis() + 5_000
        while (codes[phone] == null && System.currentTimeMillis() < until) Thread.sleep(20)
        return codes.getValue(phone)
    }

    /** The stand-in's state as it saved it after the last POST. */
    fun state() = org.json.JSONObject(state.readText())

    /** Posts an office web form, signed in as the seeded office user. */
    fun office(path: String, vararg form: Pair<String, String>) {
        fun post(p: String, body: String, cookie: String?): String? = (URL(url + p).openConnection() as HttpURLConnection).run {
            instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            cookie?.let { setRequestProperty("Cookie", it) }
            outputStream.use { it.write(body.toByteArray()) }
            assertEquals(303, responseCode)
            getHeaderField("Set-Cookie").also { disconnect() }
        }
        val cookie = post("/login", "user=office&password=office-pass-1", null)!!.substringBefore(";")
        post(path, form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }, cookie)
    }

    override fun close() {
        proc.destroy()
        state.delete()
        File(state.path.removeSuffix(".json") + "-files").deleteRecursively()
    }
}
