/*
 * Test helpers: Shop runs ShopServer on a temporary copy of stubs/shop.json and points login.url
 * at it. waitUntil pumps the main looper while real threads work, and started names the activity
 * that an activity launched.
 */
package dk.elvabex.pos.sunmicustomerdisplay

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

const val EMAIL = "butik@example.dk"
const val PASSWORD = "kode1234"

/** The stand-in server on a copy of stubs/shop.json that a test may edit; LoginApi points at it. */
class Shop {
    /**
     * ShopServer rereads the file on every request, so a test's edits count from the next call.
     */
    val data: File = File.createTempFile("shop", ".json").apply {
        deleteOnExit()
        writeText(File("stubs/shop.json").readText())
    }
    val server = ShopServer(data).start()
    val baseUrl = "http://127.0.0.1:${server.port}/display/"

    init {
        System.setProperty("login.url", "http://127.0.0.1:${server.port}/api/login.php")
    }

    fun logIn(settings: AppSettings) {
        val result = LoginApi().login(EMAIL, PASSWORD)
        settings.saveLogin(result.token, result.customerName, result.customerUrl)
    }
}

/** Lets the network threads and the main looper run, its clock too, until condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Each round moves the paused looper's clock 100 ms, so the display's one-second delay
        // ends about every ten rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

fun started(activity: Activity): String? =
    shadowOf(activity).peekNextStartedActivity()?.component?.className
