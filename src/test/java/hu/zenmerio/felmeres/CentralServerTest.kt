/*
 * Robolectric tests that drive the app's central-server features against a CentralServer on this
 * machine. The tests activate the phone, refresh its lease and lose it after revocation, and send
 * two signed calls at once. They also build a route through the WebView bridge, open and delete
 * its route card, queue and retry survey uploads through the job scheduler, and fetch an update
 * build. Background work is waited for with await, which also runs the main looper so that UI
 * updates posted from other threads reach the views.
 */
package hu.zenmerio.felmeres

import android.app.job.JobScheduler
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import hu.zenmerio.felmeres.central.CentralActivity
import hu.zenmerio.felmeres.central.CentralApi
import hu.zenmerio.felmeres.central.CentralIdentity
import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.central.CentralUpdate
import hu.zenmerio.felmeres.central.SurveyUploadService
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.model.Photo
import hu.zenmerio.felmeres.ui.SurveyActivity
import hu.zenmerio.felmeres.server.CentralServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CentralServerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh server with empty
     * photo, survey, key and route maps.
     */
    private val server = CentralServer()
    private val cemetery = "c0000000-0000-4000-8000-000000000001"
    /**
     * Activation code the tests expect the server's data to accept.
     */
    private val code = "5d1e0c9a7b3f4e2d8c6b1a0f9e8d7c6b5a4f3e2d1c0b9a8f7e6d5c4b3a2f1e0d"

    /**
     * Closes the server after every test; the server binds its tunnel socket on the fixed
     * https.proxyPort, so the next test's server could not start while this one stayed open.
     */
    @After
    fun stop() = server.close()

    /**
     * Polls done every 20 ms and idles the main looper between polls, so results posted from
     * background threads reach the views. It fails with "timed out" after 15 seconds; a condition
     * that turns true on the fourth poll returns after about 60 ms.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Types the token, clicks activate and waits until the status leaves the in-progress text, so
     * the caller reads the final outcome, whether success or refusal.
     */
    private fun activate(activity: CentralActivity, token: String) {
        activity.findViewById<EditText>(R.id.activationCode).setText(token)
        activity.findViewById<Button>(R.id.activatePhone).performClick()
        await { activity.findViewById<TextView>(R.id.status).text != "Feldolgozás…" }
    }

    @Test
    fun activationWithACodeFetchesTheLeaseAndAnUnknownCodeIsRefused() {
        // A deep link carrying the token in its query must prefill the code field.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("temeto2felmeres://activate?token=$code"))
        val activity = Robolectric.buildActivity(CentralActivity::class.java, link).setup().get()
        assertEquals(code, activity.findViewById<EditText>(R.id.activationCode).text.toString())
        // The first attempt is expected to be refused and to leave the phone unactivated. The same
        // activity then activates with the accepted code, which also stores the lease that
        // CentralIdentity reads back.
        activate(activity, "0".repeat(64))
        assertEquals("Ismeretlen aktiválási kód.", activity.findViewById<TextView>(R.id.status).text.toString())
        assertFalse(CentralIdentity(context).activated())
        activate(activity, code)
        assertEquals("A telefon aktiválva. A forgalmazó most rendelhet hozzá adatbázist.", activity.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Belvárosi temető", CentralIdentity(context).lease()!!.getJSONArray("cemeteries").getJSONObject(0).getString("name"))
    }

    @Test
    fun refreshingTheLeaseCountsTheCemeteriesAndARevokedPhoneLosesIt() {
        // Activates through CentralApi directly, without the UI, so the activity opens on an
        // already activated phone.
        CentralApi(context).activate(code)
        val activity = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.status)
        activity.findViewById<Button>(R.id.refreshPermissions).performClick()
        await { status.text == "Érvényes adatbázisok: 1." }
        // revoke drops the device key on the test server, so the next signed call fails
        // verification with 403. The app is then expected to show the signature error and discard
        // its stored lease.
        server.revoke(CentralIdentity(context).deviceId())
        activity.findViewById<Button>(R.id.refreshPermissions).performClick()
        await { status.text == "Az eszköz aláírása érvénytelen." }
        assertNull(CentralIdentity(context).lease())
    }

    @Test
    fun twoRequestsOfOnePhoneAtOnceAreBothAccepted() {
        CentralApi(context).activate(code)
        val pool = Executors.newFixedThreadPool(2)
        // Two lease calls for one device run on separate threads at once. get() rethrows a failure
        // from either call, so the test passes only when both concurrent signed requests succeed.
        val calls = List(2) { pool.submit<JSONObject> { CentralApi(context).call("lease", JSONObject().put("database_access", 2)) } }
        calls.forEach { it.get() }
        pool.shutdown()
    }

    @Test
    fun theRouteBuilderDownloadsARouteWhoseCardOpensTheSurveyAndDeletesIt() {
        CentralApi(context).activate(code)
        val activity = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.composeRoute).performClick()
        // The route builder is shown as a WebView that replaces the content view's first child;
        // its JavaScript bridge is registered under the name TemetoSurvey.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("TemetoSurvey")
        // request is called reflectively with a request id, an action name and a JSON body, as the
        // page script would call it; isAccessible lets the reflective call go through even if the
        // bridge class is not public.
        val request = bridge.javaClass.getMethod("request", String::class.java, String::class.java, String::class.java).apply { isAccessible = true }
        // The test server selects graves from first_code through last_code inclusive, in the
        // cemetery's order, so this range yields the three graves checked below.
        val range = JSONObject().put("cemetery_id", cemetery).put("first_code", "A-1").put("last_code", "A-3")
        request.invoke(bridge, UUID.randomUUID().toString(), "download", range.toString())
        val store = CentralStore(context, SurveyDbHelper(context))
        // The download runs in the background, so the test waits until the store holds the route.
        await { store.routes().isNotEmpty() }
        val route = store.routes().single()
        assertEquals(3, route.getInt("total"))
        assertEquals("Szeged – Belvárosi temető (TESZT)", route.getString("name"))
        // Selecting the route loads its graves into the survey table in sort order.
        store.selectRoute(route.getString("id"))
        assertEquals(listOf("A-1", "A-2", "A-3"), SurveyDbHelper(context).getAllGraves().map { it.graveCode })
        // The page is expected to receive the result as evaluated JavaScript that mentions
        // route_id.
        await { shadowOf(web).lastEvaluatedJavascript?.contains("route_id") == true }
        // Leaving the builder returns to the activity's own layout. card is a lambda so that each
        // poll reads the current first route card instead of keeping an old reference.
        activity.onBackPressed()
        val card = { activity.findViewById<LinearLayout>(R.id.routeCards).getChildAt(0) as Button }
        await { card().text.startsWith("A-1 – A-3\nSzeged") }
        card().performClick()
        await { shadowOf(activity).peekNextStartedActivity()?.component?.className == SurveyActivity::class.java.name }
        // A long click asks for confirmation, and the dialog's positive button deletes the route
        // from the store.
        card().performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { store.routes().isEmpty() }
    }

    @Test
    fun theUploadJobSendsPhotosAndSurveyAndARefusedSurveyCanBeRetried() {
        CentralApi(context).activate(code)
        val db = SurveyDbHelper(context)
        val store = CentralStore(context, db)
        val grave = "a0000000-0000-4000-8000-000000000001"
        // Installs a one-grave route directly, with an offline_until far in the future so it stays
        // valid, and selects it. The local grave id is numeric while the central id is a UUID, and
        // the server must receive the UUID back.
        store.installRoute(JSONObject().put("route_id", "r1").put("cemetery_id", cemetery).put("offline_until", "2999-01-01T00:00:00Z"),
            JSONArray().put(JSONObject().put("graveId", grave).put("sortIndex", 1).put("graveCode", "A-1")), "Szeged")
        store.selectRoute("r1")
        val local = db.getAllGraves().single().graveId
        store.ensureOpen(local)
        // A 1234-byte file, so the decoded size recorded by the server can be checked at the end.
        val file = File(context.filesDir, "p1.jpg").apply { writeBytes(ByteArray(1234) { it.toByte() }) }
        db.insertPhoto(Photo("p1", local, file.path, 1L, null, null, null, null, null))
        // Id of the open survey, used later as the key in the server's survey map and in the retry
        // label.
        val survey = store.currentSurvey(local)!!
        val jobs = context.getSystemService(JobScheduler::class.java)
        val home = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        // Opening the central screen leaves job 4201 pending with a Wi-Fi requirement. Clicking
        // wifiOnly reschedules it without that requirement.
        assertTrue(jobs.getPendingJob(4201)!!.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        home.findViewById<CheckBox>(R.id.wifiOnly).performClick()
        assertFalse(jobs.getPendingJob(4201)!!.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        // Asking for upload queues the one survey and schedules job 4202.
        home.findViewById<Button>(R.id.uploadPending).performClick()
        assertEquals("1 felmérés vár felhős feltöltésre a választott hálózaton.", home.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(4202, jobs.getPendingJob(4202)!!.id)
        // After revocation, uploadAll is expected to report 0 uploads. A new activity then shows
        // the signature error and a retry button labelled with the first 8 characters of the
        // survey id.
        server.revoke(CentralIdentity(context).deviceId())
        assertEquals(0, SurveyUploadService.uploadAll(context))
        val activity = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        assertEquals("Az eszköz aláírása érvénytelen.", activity.findViewById<TextView>(R.id.status).text.toString())
        val retry = activity.findViewById<LinearLayout>(R.id.uploadErrors).getChildAt(0) as Button
        assertEquals("Hibás tétel újrapróbálása: ${survey.take(8)}", retry.text.toString())
        // Reactivation registers the key again, so the retried survey uploads. The server then
        // holds it under its id with the central grave id, holds the photo with its 1234 decoded
        // bytes, and the local row reads uploaded.
        CentralApi(context).activate(code)
        retry.performClick()
        assertEquals(1, SurveyUploadService.uploadAll(context))
        assertEquals(grave, server.surveys.getValue(survey).getString("grave_id"))
        assertEquals(1234, server.photos.getValue("p1").getInt("bytes"))
        db.readableDatabase.rawQuery("SELECT status FROM central_surveys WHERE id=?", arrayOf(survey)).use {
            assertTrue(it.moveToFirst()); assertEquals("uploaded", it.getString(0))
        }
    }

    @Test
    fun aNewerBuildIsDownloadedAndOfferedForInstallation() {
        // Runs an update check with its flag set. The test server reports a version code from its
        // data file and serves a short text as the apk. The file lands in cache under
        // update/felmeres.apk, and an ACTION_VIEW intent using the CentralUpdate authority is
        // started.
        CentralUpdate.check(context, true)
        var intent: Intent? = null
        await { shadowOf(context).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals(CentralUpdate.AUTHORITY, intent!!.data!!.authority)
        assertEquals("felmeres update", File(context.cacheDir, "update/felmeres.apk").readText())
    }
}
