package hu.zenmerio.felmeres

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import hu.zenmerio.felmeres.central.CentralActivity
import hu.zenmerio.felmeres.central.CentralIdentity
import hu.zenmerio.felmeres.server.CentralServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CentralServerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = CentralServer()
    private val code = "5d1e0c9a7b3f4e2d8c6b1a0f9e8d7c6b5a4f3e2d1c0b9a8f7e6d5c4b3a2f1e0d"

    @After
    fun stop() = server.close()

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun activate(activity: CentralActivity, token: String) {
        activity.findViewById<EditText>(R.id.activationCode).setText(token)
        activity.findViewById<Button>(R.id.activatePhone).performClick()
        await { activity.findViewById<TextView>(R.id.status).text != "Feldolgozás…" }
    }

    @Test
    fun activationWithACodeFetchesTheLeaseAndAnUnknownCodeIsRefused() {
        val activity = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        activate(activity, "0".repeat(64))
        assertEquals("Ismeretlen aktiválási kód.", activity.findViewById<TextView>(R.id.status).text.toString())
        assertFalse(CentralIdentity(context).activated())
        activate(activity, code)
        assertEquals("A telefon aktiválva. A forgalmazó most rendelhet hozzá adatbázist.", activity.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Belvárosi temető", CentralIdentity(context).lease()!!.getJSONArray("cemeteries").getJSONObject(0).getString("name"))
    }
}
