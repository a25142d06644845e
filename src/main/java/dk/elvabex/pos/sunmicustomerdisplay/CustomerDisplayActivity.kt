/*
 * Shows the state of a sale on a customer-facing screen by asking a server for it about once a
 * second. onCreate checks AppSettings first. If the login is missing it opens MainActivity, and if
 * no display is chosen it opens display selection. Otherwise it starts a loop bound to the
 * activity's lifecycle. Each round sets the clock and fetches the state off the main thread,
 * sending the last drawn version. Any new state goes to show, which rebuilds every view from it. A
 * SecurityException clears the settings and returns to login, while other failures only show their
 * message.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CustomerDisplayActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything reads it.
     */
    private lateinit var settings: AppSettings
    private val currentApi = CurrentApi()
    /**
     * Danish symbols give a comma for decimals and a period for grouping, so money(1234.5) prints
     * 1.234,50 and the currency.
     */
    private val danish = DecimalFormatSymbols(Locale("da", "DK"))
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // The version of the last state drawn; null until the first one.
    private var version: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_display)

        settings = AppSettings(this)

        if (!settings.isLoggedIn()) {
            open(MainActivity::class.java)
            return
        }
        val displayId = settings.displayId() ?: run {
            open(DisplaySelectionActivity::class.java)
            return
        }
        // Without a base URL or token the activity stays open with the bare layout and starts no
        // polling.
        val baseUrl = settings.displayBaseUrl() ?: return
        val token = settings.token() ?: return

        // A long press forgets the display but keeps the login.
        findViewById<View>(R.id.main).setOnLongClickListener {
            settings.clearDisplay()
            open(DisplaySelectionActivity::class.java)
            true
        }

        // Polls about once a second while the screen is shown.
        lifecycleScope.launchWhenStarted {
            // Ends the loop once open() has called finish.
            while (!isFinishing) {
                findViewById<TextView>(R.id.txtClock).text = clockFormat.format(Date())
                try {
                    // The request runs on the IO dispatcher, and the view updates after it run
                    // back on the main thread that lifecycleScope uses.
                    val state = withContext(Dispatchers.IO) {
                        currentApi.getCurrent(baseUrl, token, displayId, version)
                    }
                    // null means nothing changed since version, so the screen stays as it is.
                    if (state != null) {
                        show(state)
                        // The version is stored only after show returns, so a state that fails to
                        // draw is asked for again.
                        version = state.version
                    }
                } catch (e: SecurityException) {
                    settings.clear()
                    open(MainActivity::class.java)
                } catch (e: Exception) {
                    // Any other failure, such as an HTTP error, keeps the old screen and version
                    // and only shows the message; the next round tries again.
                    findViewById<TextView>(R.id.txtStatus).text = e.message ?: e.toString()
                }
                // The wait comes after the request, so a round takes one second plus the request
                // time.
                delay(1000)
            }
        }
    }

    private fun open(activity: Class<*>) {
        startActivity(Intent(this, activity))
        finish()
    }

    /**
     * Both containers are emptied first so rows don't pile up over rounds.
     */
    private fun show(state: CurrentDisplayState) {
        findViewById<TextView>(R.id.txtCustomer).text = state.displayName
        // Screens other than the three named, such as a running sale, show Dit køb.
        findViewById<TextView>(R.id.txtStatus).text = when (state.screen) {
            "idle" -> "Velkommen"
            "mobilepay" -> "Betal med MobilePay"
            "receipt" -> "Scan din kvittering"
            else -> "Dit køb"
        }
        findViewById<View>(R.id.imgWatermark).visibility =
            if (state.screen == "idle") View.VISIBLE else View.GONE

        val lines = findViewById<LinearLayout>(R.id.linesContainer)
        lines.removeAllViews()
        for (line in state.lines) {
            // 0.### drops trailing zeros: 2.0 gives 2 and 1.5 gives 1,5. A NaN quantity gives an
            // empty string, so the row shows the text alone.
            val quantity = format(line.quantity, "0.###")
            addRow(lines, if (quantity.isEmpty()) line.text else "$quantity × ${line.text}", money(line.lineTotal, state))
        }
        val payments = findViewById<LinearLayout>(R.id.paymentsContainer)
        payments.removeAllViews()
        for (payment in state.payments) {
            addRow(payments, payment.type, money(payment.amount, state))
        }
        findViewById<TextView>(R.id.txtTotal).text =
            "Subtotal: ${money(state.subtotal, state)}\nI alt: ${money(state.total, state)}"

        // The QR code shows over the sale, with logo and amount for mobilepay.
        val mobilepay = state.screen == "mobilepay"
        val qr = if (mobilepay) state.mobilepayQr else if (state.screen == "receipt") state.receiptQr else null
        findViewById<View>(R.id.mobilePayOverlay).visibility = if (qr == null) View.GONE else View.VISIBLE
        // An empty QR text still shows the overlay, but with no image.
        findViewById<ImageView>(R.id.mobilePayQr).setImageBitmap(if (qr.isNullOrEmpty()) null else qrBitmap(qr))
        findViewById<View>(R.id.mobilePayLogo).visibility = if (mobilepay) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.mobilePayAmount).text = if (mobilepay) money(state.total, state) else ""
    }

    private fun addRow(container: LinearLayout, text: String, price: String) {
        // Inflating against the container without attaching gives the row the container's layout
        // params; addView then attaches it.
        val row = LayoutInflater.from(this).inflate(R.layout.row_display_line, container, false)
        row.findViewById<TextView>(R.id.txtLineText).text = text
        row.findViewById<TextView>(R.id.txtLinePrice).text = price
        container.addView(row)
    }

    // A number the server left out (NaN) shows blank.
    private fun format(value: Double, pattern: String): String =
        if (value.isNaN()) "" else DecimalFormat(pattern, danish).format(value)

    /**
     * On NaN both the value and the currency are left out, so a missing total shows blank, not a
     * bare currency.
     */
    private fun money(value: Double, state: CurrentDisplayState): String =
        if (value.isNaN()) "" else format(value, "#,##0.00") + " " + state.currency

    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // Pixels are row-major: index i is column i % width and row i / width, so with width 400,
        // i = 401 is (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
