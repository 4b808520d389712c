/*
 * Main screen that opens the survey workflow and, in a section that can be shown or hidden, the
 * older file-based exchange: loading a survey package, exporting results and loading an
 * acknowledgement that deletes photos. Each file action goes the same way: a picker returns a URI,
 * runBusy moves the work off the UI thread, where the location is remembered and SurveyPackage
 * does the work with the shared database helper, and then a toast and refreshStatus run back on
 * the UI thread. The section's visibility is kept across recreation through the saved instance
 * state, and the status text is only refreshed while the section is visible.
 */
package hu.zenmerio.felmeres.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import hu.zenmerio.felmeres.central.CentralActivity
import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.central.CentralUpdate
import hu.zenmerio.felmeres.central.UploadJobs
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.databinding.ActivityMainBinding
import hu.zenmerio.felmeres.util.PickerLocations
import hu.zenmerio.felmeres.util.SurveyPackage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate; the launcher callbacks and click handlers all read it, so they rely on
     * onCreate having run first.
     */
    private lateinit var db: SurveyDbHelper

    /**
     * The launchers are registered as property initializers because registerForActivityResult must
     * be called before the activity reaches the started state. A null URI means the picker was
     * cancelled.
     */
    private val importSurvey: ActivityResultLauncher<Array<String>> = registerForActivityResult(PickerLocations.OpenDocument(PickerLocations.Purpose.SURVEY)) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        runBusy {
            PickerLocations.remember(this, PickerLocations.Purpose.SURVEY, uri)
            val result = SurveyPackage.importSurvey(this, uri, db)
            // Reached only if the import did not throw; on an exception runBusy shows the message
            // instead, and the counts are not refreshed.
            runOnUiThread {
                Toast.makeText(this, "${result.graveCount} sír betöltve.", Toast.LENGTH_LONG).show()
                refreshStatus()
            }
        }
    }

    private val exportResults: ActivityResultLauncher<String> = registerForActivityResult(PickerLocations.CreateDocument(PickerLocations.Purpose.RESULTS, "application/zip")) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        runBusy {
            PickerLocations.remember(this, PickerLocations.Purpose.RESULTS, uri)
            val result = SurveyPackage.exportResults(this, uri, db)
            runOnUiThread {
                // exportResults returns a pair whose second value is the photo count and whose
                // first value is shown after "Export:".
                Toast.makeText(this, "${result.second} fotó exportálva. Export: ${result.first}", Toast.LENGTH_LONG).show()
                refreshStatus()
            }
        }
    }

    private val importAck: ActivityResultLauncher<Array<String>> = registerForActivityResult(PickerLocations.OpenDocument(PickerLocations.Purpose.ACK)) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        runBusy {
            PickerLocations.remember(this, PickerLocations.Purpose.ACK, uri)
            val result = SurveyPackage.importAckAndDelete(this, uri, db)
            runOnUiThread {
                Toast.makeText(this, "${result.deletedCount} visszaigazolt fotó törölve a telefonról.", Toast.LENGTH_LONG).show()
                refreshStatus()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarPadding(binding.root)

        db = SurveyDbHelper(this)
        // On a fresh start there is no bundle, so the section starts hidden; after a rotation the
        // flag written in onSaveInstanceState brings back the earlier state.
        val legacySectionWasVisible = savedInstanceState?.getBoolean("legacySectionVisible") ?: false
        showLegacySection(legacySectionWasVisible)

        binding.btnLegacy.setOnClickListener {
            showLegacySection(binding.legacySection.visibility != LinearLayout.VISIBLE)
        }

        binding.btnImport.setOnClickListener {
            // A new survey must not be loaded while photos of the previous one are still on the phone
            if (db.getLegacyPhotos().isNotEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle("Van még telefonon készült fotó")
                    .setMessage("Új sírlista betöltése előtt exportáld a jelenlegi fotókat, és csak a PC sikeres átvétele után töröld őket. Így nem keveredik két felmérés.")
                    .setPositiveButton("Rendben", null)
                    .show()
                return@setOnClickListener
            }
            // octet-stream is also accepted so that packages the provider does not report as zip
            // can still be picked.
            importSurvey.launch(arrayOf("application/zip", "application/octet-stream"))
        }

        binding.btnStart.setOnClickListener {
            // Called before the grave check, so it runs even when no package is loaded.
            CentralStore(this, db).selectRoute("")
            if (db.getAllGraves().isEmpty()) {
                toast("Előbb tölts be egy felmérési csomagot.")
            } else {
                startActivity(Intent(this, RangeActivity::class.java))
            }
        }

        binding.btnExport.setOnClickListener {
            if (db.getLegacyPhotos().isEmpty()) {
                toast("Még nincs fájlosan exportálható fotó. A központi felmérést a Központi felmérés ablakból töltse fel.")
            } else {
                // Locale.US keeps the digits of the timestamp plain ASCII whatever the device
                // language is, so the suggested file name has a fixed shape.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                exportResults.launch("Zenmerio_Eredmeny_$stamp.zip")
            }
        }

        binding.btnCentral.setOnClickListener {
            startActivity(Intent(this, CentralActivity::class.java))
        }

        // Both run on every creation of this activity, including recreation after a configuration
        // change.
        UploadJobs.schedule(this)
        CentralUpdate.check(this)

        binding.btnAck.setOnClickListener {
            importAck.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
        }
    }

    override fun onResume() {
        super.onResume()
        // The status text is only visible inside the section, so the database queries are skipped
        // while it is hidden.
        if (binding.legacySection.visibility == LinearLayout.VISIBLE) {
            refreshStatus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("legacySectionVisible", binding.legacySection.visibility == LinearLayout.VISIBLE)
    }

    private fun showLegacySection(visible: Boolean) {
        binding.legacySection.visibility = if (visible) LinearLayout.VISIBLE else LinearLayout.GONE
        binding.btnLegacy.text = if (visible) "Korábbi fájlos adatcsere bezárása" else "Korábbi fájlos adatcsere megnyitása"
        if (visible) refreshStatus()
    }

    private fun refreshStatus() {
        val graves = db.countLegacyGraves()
        val photos = db.getLegacyPhotos().size
        // A grave count of zero wins, so photos still on the phone are not mentioned when no list
        // is loaded.
        binding.tvStatus.text = if (graves == 0) {
            "Nincs betöltött sírlista."
        } else {
            "Betöltve: $graves sír. Telefonon készült fotók: $photos."
        }
    }

    // Runs the block on a background thread and shows any failure as a toast
    private fun runBusy(block: () -> Unit) {
        Thread {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught, and the toast has to be posted to the UI thread. A
                // failure with no message shows the class name.
                runOnUiThread { toast(e.message ?: e.javaClass.simpleName) }
            }
        }.start()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

}
