/*
 * Stores the login token, customer name, derived display base URL and chosen display id in a
 * private SharedPreferences file and reads them back. isLoggedIn turns true only after saveLogin,
 * and hasSelectedDisplay only after saveDisplayId with a positive id. clearDisplay drops just the
 * display id, while clear wipes everything.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class AppSettings(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("elvabex_customer_display", Context.MODE_PRIVATE)

    fun saveLogin(token: String, customerName: String, loginCustomerUrl: String) {
        // This is computed before editing, so an invalid URL throws without changing any stored
        // values.
        val displayBaseUrl = buildDisplayBaseUrl(loginCustomerUrl)
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_CUSTOMER_NAME, customerName)
            .putString(KEY_DISPLAY_BASE_URL, displayBaseUrl)
            .apply()
    }

    fun saveDisplayId(displayId: Int) {
        preferences.edit().putInt(KEY_DISPLAY_ID, displayId).apply()
    }

    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    fun customerName(): String? = preferences.getString(KEY_CUSTOMER_NAME, null)

    fun displayBaseUrl(): String? = preferences.getString(KEY_DISPLAY_BASE_URL, null)

    fun displayId(): Int? {
        if (!preferences.contains(KEY_DISPLAY_ID)) {
            return null
        }
        // Only positive ids count as a selected display
        return preferences.getInt(KEY_DISPLAY_ID, 0).takeIf { it > 0 }
    }

    /**
     * This needs both a non-blank token and a non-blank base URL, and ignores the customer name.
     */
    fun isLoggedIn(): Boolean =
        !token().isNullOrBlank() && !displayBaseUrl().isNullOrBlank()

    fun hasSelectedDisplay(): Boolean = displayId() != null

    fun clearDisplay() {
        preferences.edit().remove(KEY_DISPLAY_ID).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Only the scheme and authority are kept, and the path is replaced by display/ with a trailing
     * slash, which the API classes rely on when they append api/. A missing scheme becomes https,
     * and a missing authority throws.
     */
    private fun buildDisplayBaseUrl(loginCustomerUrl: String): String {
        val uri = Uri.parse(loginCustomerUrl)
        val scheme = uri.scheme ?: "https"
        val authority = uri.authority
            ?: throw IllegalArgumentException("Kundens URL er ugyldig")
        return "$scheme://$authority/display/"
    }

    companion object {
        private const val KEY_CUSTOMER_NAME = "customer_name"
        private const val KEY_DISPLAY_BASE_URL = "display_base_url"
        private const val KEY_DISPLAY_ID = "display_id"
        private const val KEY_TOKEN = "token"
    }
}
