/*
 * Steps through the graves of the chosen range (extras from, to, index; without them the whole
 * list), shows each grave's data, database and photos, and opens the camera for the current one.
 * Photo counts are read again whenever the screen returns from the camera.
 */
package hu.zenmerio.felmeres.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.central.UploadJobs
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.databinding.ActivitySurveyBinding
import hu.zenmerio.felmeres.model.Grave
import java.io.File

class SurveyActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySurveyBinding
    private lateinit var db: SurveyDbHelper
    private lateinit var central: CentralStore
    private lateinit var graves: List<Grave>
    private var from = 0
    private var to = 0
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySurveyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarPadding(binding.root)
        db = SurveyDbHelper(this)
        central = CentralStore(this, db)
        graves = db.getAllGraves()
        if (graves.isEmpty()) { finish(); return }
        from = intent.getIntExtra("from", 0).coerceIn(0, graves.lastIndex)
        to = intent.getIntExtra("to", graves.lastIndex).coerceIn(from, graves.lastIndex)
        index = (savedInstanceState?.getInt("index") ?: intent.getIntExtra("index", from)).coerceIn(from, to)
        binding.btnPrev.setOnClickListener { index--; show() }
        binding.btnNext.setOnClickListener { index++; show() }
        binding.btnCamera.setOnClickListener {
            startActivity(Intent(this, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_GRAVE_ID, graves[index].graveId))
        }
        binding.btnDeletePhoto.setOnClickListener {
            val photo = db.getPhotos(graves[index].graveId).lastOrNull() ?: return@setOnClickListener
            runCatching { db.deletePhoto(photo.photoId)?.let { File(it).delete() } }
                .onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
            show()
        }
        // With "Azonnali feltöltés" on (the default), every open central survey with photos goes to
        // the upload queue; the walk ends either way.
        binding.btnComplete.setOnClickListener {
            val immediate = getSharedPreferences("central_settings", MODE_PRIVATE).getBoolean("immediate", true)
            if (immediate && central.requestUpload() > 0) UploadJobs.schedule(this, true)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::graves.isInitialized && graves.isNotEmpty()) show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", index)
    }

    private fun show() {
        val grave = graves[index]
        binding.tvProgress.text = "${index - from + 1} / ${to - from + 1}"
        binding.progressSurvey.max = to - from + 1
        binding.progressSurvey.progress = index - from + 1
        binding.tvGraveCode.text = grave.graveCode
        binding.tvDeceased.text = grave.deceasedDisplay
        binding.tvDetails.text = "Méret: ${grave.sizeText} · Típus: ${grave.graveType} · Meglévő fotók: ${grave.existingPhotoCount}"
        showSurveyDatabase(binding.tvSurveyDatabase, central.routeFor(grave.graveId))
        val publication = central.publicationStatus(grave.graveId)
        binding.tvPublication.visibility = if (publication == null) View.GONE else View.VISIBLE
        binding.tvPublication.text = "Közzététel: $publication"
        val photos = db.getPhotos(grave.graveId)
        binding.tvPhotoInfo.text = "Új fotók: ${photos.size} / 5"
        binding.listPhotos.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, photos.map { File(it.filePath).name })
        binding.btnDeletePhoto.isEnabled = photos.isNotEmpty()
        binding.btnPrev.isEnabled = index > from
        binding.btnNext.isEnabled = index < to
        binding.surveyContent.scrollTo(0, 0)
    }
}
