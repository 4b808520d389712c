/*
 * End-to-end Robolectric test of the file-based survey flow. A zip package is imported, and its
 * graves are walked from the range screen into the survey screen. A photo is then exported into a
 * result zip, and an acknowledgement file deletes the accepted photo and its file. File pickers
 * are answered by handing back a result with a file Uri, and background work is awaited by
 * polling.
 */
package hu.zenmerio.felmeres

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.model.Photo
import hu.zenmerio.felmeres.ui.CameraActivity
import hu.zenmerio.felmeres.ui.MainActivity
import hu.zenmerio.felmeres.ui.RangeActivity
import hu.zenmerio.felmeres.ui.SurveyActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SurveyFlowTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /**
     * Clicks the button, takes the intent it started for a result and returns RESULT_OK with the
     * file's Uri, as a picker would.
     */
    private fun pick(activity: Activity, button: Int, file: File) {
        activity.findViewById<Button>(button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Checks up to 200 times, 25 ms apart, so about 5 seconds, idling the main looper between
        // checks. On timeout, the error carries the latest toast text to show why.
        repeat(200) { if (condition()) return; Thread.sleep(25); ShadowLooper.idleMainLooper() }
        error("timed out: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importSurveyPhotographExportAndAcknowledge() {
        // The package is a zip with one sirok.json entry in the Temeto2Survey format holding two
        // graves, the first with a deceased entry.
        val zip = File(dir, "csomag.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("sirok.json"))
            it.write("""{"format":"Temeto2Survey","cemetery":"Teszt","graves":[
                {"graveId":11,"sortIndex":1,"graveCode":"A-1","deceased":[{"name":"Kiss Anna","birthYear":1901}]},
                {"graveId":12,"sortIndex":2,"graveCode":"A-2"}]}""".toByteArray())
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val db = SurveyDbHelper(main)
        pick(main, R.id.btnImport, zip)
        waitFor { db.getAllGraves().size == 2 }

        main.findViewById<Button>(R.id.btnStart).performClick()
        val range = Robolectric.buildActivity(RangeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        range.findViewById<Button>(R.id.btnBegin).performClick()
        val surveyIntent = shadowOf(range).nextStartedActivity
        assertEquals(SurveyActivity::class.java.name, surveyIntent.component!!.className)
        val survey = Robolectric.buildActivity(SurveyActivity::class.java, surveyIntent).setup().get()
        assertEquals("A-1", survey.findViewById<TextView>(R.id.tvGraveCode).text.toString())
        // The deceased line shows the birth year and a question mark where the death year would
        // go.
        assertEquals("Kiss Anna (1901–?)", survey.findViewById<TextView>(R.id.tvDeceased).text.toString())
        survey.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals("A-2", survey.findViewById<TextView>(R.id.tvGraveCode).text.toString())
        survey.findViewById<Button>(R.id.btnCamera).performClick()
        // The camera button passes the current grave's numeric id, 12, as an extra.
        assertEquals(12L, shadowOf(survey).nextStartedActivity.getLongExtra(CameraActivity.EXTRA_GRAVE_ID, 0))

        val image = File(dir, "S12.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The photo is inserted directly for grave 12, with no camera involved.
        db.insertPhoto(Photo("p1", 12, image.path, 1L, 47.5, 19.0, null, 4f, null))
        val result = File(dir, "eredmeny.zip")
        pick(main, R.id.btnExport, result)
        // The export counts as done once every legacy photo records the export it went into.
        waitFor { db.getLegacyPhotos().all { it.exportedIn != null } }
        val exported = ZipFile(result).use { z -> JSONObject(z.getInputStream(z.getEntry("eredmeny.json")).readBytes().decodeToString()) }
        assertEquals("Temeto2SurveyResult", exported.getString("format"))

        // The acknowledgement names the export's id, accepts p1 and asks for deletion, so both the
        // photo row and its image file go.
        val ack = File(dir, "ack.json").apply {
            writeText(JSONObject().put("format", "Temeto2Ack").put("exportId", exported.getString("exportId"))
                .put("acceptedPhotoIds", org.json.JSONArray().put("p1")).put("deleteFromPhone", true).toString())
        }
        pick(main, R.id.btnAck, ack)
        waitFor { db.getLegacyPhotos().isEmpty() }
        assertTrue(!image.exists())
    }
}
