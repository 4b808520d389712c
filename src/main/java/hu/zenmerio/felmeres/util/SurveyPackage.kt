/*
 * Moves survey data between the phone and an outside system through three file exchanges opened
 * via content URIs. importSurvey reads a ZIP, pulls out the grave list JSON, flattens each grave's
 * deceased people into text lines and replaces the stored graves. exportResults writes photo
 * metadata and image files into a ZIP under a freshly made export id, then records that id on the
 * photos. importAckAndDelete reads an acknowledgement naming an export id and, when asked, removes
 * accepted photos recorded under that id, so it relies on an earlier export having stored the id
 * through markExported.
 */
package hu.zenmerio.felmeres.util

import android.content.Context
import android.net.Uri
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.model.Grave
import hu.zenmerio.felmeres.model.Photo
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object SurveyPackage {

    data class ImportResult(val graveCount: Int, val cemetery: String)
    data class AckResult(val exportId: String, val deletedCount: Int)

    /**
     * Any read, format or parse failure throws before replaceGraves runs, so stored graves change
     * only after every grave has been built.
     */
    fun importSurvey(context: Context, uri: Uri, db: SurveyDbHelper): ImportResult {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("A kiválasztott fájl nem olvasható.")

        val json = input.use { stream ->
            ZipInputStream(BufferedInputStream(stream)).use { zip ->
                var entry = zip.nextEntry
                var found: String? = null
                while (entry != null) {
                    // Directories are skipped and the name matches case-insensitively; the first
                    // match wins and break leaves later entries unread.
                    if (!entry.isDirectory && entry.name.equals("sirok.json", ignoreCase = true)) {
                        found = zip.readBytes().toString(Charsets.UTF_8)
                        break
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
                // Stays null when no entry matched, which the elvis below turns into an exception
                // after both streams are closed.
                found
            }
        } ?: throw IllegalStateException("A ZIP nem tartalmaz sirok.json fájlt.")

        val root = JSONObject(json)
        // optString gives an empty string for a missing key, so a package with no format field is
        // rejected too.
        if (root.optString("format") != "Temeto2Survey") {
            throw IllegalArgumentException("Ismeretlen felmérési csomagformátum.")
        }

        val cemetery = root.optString("cemetery", "")
        // getJSONArray throws when graves is absent, unlike the optional fields read below.
        val gravesJson = root.getJSONArray("graves")
        val graves = buildList {
            for (index in 0 until gravesJson.length()) {
                val grave = gravesJson.getJSONObject(index)
                val deceasedArray = grave.optJSONArray("deceased") ?: JSONArray()
                val deceasedText = buildList {
                    for (personIndex in 0 until deceasedArray.length()) {
                        val person = deceasedArray.getJSONObject(personIndex)
                        val birth = person.optIntOrNull("birthYear")
                        val death = person.optIntOrNull("deathYear")
                        // Birth 1901 with no death year gives " (1901–?)"; with neither year the
                        // name gets no brackets, and the lines are joined with newlines.
                        val years = if (birth != null || death != null) {
                            " (${birth?.toString() ?: "?"}–${death?.toString() ?: "?"})"
                        } else {
                            ""
                        }
                        add(person.optString("name", "") + years)
                    }
                }.joinToString("\n")

                add(
                    Grave(
                        graveId = grave.getLong("graveId"),
                        sortIndex = if (grave.has("sortIndex")) grave.getInt("sortIndex") else index,
                        graveCode = grave.optString("graveCode", ""),
                        deceasedDisplay = deceasedText,
                        sizeText = grave.optString("size", ""),
                        graveType = grave.optString("graveType", ""),
                        existingPhotoCount = grave.optInt("existingPhotoCount", 0)
                    )
                )
            }
        }

        db.replaceGraves(graves)
        return ImportResult(graves.size, cemetery)
    }

    fun exportResults(context: Context, uri: Uri, db: SurveyDbHelper): Pair<String, Int> {
        // The id is the local time as yyyyMMdd_HHmmss, an underscore, then the first 8 characters
        // of a random UUID, which are hex digits before its first hyphen.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val uuid = UUID.randomUUID().toString().take(8)
        val exportId = "${stamp}_$uuid"
        val photos = db.getLegacyPhotos()
        val orders = mutableMapOf<Long, Int>()

        val root = JSONObject()
        root.put("format", "Temeto2SurveyResult")
        root.put("version", 1)
        root.put("exportId", exportId)
        root.put("createdAt", System.currentTimeMillis())

        val photosJson = JSONArray()
        photos.forEach { photo ->
            // Photos are numbered per grave in export order
            val order = (orders[photo.graveId] ?: 0) + 1
            orders[photo.graveId] = order
            val fileName = File(photo.filePath).name
            val row = JSONObject()
            row.put("photoId", photo.photoId)
            row.put("graveId", photo.graveId)
            row.put("order", order)
            row.put("fileName", fileName)
            row.put("createdAt", photo.createdAt)
            // Null values are written as JSON null so every row carries all location keys;
            // accuracy is widened to Double first.
            row.putNullable("latitude", photo.latitude)
            row.putNullable("longitude", photo.longitude)
            row.putNullable("altitude", photo.altitude)
            row.putNullable("accuracy", photo.accuracy?.toDouble())
            photosJson.put(row)
        }
        root.put("photos", photosJson)

        // If the stream cannot be opened this throws and markExported below is not reached.
        context.contentResolver.openOutputStream(uri, "w")?.use { output ->
            ZipOutputStream(BufferedOutputStream(output)).use { zip ->
                zip.putNextEntry(ZipEntry("eredmeny.json"))
                zip.write(root.toString(2).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
                photos.forEach { photo ->
                    val file = File(photo.filePath)
                    // A photo whose file is gone on disk gets no ZIP entry, though its metadata
                    // row is already in the JSON.
                    if (!file.exists()) return@forEach
                    // Prefixing the photoId keeps entries apart when different photos share a file
                    // name.
                    zip.putNextEntry(ZipEntry("photos/${photo.photoId}_${file.name}"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } ?: throw IllegalStateException("Az exportfájl nem nyitható meg írásra.")

        // Runs only after the ZIP has been written and closed without an exception.
        db.markExported(photos.map { it.photoId }, exportId)
        // The count covers every listed photo, including ones whose files were skipped.
        return exportId to photos.size
    }

    fun importAckAndDelete(context: Context, uri: Uri, db: SurveyDbHelper): AckResult {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("A visszaigazolási fájl nem olvasható.")
        val text = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(text)
        if (root.optString("format") != "Temeto2Ack") {
            throw IllegalArgumentException("Nem Zenmerio visszaigazolási fájl.")
        }

        val exportId = root.getString("exportId")
        val acceptedArray = root.optJSONArray("acceptedPhotoIds") ?: JSONArray()
        val accepted = buildList {
            for (index in 0 until acceptedArray.length()) add(acceptedArray.getString(index))
        }

        // Without the flag nothing is deleted and the count is zero.
        if (!root.optBoolean("deleteFromPhone", false)) {
            return AckResult(exportId, deletedCount = 0)
        }

        // Only photos that actually belong to this export are deleted
        val localIds = db.getPhotosForExportId(exportId).map { it.photoId }.toSet()
        // Accepted ids not recorded locally for this export are ignored.
        val toDelete = accepted.filter { it in localIds }
        // Rows go first; the returned paths are then deleted from disk one by one.
        val paths = db.deletePhotosByIds(toDelete)
        paths.forEach { path -> File(path).delete() }
        // Reports how many ids were passed for deletion, not how many files were removed.
        return AckResult(exportId, toDelete.size)
    }

    private fun JSONObject.putNullable(name: String, value: Any?) {
        // org.json's put with null removes the key, so JSONObject.NULL is used to keep it present
        // with a null value.
        put(name, value ?: JSONObject.NULL)
    }

    /**
     * optInt alone would turn a missing or null field into 0, which would then show up as a year
     * in the deceased text.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null
}
