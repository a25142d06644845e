/*
 * Drives the app's activities under Robolectric against ShopServer, using the same AppSettings the
 * activities read and write. Each test seeds settings, builds an activity and acts on its views.
 * It then checks the saved settings and which activity was started. waitUntil lets the network
 * threads and main looper run while answers arrive.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Built on the application context the activities use, so what a test saves here is what they
     * read.
     */
    private val settings = AppSettings(RuntimeEnvironment.getApplication())

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRoutesBySavedLoginAndDisplay() {
        assertNull(started(main()))
        settings.saveLogin("token", "Kunde", "https://shop.example/")
        assertEquals(DisplaySelectionActivity::class.java.name, started(main()))
        settings.saveDisplayId(3)
        assertEquals(CustomerDisplayActivity::class.java.name, started(main()))
    }

    @Test
    fun logInSavesTheLoginOrShowsWhyNot() {
        val shop = Shop()
        val activity = main()
        val button = activity.findViewById<Button>(R.id.loginButton)
        val error = activity.findViewById<TextView>(R.id.errorText)
        fun tap(email: String, password: String) {
            activity.findViewById<EditText>(R.id.emailInput).setText(email)
            activity.findViewById<EditText>(R.id.passwordInput).setText(password)
            button.performClick()
        }

        // A blank password counts as missing: the error shows at once and the button stays
        // enabled.
        tap(EMAIL, " ")
        assertEquals("Udfyld både e-mail og kodeord.", error.text.toString())
        assertTrue(button.isEnabled)

        tap(EMAIL, "forkert")
        // The button being enabled again marks the end of the refused request.
        waitUntil { button.isEnabled }
        assertEquals("Forkert e-mail eller kodeord", error.text.toString())

        // The spaces around the e-mail are trimmed, since the login then succeeds.
        tap(" $EMAIL ", PASSWORD)
        waitUntil { activity.isFinishing }
        assertEquals(DisplaySelectionActivity::class.java.name, started(activity))
        assertEquals("Bageriet ved Torvet", settings.customerName())
        assertEquals(shop.baseUrl, settings.displayBaseUrl())
        assertFalse(settings.token().isNullOrBlank())
    }

    @Test
    fun chooseDisplaySavesItOrShowsTheError() {
        val shop = Shop().apply { logIn(settings) }
        val activity = Robolectric.buildActivity(DisplaySelectionActivity::class.java).setup().get()
        assertEquals("Bageriet ved Torvet", activity.findViewById<TextView>(R.id.txtCustomer).text.toString())
        val list = activity.findViewById<ListView>(R.id.listDisplays)
        waitUntil { list.adapter != null }
        assertEquals(listOf("Kasse 1", "Kasse 2"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // Position 1 is the second display, whose saved id is 4.
        list.performItemClick(null, 1, 0)
        assertEquals(4, settings.displayId())
        assertEquals(CustomerDisplayActivity::class.java.name, started(activity))

        // A token ShopServer never issued gets HTTP 401, which the screen shows in a toast.
        settings.saveLogin("unknown", "Kunde", shop.baseUrl)
        Robolectric.buildActivity(DisplaySelectionActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 401"))

        settings.clear()
        // Without a login the selection screen sends the user back to MainActivity.
        val withoutLogin = Robolectric.buildActivity(DisplaySelectionActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, started(withoutLogin))
    }

    @Test
    fun settingsRules() {
        settings.saveLogin("token", "Kunde", "http://shop.example:8080/a/b?c=d")
        // The port is kept and the path and query are dropped.
        assertEquals("http://shop.example:8080/display/", settings.displayBaseUrl())
        assertTrue(settings.isLoggedIn())
        // An id of 0 counts as no selection.
        settings.saveDisplayId(0)
        assertFalse(settings.hasSelectedDisplay())

        settings.clear()
        // A URL without a scheme is refused, and nothing is saved, as the null token shows.
        assertThrows(IllegalArgumentException::class.java) { settings.saveLogin("token", "Kunde", "shop") }
        assertNull(settings.token())
    }

    private fun display() = Robolectric.buildActivity(CustomerDisplayActivity::class.java).setup().get()

    private fun CustomerDisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun rows(container: LinearLayout) = (0 until container.childCount).map {
        val row = container.getChildAt(it)
        row.findViewById<TextView>(R.id.txtLineText).text.toString() + " | " +
            row.findViewById<TextView>(R.id.txtLinePrice).text
    }

    @Test
    fun showsTheCurrentSaleAndFollowsItsChanges() {
        val shop = Shop().apply { logIn(settings) }
        settings.saveDisplayId(3)
        val sale = shop.data.readText()
        // Broken JSON makes ShopServer throw while reading the file and answer 500, which the
        // display prints as its status.
        shop.data.writeText("{")
        val activity = display()
        waitUntil { activity.text(R.id.txtStatus).contains("HTTP 500") }

        // Errors don't stop polling, so the restored file is drawn on a later round.
        shop.data.writeText(sale)
        val lines = activity.findViewById<LinearLayout>(R.id.linesContainer)
        waitUntil { lines.childCount > 0 }
        assertEquals(listOf("2 × Rundstykke | 12,50 DKK", "1 × Kaffe | 30,00 DKK"), rows(lines))
        assertEquals(listOf("Kontant | 20,00 DKK"), rows(activity.findViewById(R.id.paymentsContainer)))
        assertEquals("Subtotal: 42,50 DKK\nI alt: 42,50 DKK", activity.text(R.id.txtTotal))
        assertTrue(activity.text(R.id.txtClock).matches(Regex("\\d\\d:\\d\\d")))
        val overlay = activity.findViewById<View>(R.id.mobilePayOverlay)
        assertEquals(View.GONE, overlay.visibility)

        // The next polls send the version and answer changed=false: nothing is drawn again.
        val row = lines.getChildAt(0)
        // 2.5 s of real time with the looper idling covers at least two polls. Since show removes
        // all rows, the same row object proves nothing was redrawn.
        val until = System.currentTimeMillis() + 2500
        waitUntil { System.currentTimeMillis() > until }
        assertSame(row, lines.getChildAt(0))

        // Changing the screen and total changes the data's version, so the next poll redraws, and
        // 22.5 shows as 22,50 DKK.
        shop.data.writeText(sale.replace("\"sale\"", "\"mobilepay\"").replace("\"total\": 42.5", "\"total\": 22.5"))
        waitUntil { overlay.visibility == View.VISIBLE }
        assertEquals("22,50 DKK", activity.text(R.id.mobilePayAmount))
        // A bitmap of nonzero width means qrBitmap drew the mobilepay QR text.
        assertTrue((activity.findViewById<ImageView>(R.id.mobilePayQr).drawable as BitmapDrawable).bitmap.width > 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mobilePayLogo).visibility)
    }

    @Test
    fun leavesOnExpiredLoginOrLongPress() {
        val shop = Shop().apply { logIn(settings) }
        settings.saveDisplayId(3)
        val activity = display()
        activity.findViewById<View>(R.id.main).performLongClick()
        assertEquals(DisplaySelectionActivity::class.java.name, started(activity))
        assertNull(settings.displayId())
        assertTrue(settings.isLoggedIn())

        // ShopServer answers 401 for this token. The display then takes its SecurityException
        // branch, clearing all settings and returning to login, hence the null token.
        settings.saveLogin("expired", "Kunde", shop.baseUrl)
        settings.saveDisplayId(3)
        val expired = display()
        waitUntil { expired.isFinishing }
        assertEquals(MainActivity::class.java.name, started(expired))
        assertNull(settings.token())
    }
}
