/*
 * Central survey data on the phone, in the app's database: downloaded routes and their graves,
 * the survey opened for each grave in central mode, the photos linked to it and the upload queue.
 * A survey is 'open' while photos are taken, 'queued' once an upload is requested, 'sending'
 * while the service works on it and 'uploaded' when the server took it.
 */
package hu.zenmerio.felmeres.central

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.model.Photo
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CentralStore(private val context: Context, private val db: SurveyDbHelper) {
    private val prefs = context.getSharedPreferences("central_settings", Context.MODE_PRIVATE)

    fun selectedRoute(): String = prefs.getString("selected_route", "") ?: ""

    fun selectRoute(id: String) { prefs.edit().putString("selected_route", id).commit() }

    private fun one(sql: String, vararg args: String): String? =
        db.readableDatabase.rawQuery(sql, args).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    fun isCentral(graveId: Long) = one(
        "SELECT 1 FROM central_route_graves WHERE grave_id=? UNION SELECT 1 FROM central_surveys WHERE grave_id=?",
        graveId.toString(), graveId.toString()) != null

    fun currentSurvey(graveId: Long): String? = one(
        "SELECT id FROM central_surveys WHERE grave_id=? AND status<>'uploaded' ORDER BY started_at DESC LIMIT 1",
        graveId.toString())

    /** The server's publication status of the grave's latest survey; null until that one is uploaded. */
    fun publicationStatus(graveId: Long): String? = one(
        "SELECT publication_status FROM central_surveys WHERE grave_id=? ORDER BY started_at DESC LIMIT 1",
        graveId.toString())

    /** The route the grave is surveyed in: the selected one when it holds the grave. */
    private fun routeOf(graveId: Long): String? = one(
        "SELECT route_id FROM central_route_graves WHERE grave_id=? ORDER BY route_id=? DESC LIMIT 1",
        graveId.toString(), selectedRoute())

    /** Throws when a central grave's cemetery is missing from the lease or its offline time is over. */
    fun requirePermission(graveId: Long) {
        val route = routeOf(graveId) ?: return
        val cemetery = routeDatabase(route)
        val cemeteries = CentralIdentity(context).lease()?.optJSONArray("cemeteries") ?: JSONArray()
        val allowed = (0 until cemeteries.length()).any { cemeteries.getJSONObject(it).optString("id") == cemetery }
        check(allowed && !routeNeedsRefresh(route)) { "Nincs érvényes adatbázis-jogosultság ehhez a temetőhöz." }
    }

    fun ensureOpen(graveId: Long) {
        if (!isCentral(graveId) || currentSurvey(graveId) != null) return
        db.writableDatabase.insertOrThrow("central_surveys", null, ContentValues().apply {
            put("id", UUID.randomUUID().toString()); put("grave_id", graveId)
            put("route_id", routeOf(graveId)); put("status", "open"); put("started_at", System.currentTimeMillis())
        })
    }

    fun attach(photo: Photo) {
        if (!isCentral(photo.graveId)) return
        ensureOpen(photo.graveId)
        db.writableDatabase.insertOrThrow("central_photo_links", null, ContentValues().apply {
            put("photo_id", photo.photoId); put("survey_id", currentSurvey(photo.graveId))
        })
    }

    /** Photos of a survey that was handed over for upload stay until the server took it. */
    fun canDelete(photoId: String) = one(
        "SELECT 1 FROM central_photo_links l JOIN central_surveys s ON s.id=l.survey_id WHERE l.photo_id=? AND s.status IN ('queued','sending')",
        photoId) == null

    fun routeFor(graveId: Long): JSONObject? {
        val route = routeOf(graveId) ?: return null
        return db.readableDatabase.rawQuery(
            "SELECT g.central_id,r.cemetery_id,r.name FROM central_route_graves g JOIN central_routes r ON r.id=g.route_id WHERE g.route_id=? AND g.grave_id=?",
            arrayOf(route, graveId.toString())).use {
            if (!it.moveToFirst()) null else JSONObject().put("id", it.getString(0)).put("cemetery_id", it.getString(1))
                .put("route_id", route).put("route_name", it.getString(2))
        }
    }

    /** Keeps the most accurate fix of the open survey. */
    fun updateBest(graveId: Long, location: Location) {
        val survey = currentSurvey(graveId) ?: return
        if (!location.hasAccuracy()) return
        db.writableDatabase.execSQL(
            "UPDATE central_surveys SET latitude=?,longitude=?,accuracy=? WHERE id=? AND status='open' AND (accuracy IS NULL OR accuracy>?)",
            arrayOf(location.latitude, location.longitude, location.accuracy, survey, location.accuracy))
    }

    /** Queues every open survey that has photos, and re-requests queued ones. */
    fun requestUpload(): Int = db.writableDatabase.compileStatement(
        "UPDATE central_surveys SET status='queued',send_requested=1,error=NULL WHERE send_requested=0 AND status IN ('open','queued') AND id IN (SELECT survey_id FROM central_photo_links)"
    ).executeUpdateDelete()

    /** Retries one survey that is still in the queue. */
    fun requestUpload(id: String): Int = db.writableDatabase.compileStatement(
        "UPDATE central_surveys SET status='queued',send_requested=1,error=NULL WHERE id=? AND status IN ('queued','sending')"
    ).apply { bindString(1, id) }.executeUpdateDelete()

    fun routes(): List<JSONObject> = db.readableDatabase.rawQuery(
        """
        SELECT r.id,r.name,r.downloaded_at,r.retired,r.first_code,r.last_code,
            (SELECT count(*) FROM central_route_graves g WHERE g.route_id=r.id),
            (SELECT count(DISTINCT s.grave_id) FROM central_surveys s JOIN central_route_graves g ON g.grave_id=s.grave_id AND g.route_id=r.id WHERE s.status<>'open'),
            (SELECT count(*) FROM central_surveys s WHERE s.route_id=r.id AND s.status IN ('queued','sending')),
            (SELECT count(*) FROM central_surveys s WHERE s.route_id=r.id AND s.status='uploaded')
        FROM central_routes r ORDER BY r.downloaded_at DESC
        """.trimIndent(), null).use { c ->
        buildList {
            while (c.moveToNext()) add(JSONObject().put("id", c.getString(0)).put("name", c.getString(1))
                .put("downloaded_at", c.getLong(2)).put("retired", c.getInt(3) != 0)
                .put("first", c.getString(4) ?: "").put("last", c.getString(5) ?: "")
                .put("total", c.getInt(6)).put("done", c.getInt(7)).put("pending", c.getInt(8)).put("uploaded", c.getInt(9)))
        }
    }

    fun saveRouteBounds(id: String, first: String, last: String) {
        db.writableDatabase.execSQL("UPDATE central_routes SET first_code=?,last_code=? WHERE id=?", arrayOf(first, last, id))
    }

    fun markRouteRetired(id: String) {
        db.writableDatabase.execSQL("UPDATE central_routes SET retired=1 WHERE id=?", arrayOf(id))
    }

    /** A route whose offline permission has run out is downloaded again before it is surveyed. */
    fun routeNeedsRefresh(id: String): Boolean {
        val until = one("SELECT offline_until FROM central_routes WHERE id=?", id) ?: return false
        // java.time needs API 26; this parser covers the ISO instants on minSdk 24.
        return runCatching { java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", java.util.Locale.US).parse(until)!!.time < System.currentTimeMillis() }.getOrDefault(true)
    }

    fun routeHasDraftData(id: String) = one(
        "SELECT 1 FROM central_surveys s JOIN central_route_graves g ON g.grave_id=s.grave_id WHERE g.route_id=? AND s.status='open' AND s.id IN (SELECT survey_id FROM central_photo_links)",
        id) != null

    /** Removes the route; its open surveys and their photos go too only when drafts is true. */
    fun removeRoute(id: String, drafts: Boolean) {
        check(drafts || !routeHasDraftData(id)) { "Az úthoz lezáratlan felmérés tartozik." }
        val w = db.writableDatabase
        val files = mutableListOf<String>()
        w.beginTransaction()
        try {
            val open = "SELECT s.id FROM central_surveys s JOIN central_route_graves g ON g.grave_id=s.grave_id WHERE g.route_id=? AND s.status='open'"
            w.rawQuery("SELECT file_path FROM photos WHERE photo_id IN (SELECT photo_id FROM central_photo_links WHERE survey_id IN ($open))", arrayOf(id))
                .use { while (it.moveToNext()) files += it.getString(0) }
            w.execSQL("DELETE FROM photos WHERE photo_id IN (SELECT photo_id FROM central_photo_links WHERE survey_id IN ($open))", arrayOf(id))
            w.execSQL("DELETE FROM central_photo_links WHERE survey_id IN ($open)", arrayOf(id))
            w.execSQL("DELETE FROM central_surveys WHERE id IN ($open)", arrayOf(id))
            w.execSQL("DELETE FROM graves WHERE grave_id IN (SELECT grave_id FROM central_route_graves WHERE route_id=?) AND grave_id NOT IN (SELECT grave_id FROM central_route_graves WHERE route_id<>?) AND grave_id NOT IN (SELECT grave_id FROM central_surveys WHERE status<>'uploaded') AND grave_id NOT IN (SELECT grave_id FROM photos)", arrayOf(id, id))
            w.delete("central_route_graves", "route_id=?", arrayOf(id))
            w.delete("central_routes", "id=?", arrayOf(id))
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
        if (selectedRoute() == id) selectRoute("")
        files.forEach { File(it).delete() }
    }

    /** Stores the route and its graves, replacing an earlier download of the same route. */
    fun installRoute(route: JSONObject, graves: JSONArray, name: String) {
        val id = route.getString("route_id")
        val w = db.writableDatabase
        w.beginTransaction()
        try {
            w.delete("central_route_graves", "route_id=?", arrayOf(id))
            w.insertWithOnConflict("central_routes", null, ContentValues().apply {
                put("id", id); put("name", name); put("cemetery_id", route.getString("cemetery_id"))
                put("offline_until", route.optString("offline_until")); put("downloaded_at", System.currentTimeMillis())
                put("database_kind", route.optString("database_kind", "live").ifEmpty { "live" })
            }, SQLiteDatabase.CONFLICT_REPLACE)
            for (i in 0 until graves.length()) {
                val g = graves.getJSONObject(i)
                val local = localId(g.getString("graveId"))
                val values = ContentValues().apply {
                    put("grave_id", local); put("grave_code", g.optString("graveCode"))
                    put("deceased_display", g.optString("deceased")); put("size_text", g.optString("size"))
                    put("grave_type", g.optString("graveType")); put("existing_photo_count", g.optInt("existingPhotoCount"))
                }
                w.insertWithOnConflict("graves", null, ContentValues(values).apply { put("sort_index", g.getInt("sortIndex")) }, SQLiteDatabase.CONFLICT_IGNORE)
                w.insertOrThrow("central_route_graves", null, values.apply {
                    put("route_id", id); put("central_id", g.getString("graveId")); put("position", g.getInt("sortIndex"))
                })
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }

    fun routeDatabase(id: String): String? = one("SELECT cemetery_id FROM central_routes WHERE id=?", id)

    /** Central ids of the cemetery's graves whose survey the server has not taken yet. */
    fun pendingGraves(cemeteryId: String): JSONArray = db.readableDatabase.rawQuery(
        "SELECT DISTINCT g.central_id FROM central_surveys s JOIN central_route_graves g ON g.grave_id=s.grave_id JOIN central_routes r ON r.id=g.route_id WHERE r.cemetery_id=? AND s.status<>'uploaded'",
        arrayOf(cemeteryId)).use { c -> JSONArray().apply { while (c.moveToNext()) put(c.getString(0)) } }

    companion object {
        /** The local grave id of a central grave: positive and stable for its UUID. */
        fun localId(centralId: String) = UUID.fromString(centralId).let { it.mostSignificantBits xor it.leastSignificantBits } and Long.MAX_VALUE

        fun schema(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE central_routes (id TEXT PRIMARY KEY, name TEXT NOT NULL, cemetery_id TEXT NOT NULL, offline_until TEXT, downloaded_at INTEGER NOT NULL, first_code TEXT, last_code TEXT, retired INTEGER NOT NULL DEFAULT 0, database_kind TEXT NOT NULL DEFAULT 'live')")
            db.execSQL("CREATE TABLE central_route_graves (route_id TEXT NOT NULL, grave_id INTEGER NOT NULL, central_id TEXT NOT NULL, position INTEGER NOT NULL, grave_code TEXT, deceased_display TEXT, size_text TEXT, grave_type TEXT, existing_photo_count INTEGER, PRIMARY KEY(route_id, grave_id))")
            db.execSQL("CREATE TABLE central_surveys (id TEXT PRIMARY KEY, grave_id INTEGER NOT NULL, route_id TEXT, status TEXT NOT NULL, send_requested INTEGER NOT NULL DEFAULT 0, publication_status TEXT, error TEXT, started_at INTEGER NOT NULL, latitude REAL, longitude REAL, accuracy REAL)")
            db.execSQL("CREATE TABLE central_photo_links (photo_id TEXT PRIMARY KEY, survey_id TEXT NOT NULL)")
        }
    }
}
