/*
 * Lets a logged-in user choose a display. It fetches the display list on an IO coroutine and lists
 * each entry's posUser. Tapping a row saves that entry's id in AppSettings, then opens
 * CustomerDisplayActivity and closes this screen. A failed fetch shows a long toast instead.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DisplaySelectionActivity : AppCompatActivity() {

    private lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_selection)

        settings = AppSettings(this)

        // The login check must run before any view is filled, and the return keeps loadDisplays
        // from running after finish().
        if (!settings.isLoggedIn()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        findViewById<TextView>(R.id.txtCustomer).text = settings.customerName() ?: ""
        loadDisplays()
    }

    private fun loadDisplays() {
        // Without a stored base URL or token nothing is fetched, so the list stays empty and no
        // message is shown.
        val baseUrl = settings.displayBaseUrl() ?: return
        val token = settings.token() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val displays = DisplayApi().getDisplays(baseUrl, token)
                // Views and adapters may only be touched on the main thread, which is why the code
                // switches back from IO.
                withContext(Dispatchers.Main) {
                    val listView = findViewById<ListView>(R.id.listDisplays)
                    listView.adapter = ArrayAdapter(
                        this@DisplaySelectionActivity,
                        android.R.layout.simple_list_item_1,
                        displays.map { it.posUser }
                    )
                    listView.setOnItemClickListener { _, _, pos, _ ->
                        settings.saveDisplayId(displays[pos].id)
                        startActivity(Intent(this@DisplaySelectionActivity, CustomerDisplayActivity::class.java))
                        finish()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@DisplaySelectionActivity, e.message ?: "Kunne ikke hente kundevisninger", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
