/*
 * Fetches the displays the logged-in customer can choose from via the server's displays.php
 * endpoint and maps each JSON item to a DisplayInfo. A status other than 200, or a body with
 * success false, raises an Exception carrying the server's text.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class DisplayApi {

    fun getDisplays(baseUrl: String, token: String): List<DisplayInfo> {
        val url = URL("${baseUrl}api/displays.php")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val responseCode = connection.responseCode

            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val response = inputStream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            // Only exactly 200 passes here, although the stream choice accepts any 2xx, so a 204
            // reply throws with its body.
            if (responseCode != 200) {
                throw Exception("Serveren svarede HTTP $responseCode: $response")
            }

            val json = JSONObject(response)

            if (!json.optBoolean("success", false)) {
                throw Exception(json.optString("error", "Serveren returnerede success=false"))
            }

            // getJSONArray, getJSONObject and getInt throw JSONException when the field is
            // missing, unlike the opt calls.
            val displaysJson = json.getJSONArray("displays")
            val list = ArrayList<DisplayInfo>()

            for (i in 0 until displaysJson.length()) {
                val item = displaysJson.getJSONObject(i)

                // The label prefers pos_user, then name, then a fallback, so an item with only id
                // 4 becomes Kasse 4.
                val posUser = when {
                    item.has("pos_user") -> item.getString("pos_user")
                    item.has("name") -> item.getString("name")
                    else -> "Kasse ${item.getInt("id")}"
                }

                list.add(
                    DisplayInfo(
                        id = item.getInt("id"),
                        posUser = posUser
                    )
                )
            }

            return list
        } finally {
            connection.disconnect()
        }
    }
}
