/*
 * Posts the email and password as a URL-encoded form to a login endpoint and maps the JSON reply
 * into a LoginResult. Any exception becomes a failed result carrying its message, including the
 * IOException HttpURLConnection raises when reading an error-status body.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class LoginApi {

    data class LoginResult(
        val success: Boolean,
        val message: String = "",
        val token: String = "",
        val customerName: String = "",
        val customerUrl: String = ""
    )

    fun login(email: String, password: String): LoginResult {
        return try {
            // The system property "login.url" points the login at another server.
            val url = URL(System.getProperty("login.url", "https://login.example/api/login.php"))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true

            // Both fields are URL-encoded so that characters such as & or = cannot split the form
            // body.
            val postData = "email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
            OutputStreamWriter(conn.outputStream).use { w ->
                w.write(postData)
                w.flush()
            }

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // optBoolean and optString yield false or an empty string for missing keys, so a reply
            // without "ok" counts as a failure.
            val json = JSONObject(response)

            LoginResult(
                success = json.optBoolean("ok"),
                message = json.optString("message"),
                token = json.optString("token"),
                customerName = json.optString("customer_name"),
                customerUrl = json.optString("customer_url")
            )
        } catch (e: Exception) {
            LoginResult(false, e.message ?: "Ukendt fejl")
        }
    }
}
