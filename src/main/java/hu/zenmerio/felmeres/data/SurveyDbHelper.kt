/*
 * Keeps the local SQLite store of graves and their photos, with the central tables created by
 * CentralStore.schema in the same database. Grave lists come either from the selected central
 * route or from legacy graves that belong to no route and no survey. Photo reads and writes ask
 * CentralStore about central status, permission, the current survey and whether deletion is
 * allowed. Multi-row writes run inside a transaction, so a thrown exception rolls back every
 * change made so far. The exported_in column tags photos with an export id, so a later export can
 * find them again or delete them.
 */
package hu.zenmerio.felmeres.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.model.Grave
import hu.zenmerio.felmeres.model.Photo

class SurveyDbHelper(
    private val context: Context,
) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        const val DB_NAME = "zenmerio_felmeres.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each
         * schema change needs a matching step there.
         */
        const val DB_VERSION = 8
        // Graves that belong to no central route and no central survey
        private const val LEGACY_GRAVES =
            "grave_id NOT IN (SELECT grave_id FROM central_route_graves) " +
                "AND grave_id NOT IN (SELECT grave_id FROM central_surveys)"
    }

    /**
     * Runs only for a fresh database and builds the full schema directly, so none of the onUpgrade
     * steps run for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE graves (
                grave_id INTEGER PRIMARY KEY,
                sort_index INTEGER NOT NULL,
                grave_code TEXT NOT NULL,
                deceased_display TEXT NOT NULL,
                size_text TEXT NOT NULL,
                grave_type TEXT NOT NULL,
                existing_photo_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE photos (
                photo_id TEXT PRIMARY KEY,
                grave_id INTEGER NOT NULL,
                file_path TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                latitude REAL,
                longitude REAL,
                altitude REAL,
                accuracy REAL,
                exported_in TEXT,
                FOREIGN KEY(grave_id) REFERENCES graves(grave_id)
            )
            """.trimIndent()
        )
        // These indexes match the ORDER BY clauses in getAllGraves (sort_index) and readPhotos
        // (grave_id, created_at).
        db.execSQL("CREATE INDEX idx_graves_sort ON graves(sort_index)")
        db.execSQL("CREATE INDEX idx_photos_grave ON photos(grave_id, created_at)")
        CentralStore.schema(db)
    }

    /**
     * Each step is gated on oldVersion, so a single call can run several steps in sequence. For
     * example, upgrading from 5 runs the 3..6 and 3..7 blocks, adding publication_status and
     * database_kind. The ALTER steps on central tables run only when oldVersion is at least 3;
     * below that, the central tables come from CentralStore.schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) CentralStore.schema(db)
        if (oldVersion < 2) db.execSQL("ALTER TABLE photos ADD COLUMN exported_in TEXT")
        // Only databases at exactly version 3 gain send_requested here. If the upload_requested
        // preference is set, surveys already in the queued or sending status are flagged for
        // sending.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE central_surveys ADD COLUMN send_requested INTEGER NOT NULL DEFAULT 0")
            if (context.getSharedPreferences("central_settings", Context.MODE_PRIVATE)
                    .getBoolean("upload_requested", false)
            ) {
                db.execSQL(
                    "UPDATE central_surveys SET send_requested=1 " +
                        "WHERE status IN ('queued','sending')"
                )
            }
        }
        // These route-level columns are nullable. getAllGraves uses COALESCE on each one, so a
        // NULL falls back to the value in the graves table.
        if (oldVersion in 3..4) {
            db.execSQL("ALTER TABLE central_route_graves ADD COLUMN grave_code TEXT")
            db.execSQL("ALTER TABLE central_route_graves ADD COLUMN deceased_display TEXT")
            db.execSQL("ALTER TABLE central_route_graves ADD COLUMN size_text TEXT")
            db.execSQL("ALTER TABLE central_route_graves ADD COLUMN grave_type TEXT")
            db.execSQL("ALTER TABLE central_route_graves ADD COLUMN existing_photo_count INTEGER")
        }
        if (oldVersion in 3..5) {
            db.execSQL("ALTER TABLE central_routes ADD COLUMN first_code TEXT")
            db.execSQL("ALTER TABLE central_routes ADD COLUMN last_code TEXT")
            db.execSQL("ALTER TABLE central_routes ADD COLUMN retired INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion in 3..6) {
            db.execSQL("ALTER TABLE central_surveys ADD COLUMN publication_status TEXT")
        }
        // Routes that already exist receive the default value 'live' for database_kind.
        if (oldVersion in 3..7) {
            db.execSQL(
                "ALTER TABLE central_routes ADD COLUMN database_kind TEXT NOT NULL DEFAULT 'live'"
            )
        }
    }

    /**
     * Deletes only legacy graves that have no photos, then inserts the new list. insertOrThrow
     * throws if a grave_id is still present, for example a kept grave that has photos.
     * setTransactionSuccessful is then never reached, so the delete is rolled back as well.
     */
    fun replaceGraves(graves: List<Grave>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(
                "graves",
                "$LEGACY_GRAVES AND grave_id NOT IN (SELECT grave_id FROM photos)",
                null,
            )
            for (grave in graves) writableDatabase.insertOrThrow(
                "graves",
                null,
                ContentValues().apply {
                    put("grave_id", grave.graveId)
                    put("sort_index", grave.sortIndex)
                    put("grave_code", grave.graveCode)
                    put("deceased_display", grave.deceasedDisplay)
                    put("size_text", grave.sizeText)
                    put("grave_type", grave.graveType)
                    put("existing_photo_count", grave.existingPhotoCount)
                },
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * With a route selected, returns that route's graves in route order. The route position is
     * passed as sortIndex, and route-level values override grave values. When selectedRoute
     * returns an empty string, it returns the legacy graves ordered by sort_index and then
     * grave_id.
     */
    fun getAllGraves(): List<Grave> {
        val result = mutableListOf<Grave>()
        val store = CentralStore(context, this)
        val route = store.selectedRoute()
        readableDatabase.rawQuery(
            if (route.isNotEmpty()) {
                """
                SELECT g.grave_id,r.position,
                    COALESCE(r.grave_code,g.grave_code),
                    COALESCE(r.deceased_display,g.deceased_display),
                    COALESCE(r.size_text,g.size_text),
                    COALESCE(r.grave_type,g.grave_type),
                    COALESCE(r.existing_photo_count,g.existing_photo_count)
                FROM graves g JOIN central_route_graves r ON r.grave_id=g.grave_id
                WHERE r.route_id=? ORDER BY r.position
                """.trimIndent()
            } else {
                "SELECT grave_id,sort_index,grave_code,deceased_display," +
                    "size_text,grave_type,existing_photo_count FROM graves " +
                    "WHERE $LEGACY_GRAVES " +
                    "ORDER BY sort_index,grave_id"
            },
            if (route.isNotEmpty()) arrayOf(route) else null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The constructor arguments follow the column order of both SELECT lists.
                result += Grave(
                    cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6),
                )
            }
        }
        return result
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst succeeds and the result is 0 when no
     * legacy graves exist.
     */
    fun countLegacyGraves(): Int =
        readableDatabase.rawQuery(
            "SELECT count(*) FROM graves WHERE $LEGACY_GRAVES",
            null,
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Reads only the base graves row, without route overrides, and returns null when the id is
     * unknown.
     */
    fun getGrave(graveId: Long): Grave? =
        readableDatabase.rawQuery(
            "SELECT grave_id, sort_index, grave_code, deceased_display, size_text, grave_type, existing_photo_count FROM graves WHERE grave_id=?",
            arrayOf(graveId.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else Grave(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getInt(6),
            )
        }

    /**
     * Nullable fields are written as explicit NULLs. The permission check, the five-photo limit,
     * the insert and CentralStore.attach all run in one transaction, so a failure at any point
     * leaves neither a photo row nor a link.
     */
    fun insertPhoto(photo: Photo) {
        val values = ContentValues().apply {
            put("photo_id", photo.photoId)
            put("grave_id", photo.graveId)
            put("file_path", photo.filePath)
            put("created_at", photo.createdAt)
            photo.latitude?.let { put("latitude", it) } ?: putNull("latitude")
            photo.longitude?.let { put("longitude", it) } ?: putNull("longitude")
            photo.altitude?.let { put("altitude", it) } ?: putNull("altitude")
            photo.accuracy?.let { put("accuracy", it) } ?: putNull("accuracy")
            photo.exportedIn?.let { put("exported_in", it) } ?: putNull("exported_in")
        }
        val store = CentralStore(context, this)
        writableDatabase.beginTransaction()
        try {
            store.requirePermission(photo.graveId)
            if (!store.isCentral(photo.graveId)) {
                // For a grave that is not central, getPhotos counts every photo with this
                // grave_id. With 5 already stored, require throws IllegalArgumentException and the
                // sixth photo is refused.
                require(getPhotos(photo.graveId).size < 5) { "Egy sírhelyhez legfeljebb 5 új fénykép készíthető." }
            }
            writableDatabase.insertOrThrow("photos", null, values)
            // Attaching inside the same transaction keeps the photo row and its central link
            // consistent.
            store.attach(photo)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * For a central grave, returns only the photos linked to its current survey, or an empty list
     * when there is none. For any other grave, returns every photo with that grave_id.
     */
    fun getPhotos(graveId: Long): List<Photo> {
        val store = CentralStore(context, this)
        if (store.isCentral(graveId)) {
            val survey = store.currentSurvey(graveId) ?: return emptyList()
            return readPhotos(
                "photo_id IN (SELECT photo_id FROM central_photo_links WHERE survey_id=?)",
                arrayOf(survey),
            )
        }
        return readPhotos("grave_id=?", arrayOf(graveId.toString()))
    }

    /**
     * Selects photos that have no row in central_photo_links, whatever grave they belong to.
     */
    fun getLegacyPhotos(): List<Photo> =
        readPhotos(
            "NOT EXISTS (SELECT 1 FROM central_photo_links WHERE central_photo_links.photo_id=photos.photo_id)",
            emptyArray(),
        )

    /**
     * condition is placed verbatim into the SQL, so callers pass fixed fragments and supply values
     * through ? placeholders in args.
     */
    private fun readPhotos(condition: String, args: Array<String>): List<Photo> {
        val result = mutableListOf<Photo>()
        readableDatabase.rawQuery(
            "SELECT photo_id, grave_id, file_path, created_at, latitude, longitude, altitude, accuracy, exported_in FROM photos WHERE $condition ORDER BY grave_id, created_at, photo_id",
            args,
        ).use { cursor -> while (cursor.moveToNext()) result += cursor.toPhoto() }
        return result
    }

    /**
     * canDelete is checked before anything is read or removed. The file path is read first because
     * the row is gone afterwards. The path is returned so the caller can handle the file, or null
     * when no such photo exists.
     */
    fun deletePhoto(photoId: String): String? {
        require(CentralStore(context, this).canDelete(photoId)) {
            "A lezárt, még nem visszaigazolt felmérés képe nem törölhető."
        }
        val path = readableDatabase.rawQuery("SELECT file_path FROM photos WHERE photo_id=?", arrayOf(photoId)).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        writableDatabase.beginTransaction()
        try {
            // Link rows are removed in the same transaction, so no link is left pointing at a
            // deleted photo.
            writableDatabase.delete("central_photo_links", "photo_id=?", arrayOf(photoId))
            writableDatabase.delete("photos", "photo_id=?", arrayOf(photoId))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return path
    }

    /**
     * Updating an unknown id changes zero rows without error. Any earlier exported_in value is
     * overwritten.
     */
    fun markExported(photoIds: List<String>, exportId: String) {
        writableDatabase.beginTransaction()
        try {
            for (id in photoIds) {
                val values = ContentValues().apply { put("exported_in", exportId) }
                writableDatabase.update("photos", values, "photo_id=?", arrayOf(id))
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * There is no ORDER BY clause, so the rows come back in whatever order SQLite produces.
     */
    fun getPhotosForExportId(exportId: String): List<Photo> {
        val result = mutableListOf<Photo>()
        readableDatabase.rawQuery(
            "SELECT photo_id, grave_id, file_path, created_at, latitude, longitude, altitude, accuracy, exported_in FROM photos WHERE exported_in=?",
            arrayOf(exportId),
        ).use { cursor -> while (cursor.moveToNext()) result += cursor.toPhoto() }
        return result
    }

    /**
     * Returns the file paths only for ids that had a row. Ids that are missing are skipped
     * silently.
     */
    fun deletePhotosByIds(ids: List<String>): List<String> {
        val paths = mutableListOf<String>()
        writableDatabase.beginTransaction()
        try {
            for (id in ids) {
                readableDatabase.rawQuery("SELECT file_path FROM photos WHERE photo_id=?", arrayOf(id)).use { cursor -> if (cursor.moveToFirst()) paths += cursor.getString(0) }
                writableDatabase.delete("central_photo_links", "photo_id=?", arrayOf(id))
                writableDatabase.delete("photos", "photo_id=?", arrayOf(id))
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return paths
    }

    /**
     * The column indexes follow the SELECT lists in readPhotos and getPhotosForExportId. Accuracy
     * is read as a Float, while the coordinates are read as Doubles.
     */
    private fun Cursor.toPhoto() = Photo(
        getString(0), getLong(1), getString(2), getLong(3),
        if (isNull(4)) null else getDouble(4),
        if (isNull(5)) null else getDouble(5),
        if (isNull(6)) null else getDouble(6),
        if (isNull(7)) null else getFloat(7),
        if (isNull(8)) null else getString(8),
    )
}
