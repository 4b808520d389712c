/*
 * Robolectric tests of the main screen. The legacy section starts hidden, and its button reveals
 * it with the empty-list status. Job 4201 is already pending at startup, and the central button
 * starts CentralActivity. Starting a survey with no package loaded shows a toast instead.
 */
package hu.zenmerio.felmeres

import android.app.job.JobScheduler
import android.view.View
import android.widget.Button
import android.widget.TextView
import hu.zenmerio.felmeres.central.CentralActivity
import hu.zenmerio.felmeres.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndShowsTheMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val legacy = activity.findViewById<View>(R.id.legacySection)
        assertEquals(View.GONE, legacy.visibility)
        activity.findViewById<Button>(R.id.btnLegacy).performClick()
        assertEquals(View.VISIBLE, legacy.visibility)
        assertEquals("Nincs betöltött sírlista.", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(4201, activity.getSystemService(JobScheduler::class.java).getPendingJob(4201)!!.id)
        activity.findViewById<Button>(R.id.btnCentral).performClick()
        assertEquals(CentralActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun startWithoutPackageToasts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnStart).performClick()
        // The toast is read only after idling the main looper, in case it is posted rather than
        // shown at once.
        ShadowLooper.idleMainLooper()
        assertEquals("Előbb tölts be egy felmérési csomagot.", ShadowToast.getTextOfLatestToast())
    }
}
