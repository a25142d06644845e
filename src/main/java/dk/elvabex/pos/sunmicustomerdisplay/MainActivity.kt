/*
 * Acts as the entry screen: a user already logged in is sent straight to the display screen or to
 * display selection, and anyone else sees a login form. A click checks that both fields are
 * filled, then login runs the request off the main thread. On success it saves the token and
 * customer details to AppSettings and opens display selection; on failure it shows the returned
 * message.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var settings: AppSettings
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private val loginApi = LoginApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = AppSettings(this)
        if (settings.isLoggedIn()) {
            if (settings.hasSelectedDisplay()) startActivity(Intent(this, CustomerDisplayActivity::class.java))
            else startActivity(Intent(this, DisplaySelectionActivity::class.java))
            // Returning here skips the view lookups below, so the view fields stay unset, and
            // finish removes this screen from the back stack.
            finish(); return
        }
        emailInput = findViewById(R.id.emailInput); passwordInput = findViewById(R.id.passwordInput); loginButton = findViewById(R.id.loginButton); progress = findViewById(R.id.loginProgress); errorText = findViewById(R.id.errorText)
        loginButton.setOnClickListener {
            errorText.text = ""
            // Only the email is trimmed; the password is used exactly as typed.
            val email = emailInput.text.toString().trim(); val password = passwordInput.text.toString()
            if (email.isBlank() || password.isBlank()) { errorText.text = "Udfyld både e-mail og kodeord."; return@setOnClickListener }
            login(email, password)
        }
    }

    private fun login(email: String, password: String) {
        // Disabling the button stops a second click from starting another login while one is
        // running.
        progress.visibility = View.VISIBLE; loginButton.isEnabled = false
        lifecycleScope.launch {
            // The request runs on the IO dispatcher, and the lines after it resume on
            // lifecycleScope's main thread, where touching views is allowed.
            val result = withContext(Dispatchers.IO) { loginApi.login(email, password) }
            progress.visibility = View.GONE; loginButton.isEnabled = true
            if (result.success) {
                settings.saveLogin(result.token, result.customerName, result.customerUrl)
                startActivity(Intent(this@MainActivity, DisplaySelectionActivity::class.java)); finish()
            } else errorText.text = result.message
        }
    }
}
