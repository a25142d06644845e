/*
 * The start, not a test (the test run leaves it out): runs the app under Robolectric against the
 * stand-in server in stubs/ on stubs/shop.json, as a user would. Arguments: e-mail, password, the
 * display's place in the list (1 is the first). It prints the texts of each screen whenever they
 * change, and lets the customer display run for a minute.
 */
package start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import dk.elvabex.pos.sunmicustomerdisplay.*
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/**
 * JUnitCore builds the test class itself, so the arguments travel in a system property; the exit
 * code is 0 only on success.
 */
fun main(args: Array<String>) {
    System.setProperty("start.args", args.joinToString("\n"))
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // Fewer than three arguments make this destructuring throw.
        val (email, password, place) = System.getProperty("start.args").split("\n")
        // Runs on stubs/shop.json itself, not a copy.
        val server = ShopServer(File("stubs/shop.json")).start()
        System.setProperty("login.url", "http://127.0.0.1:${server.port}/api/login.php")

        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = emptyList<String>()
        var loggingIn = false
        // Allows 30 s for login and selection, reset to 60 s when the display opens.
        var end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            val texts = texts(activity.window.decorView)
            // Printed only when the screen's texts differ from the last round.
            if (texts != shown) println("--- ${activity.javaClass.simpleName}\n" + texts.joinToString("\n"))
            shown = texts
            if (activity is MainActivity) {
                val button = activity.findViewById<Button>(R.id.loginButton)
                // Still being on MainActivity with the button enabled after a click means the
                // login was refused.
                if (loggingIn && button.isEnabled) break // Refused: errorText is printed above.
                if (!loggingIn) {
                    activity.findViewById<EditText>(R.id.emailInput).setText(email)
                    activity.findViewById<EditText>(R.id.passwordInput).setText(password)
                    // performClick returns true when a click listener ran, which marks the attempt
                    // as started.
                    loggingIn = button.performClick()
                }
            }
            // Nullable, since screens without the list return null.
            val list = activity.findViewById<ListView?>(R.id.listDisplays)
            // place counts from 1 and list positions count from 0.
            if (list?.adapter != null) list.performItemClick(null, place.toInt() - 1, 0)

            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The next activity is built from the started intent itself, so its extras carry over.
            val next = shadowOf(activity).nextStartedActivity ?: continue
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                .setup().get()
            if (activity is CustomerDisplayActivity) end = System.currentTimeMillis() + 60_000
        }
        server.stop()
    }

    // The texts that the screen shows; a list shows its items, numbered.
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE || view is EditText -> emptyList()
        view is ListView -> (0 until (view.adapter?.count ?: 0)).map { "${it + 1}. ${view.adapter.getItem(it)}" }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
