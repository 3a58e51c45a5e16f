/*
 * Runs the app's Api against a JDK HttpServer bound to a free loopback port, after pointing
 * prefs.serverUrl at it, so each test sees exactly what the client put on the wire. A test
 * registers one handler per path before calling Api. The handler checks the request and answers
 * through reply. The test then asserts on the decoded result or on the thrown ApiException.
 */
package us.zalnonix.promoters.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zalnonix.promoters.App
import us.zalnonix.promoters.Prefs

/** Api against a tiny local server: the wire keys and headers it sends, and how refusals come back. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Port 0 asks the OS for any free port and backlog 0 takes the system default; the chosen port
     * is read back in start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var prefs: Prefs

    @Before fun start() {
        server.start()
        prefs = App.instance.prefs
        // Every Api call made in this test goes to the local server, so this has to be set before
        // the first call.
        prefs.serverUrl = "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * stop(0) closes at once without waiting for open exchanges to finish.
     */
    @After fun stop() = server.stop(0)

    /**
     * The length header takes the byte count, which differs from body.length for non-ASCII text;
     * closing responseBody through use ends the exchange so the client's read returns.
     */
    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    @Test fun contractorLoginSendsSnakeCaseKeysAndDeviceToken() {
        prefs.deviceToken = "dev-1"
        // The handler reads the whole JSON body, then answers 200 only when the method, the
        // X-Device-Token header and the snake_case keys phone and device_name all match; any
        // mismatch gets a 400, which makes the call below throw and the test fail.
        server.createContext("/api/auth/contractor") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            val ok = ex.requestMethod == "POST" && ex.requestHeaders.getFirst("X-Device-Token") == "dev-1" &&
                body["phone"]?.jsonPrimitive?.content == "5125550100" && body["device_name"]?.jsonPrimitive?.content == "Pixel 8"
            // The promoter object carries a key the client has no field for, so the test passes
            // only if decoding tolerates unknown keys.
            if (ok) reply(ex, 200, """{"device_token":"dev-2","session_token":"s-1","expires_at":"2026-12-31T00:00:00.000Z",
                "account_status":"approved","device":{"id":4,"label":"Pixel 8","kind":"phone"},
                "promoter":{"id":9,"name":"Ana","username":"ana","extra":1}}""")
            else reply(ex, 400, """{"error":"bad_request"}""")
        }
        // The password is sent but the handler does not check it.
        val out = App.instance.api.contractorLogin("5125550100", "pw12345678", "Pixel 8")
        assertEquals("s-1", out.session_token)
        assertEquals(9, out.promoter.id)
    }

    @Test fun refusalBecomesApiExceptionWithStatusAndCode() {
        server.createContext("/api/auth/contractor") { ex -> reply(ex, 401, """{"error":"bad_credentials"}""") }
        // A 401 with an error body must surface as ApiException, with the HTTP status as code and
        // the body's error value as message.
        val e = assertThrows(ApiException::class.java) { App.instance.api.contractorLogin("5125550100", "nope", "Pixel 8") }
        assertEquals(401, e.code)
        assertEquals("bad_credentials", e.message)
    }
}
