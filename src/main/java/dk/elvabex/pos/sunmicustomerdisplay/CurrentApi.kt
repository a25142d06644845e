/*
 * Asks the server's current.php endpoint what one display should show and turns the JSON reply
 * into a CurrentDisplayState. The caller passes its last seen version, and null comes back when
 * the server reports nothing changed. A 401 reply raises a SecurityException, other failures raise
 * a plain Exception. The call blocks on the network, so on Android it must run off the main
 * thread.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class CurrentApi {

    fun getCurrent(
        baseUrl: String,
        token: String,
        displayId: Int,
        version: String?
    ): CurrentDisplayState? {
        // A null or blank version leaves the parameter out entirely.
        val versionPart = if (version.isNullOrBlank()) {
            ""
        } else {
            "&version=" + URLEncoder.encode(version, "UTF-8")
        }

        // For example, base URL …/display/, id 3 and version v7 give
        // …/display/api/current.php?display_id=3&version=v7.
        val endpoint = "${baseUrl}api/current.php?display_id=$displayId$versionPart"
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 10000
            connection.readTimeout = 15000

            val code = connection.responseCode
            // Error replies put their body on errorStream, which can be null, hence the safe calls
            // and orEmpty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            // This is checked before the general status check, so callers can tell an expired
            // login apart by exception type.
            if (code == 401) {
                throw SecurityException("Login er udløbet")
            }

            if (code !in 200..299) {
                throw Exception("HTTP $code: $body")
            }

            val root = JSONObject(body)

            // A 2xx reply can still report failure in its body.
            if (!root.optBoolean("success", false)) {
                throw Exception(root.optString("error", "Ukendt serverfejl"))
            }

            // Nothing has changed since the given version
            if (!root.optBoolean("changed", true)) {
                return null
            }

            val lines = ArrayList<DisplayLine>()
            val linesJson = root.optJSONArray("lines")
            if (linesJson != null) {
                for (i in 0 until linesJson.length()) {
                    val line = linesJson.getJSONObject(i)
                    // A missing quantity or line_total becomes NaN and a missing text an empty
                    // string, because optDouble and optString fall back that way.
                    lines.add(
                        DisplayLine(
                            line.optDouble("quantity"),
                            line.optString("text"),
                            line.optDouble("line_total")
                        )
                    )
                }
            }

            val payments = ArrayList<DisplayPayment>()
            val paymentsJson = root.optJSONArray("payments")
            if (paymentsJson != null) {
                for (i in 0 until paymentsJson.length()) {
                    val payment = paymentsJson.getJSONObject(i)
                    payments.add(
                        DisplayPayment(
                            payment.optString("type"),
                            payment.optDouble("amount")
                        )
                    )
                }
            }

            // An absent screen defaults to idle and currency to DKK; other missing strings become
            // empty and missing amounts NaN.
            return CurrentDisplayState(
                version = root.optString("version"),
                screen = root.optString("screen", "idle"),
                displayName = root.optString("display_name"),
                currency = root.optString("currency", "DKK"),
                lines = lines,
                payments = payments,
                subtotal = root.optDouble("subtotal"),
                total = root.optDouble("total"),
                mobilepayQr = root.optString("mobilepay_qr"),
                receiptQr = root.optString("receipt_qr")
            )
        } finally {
            // This runs on every exit, including exceptions and the unchanged early return.
            connection.disconnect()
        }
    }
}
