/*
 * Checks the three API clients against a throwaway local server. The server answers every request
 * with one fixed code and body, and keeps the request's query or form body in seen. Each test can
 * then check both how answers are parsed and how arguments are encoded.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    // The raw query, or the body, of the last request.
    private var seen = ""

    /** Answers every request with code and body; returns the base URL, as AppSettings builds it. */
    private fun serve(code: Int, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") {
            // A request without a query, such as the login form, leaves its body here.
            seen = it.requestURI.rawQuery ?: it.requestBody.readBytes().decodeToString()
            // A length of 0 sends the body chunked, so any body size works.
            it.sendResponseHeaders(code, 0)
            it.responseBody.use { out -> out.write(body.toByteArray()) }
        }
        start()
        "http://127.0.0.1:${address.port}/display/"
    }

    private fun message(call: () -> Unit) = assertThrows(Exception::class.java, call).message.orEmpty()

    @Test
    fun loginRules() {
        System.setProperty("login.url", serve(200, """{"ok":false,"message":"Nej"}""") + "login.php")
        assertEquals(LoginApi.LoginResult(false, "Nej"), LoginApi().login("a@b.dk", "p&w=1 2"))
        // The password's &, = and space come back intact, so the form is URL-encoded.
        assertEquals("p&w=1 2", URLDecoder.decode(seen.substringAfter("password="), "UTF-8"))

        // Nothing listens on port 1, so login gives a failure with a message instead of throwing.
        System.setProperty("login.url", "http://127.0.0.1:1/api/login.php")
        val unreachable = LoginApi().login("a@b.dk", "pw")
        assertFalse(unreachable.success)
        assertTrue(unreachable.message.isNotBlank())
    }

    @Test
    fun displayRules() {
        val list = serve(200, """{"success":true,"displays":[{"id":1,"pos_user":"A","name":"N"},{"id":2,"name":"B"},{"id":3}]}""")
        // pos_user falls back to name, and with neither the label is Kasse and the id.
        assertEquals(listOf(1 to "A", 2 to "B", 3 to "Kasse 3"), DisplayApi().getDisplays(list, "t").map { it.id to it.posUser })
        assertEquals("Ingen adgang", message { DisplayApi().getDisplays(serve(200, """{"success":false,"error":"Ingen adgang"}"""), "t") })
    }

    @Test
    fun currentRules() {
        val api = CurrentApi()
        val minimal = api.getCurrent(serve(200, """{"success":true}"""), "t", 3, "v 1&x=2")!!
        // Space becomes +, & becomes %26 and = becomes %3D, so the version can't split the query.
        assertEquals("display_id=3&version=v+1%26x%3D2", seen)
        assertEquals(listOf("idle", "DKK"), listOf(minimal.screen, minimal.currency))
        // Fields the server leaves out default to idle, DKK, NaN totals and no lines.
        assertTrue(minimal.total.isNaN() && minimal.subtotal.isNaN() && minimal.lines.isEmpty())

        assertEquals("Lukket", message { api.getCurrent(serve(200, """{"success":false,"error":"Lukket"}"""), "t", 3, null) })
    }
}
