/*
 * The upload job that UploadJobs schedules: sends each survey queued for upload, photos first,
 * then the survey itself, and records the server's answer or the error that blocked it.
 */
package hu.zenmerio.felmeres.central

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Base64
import hu.zenmerio.felmeres.data.SurveyDbHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SurveyUploadService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            val failed = runCatching { uploadAll(this) }.isFailure
            jobFinished(params, failed)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        /** Returns how many surveys the server took. */
        fun uploadAll(context: Context): Int {
            val db = SurveyDbHelper(context).writableDatabase
            val api = CentralApi(context)
            val queued = db.rawQuery(
                "SELECT s.id,g.central_id,r.cemetery_id,s.latitude,s.longitude,s.accuracy,s.started_at FROM central_surveys s JOIN central_route_graves g ON g.grave_id=s.grave_id AND g.route_id=s.route_id JOIN central_routes r ON r.id=s.route_id WHERE s.send_requested=1 AND s.status IN ('queued','sending')",
                null).use { c -> buildList { while (c.moveToNext()) add(JSONObject()
                    .put("survey_id", c.getString(0)).put("grave_id", c.getString(1)).put("cemetery_id", c.getString(2))
                    .put("latitude", if (c.isNull(3)) null else c.getDouble(3)).put("longitude", if (c.isNull(4)) null else c.getDouble(4))
                    .put("accuracy", if (c.isNull(5)) null else c.getDouble(5)).put("started_at", c.getLong(6))) } }
            var sent = 0
            for (survey in queued) {
                val id = survey.getString("survey_id")
                db.execSQL("UPDATE central_surveys SET status='sending' WHERE id=?", arrayOf(id))
                try {
                    val photos = JSONArray()
                    db.rawQuery("SELECT p.photo_id,p.file_path,p.created_at,p.latitude,p.longitude FROM photos p JOIN central_photo_links l ON l.photo_id=p.photo_id WHERE l.survey_id=?", arrayOf(id)).use { c ->
                        while (c.moveToNext()) {
                            api.call("photo", JSONObject().put("survey_id", id).put("photo_id", c.getString(0))
                                .put("cemetery_id", survey.getString("cemetery_id")).put("created_at", c.getLong(2))
                                .put("data", Base64.encodeToString(File(c.getString(1)).readBytes(), Base64.NO_WRAP)))
                            photos.put(c.getString(0))
                        }
                    }
                    val answer = api.call("upload", survey.put("photos", photos))
                    db.execSQL("UPDATE central_surveys SET status='uploaded',send_requested=0,error=NULL,publication_status=? WHERE id=?",
                        arrayOf(answer.optString("publication_status", "received"), id))
                    sent++
                } catch (e: Exception) {
                    db.execSQL("UPDATE central_surveys SET status='queued',send_requested=0,error=? WHERE id=?",
                        arrayOf(e.message ?: "Feltöltési hiba.", id))
                }
            }
            return sent
        }
    }
}
