/*
 * Robolectric tests of CentralStore and CentralIdentity on the local database, with no server
 * involved. They cover installing and selecting a route, opening and queuing a survey, the lease
 * check that guards photo inserts, removing routes with or without draft data, and the device
 * signature. install and lease build their fixtures directly through the store and identity.
 */
package hu.zenmerio.felmeres

import android.app.job.JobScheduler
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import hu.zenmerio.felmeres.central.CentralActivity
import hu.zenmerio.felmeres.central.CentralIdentity
import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.model.Photo
import hu.zenmerio.felmeres.ui.SurveyActivity
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CentralStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = SurveyDbHelper(context)
    /**
     * Built on the same helper as db, so the store and the assertions read one database.
     */
    private val store = CentralStore(context, db)
    private val cemetery = "6f1c0b52-3c1e-4d1a-9d55-000000000001"
    private val graveA = "0a000000-0000-4000-8000-00000000000a"

    /**
     * Installs a one-grave route under the given id, with an offline_until far ahead, and selects
     * it, which puts the grave into the survey table.
     */
    private fun install(route: String = "r1") {
        store.installRoute(
            JSONObject().put("route_id", route).put("cemetery_id", cemetery).put("offline_until", "2999-01-01T00:00:00Z"),
            JSONArray().put(JSONObject().put("graveId", graveA).put("sortIndex", 1).put("graveCode", "B-7").put("deceased", "Nagy Béla")),
            "Teszt út")
        store.selectRoute(route)
    }

    /**
     * Saves a lease that lists only the given cemetery ids; leasing any other id leaves the
     * route's cemetery without permission.
     */
    private fun lease(vararg ids: String) =
        CentralIdentity(context).saveLease(JSONObject().put("cemeteries", JSONArray().apply { ids.forEach { put(JSONObject().put("id", it)) } }))

    @Test
    fun surveyOfAnInstalledRouteIsLinkedQueuedAndPending() {
        install(); lease(cemetery)
        val grave = db.getAllGraves().single()
        assertEquals("B-7", grave.graveCode)
        // routeFor maps the local numeric grave id back to the route's entry for the central grave
        // id.
        assertEquals(graveA, store.routeFor(grave.graveId)!!.getString("id"))
        store.ensureOpen(grave.graveId)
        db.insertPhoto(Photo("c1", grave.graveId, "/nincs.jpg", 1L, null, null, null, null, null))
        assertEquals(listOf("c1"), db.getPhotos(grave.graveId).map { it.photoId })
        // A photo of a route grave is not counted among the legacy photos.
        assertTrue(db.getLegacyPhotos().isEmpty())
        // The first request queues the open survey and returns 1; a second finds nothing new and
        // returns 0. A photo of a queued survey can no longer be deleted.
        assertEquals(1, store.requestUpload())
        assertEquals(0, store.requestUpload())
        assertFalse(store.canDelete("c1"))
        assertEquals(graveA, store.pendingGraves(cemetery).getString(0))
        val route = store.routes().single()
        assertEquals(1, route.getInt("pending")); assertEquals(1, route.getInt("total"))
    }

    @Test
    fun withoutImmediateUploadClosingTheWalkLeavesTheSurveyForThePendingUpload() {
        install(); lease(cemetery)
        val grave = db.getAllGraves().single()
        store.ensureOpen(grave.graveId)
        db.insertPhoto(Photo("c1", grave.graveId, "/nincs.jpg", 1L, null, null, null, null, null))
        // Turns off immediate upload, so completing the survey finishes the activity without
        // scheduling job 4202. That job is scheduled only when the central screen's upload button
        // is pressed.
        context.getSharedPreferences("central_settings", 0).edit().putBoolean("immediate", false).commit()
        val jobs = context.getSystemService(JobScheduler::class.java)
        val survey = Robolectric.buildActivity(SurveyActivity::class.java).setup().get()
        survey.findViewById<Button>(R.id.btnComplete).performClick()
        assertTrue(survey.isFinishing)
        assertNull(jobs.getPendingJob(4202))
        val central = Robolectric.buildActivity(CentralActivity::class.java).setup().get()
        central.findViewById<Button>(R.id.uploadPending).performClick()
        assertEquals("1 felmérés vár felhős feltöltésre a választott hálózaton.", central.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(4202, jobs.getPendingJob(4202)!!.id)
    }

    @Test
    fun permissionIsRefusedWithoutTheCemeteryInTheLease() {
        // The lease lists only another cemetery, so both the explicit permission check and a photo
        // insert for the route's grave throw IllegalStateException.
        install(); lease("masik")
        val grave = db.getAllGraves().single()
        assertThrows(IllegalStateException::class.java) { store.requirePermission(grave.graveId) }
        assertThrows(IllegalStateException::class.java) {
            db.insertPhoto(Photo("c2", grave.graveId, "/x.jpg", 1L, null, null, null, null, null))
        }
    }

    @Test
    fun routeWithDraftsIsRemovedOnlyWithItsDrafts() {
        install(); lease(cemetery)
        val grave = db.getAllGraves().single()
        // A photo counts as draft data. Removal without the flag is then refused, and removal with
        // it deletes the route and its photos.
        db.insertPhoto(Photo("c3", grave.graveId, "/x.jpg", 1L, null, null, null, null, null))
        assertTrue(store.routeHasDraftData("r1"))
        assertThrows(IllegalStateException::class.java) { store.removeRoute("r1", false) }
        store.removeRoute("r1", true)
        assertTrue(store.routes().isEmpty())
        assertTrue(db.getPhotos(grave.graveId).isEmpty())
        // A route without drafts can be removed without the flag; this also resets the selection
        // to an empty string and empties the graves table.
        install("r2")
        store.removeRoute("r2", false)
        assertEquals("", store.selectedRoute())
        assertTrue(db.getAllGraves().isEmpty())
    }

    @Test
    fun signatureVerifiesWithThePublicKey() {
        val identity = CentralIdentity(context)
        // Rebuilds the EC public key from its Base64 X.509 form, then checks a newline-separated
        // challenge payload signed by the identity with SHA256withECDSA.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(identity.publicKey(), Base64.NO_WRAP)))
        val payload = "Zenmerio-challenge-v1\n${identity.deviceId()}\nnonce"
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(payload.toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(identity.sign(payload), Base64.NO_WRAP)))
    }
}
