/*
 * Stand-in for the shop's server, which can't be had here: the calls of LoginApi, DisplayApi and
 * CurrentApi, on 127.0.0.1 and a free port, from a JSON data file (shop.json is an example) that it
 * reads on each request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ShopServer(private val dataFile: File) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // Token → e-mail
    private val tokens = ConcurrentHashMap<String, String>()

    val port: Int get() = server.address.port

    fun start(): ShopServer {
        server.createContext("/") { exchange ->
            val (code, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                500 to JSONObject().put("success", false).put("error", e.toString())
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val customers = JSONObject(dataFile.readText()).getJSONArray("customers").objects()
        val path = exchange.requestURI.path
        if (path == "/api/login.php") {
            val form = params(exchange.requestBody.readBytes().decodeToString())
            val customer = customers.find {
                it.getString("email") == form["email"] && it.getString("password") == form["password"]
            } ?: return 200 to JSONObject().put("ok", false).put("message", "Forkert e-mail eller kodeord")
            val token = UUID.randomUUID().toString()
            tokens[token] = customer.getString("email")
            return 200 to JSONObject().put("ok", true).put("token", token)
                .put("customer_name", customer.getString("name"))
                .put("customer_url", "http://127.0.0.1:$port/customer/?id=1")
        }

        val email = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val customer = customers.find { it.getString("email") == email }
            ?: return 401 to JSONObject().put("success", false).put("error", "Ukendt eller udløbet login")
        val displays = customer.getJSONArray("displays")
        when (path) {
            "/display/api/displays.php" ->
                return 200 to JSONObject().put("success", true).put("displays", displays)
            "/display/api/current.php" -> {
                val query = params(exchange.requestURI.rawQuery.orEmpty())
                val display = displays.objects().find { it.getInt("id").toString() == query["display_id"] }
                    ?: return 200 to JSONObject().put("success", false).put("error", "Ukendt kundevisning")
                val current = display.optJSONObject("current") ?: JSONObject()
                // The version is computed from the display's data, so any edit gives a new one.
                val version = Integer.toHexString(current.toString().hashCode())
                val changed = version != query["version"]
                val state = if (changed) current else JSONObject()
                return 200 to state.put("success", true).put("changed", changed).put("version", version)
            }
        }
        return 404 to JSONObject().put("success", false).put("error", path)
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun params(encoded: String): Map<String, String> =
        encoded.split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
