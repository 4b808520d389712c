/*
 * Takes photos of one grave with the back camera, saving each JPEG under the app's external
 * pictures directory and recording it in the survey database with the location fix from the moment
 * the shutter was pressed. onCreate checks the grave id and the central permission, then asks for
 * camera and fine-location access. Once the camera is allowed, location tracking and the CameraX
 * preview and capture use cases start. Each saved photo's id goes into sessionPhotoIds, so the
 * delete button can undo this session's shots newest first. A repeating one-second task refreshes
 * the GPS line and passes each fix to CentralStore.updateBest.
 */
package hu.zenmerio.felmeres.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import hu.zenmerio.felmeres.central.CentralStore
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.databinding.ActivityCameraBinding
import hu.zenmerio.felmeres.model.Photo
import hu.zenmerio.felmeres.util.LocationTracker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class CameraActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers must put a nonzero Long under this key, because onCreate treats 0 as missing and
         * closes the activity at once.
         */
        const val EXTRA_GRAVE_ID = "grave_id"
    }

    private lateinit var binding: ActivityCameraBinding
    private lateinit var db: SurveyDbHelper
    private lateinit var central: CentralStore
    private lateinit var locationTracker: LocationTracker

    private var graveId: Long = 0L
    /**
     * Stays null until the camera provider listener in startCamera runs, and takePhoto returns
     * without doing anything while it is null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Holds the ids inserted by this activity instance, in capture order, so deleteLastPhoto can
     * only remove photos taken here.
     */
    private val sessionPhotoIds = mutableListOf<String>()

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.CAMERA] != true) {
            toast("A fényképezéshez kameraengedély szükséges.")
            finish()
            return@registerForActivityResult
        }
        startLocationIfAllowed()
        startCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarPadding(binding.root)

        // Non-light appearance means light bar icons, which stay readable over the camera UI.
        WindowCompat.getInsetsController(window, binding.root).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        graveId = intent.getLongExtra(EXTRA_GRAVE_ID, 0L)
        if (graveId == 0L) {
            finish()
            return
        }

        db = SurveyDbHelper(this)
        central = CentralStore(this, db)
        // Any exception from either call shows its message and ends the activity before any
        // permission prompt, tracker or camera exists.
        try {
            central.ensureOpen(graveId)
            central.requirePermission(graveId)
        } catch (e: Exception) {
            toast(e.message ?: "Nincs érvényes jogosultság.")
            finish()
            return
        }
        showSurveyDatabase(binding.tvSurveyDatabase, central.routeFor(graveId))
        // The tracker is created only after the checks above, so refreshLocationText and onDestroy
        // test isInitialized to handle an early finish.
        locationTracker = LocationTracker(this)

        binding.btnCapture.setOnClickListener { takePhoto() }
        binding.btnDeleteLast.setOnClickListener { deleteLastPhoto() }
        binding.btnDone.setOnClickListener {
            if (sessionPhotoIds.isNotEmpty()) setResult(Activity.RESULT_OK)
            finish()
        }

        requestNeededPermissions()
        // Posting waits until the view is laid out, so the GPS line is filled before the first
        // one-second refresh.
        binding.previewView.post { refreshLocationText() }
    }

    /** Posts itself again every second until onPause removes it or the activity is finishing. */
    private val locationRefresh = object : Runnable {
        override fun run() {
            if (isFinishing) return
            refreshLocationText()
            binding.previewView.postDelayed(this, 1000L)
        }
    }

    override fun onResume() {
        super.onResume()
        binding.previewView.postDelayed(locationRefresh, 1000L)
    }

    override fun onPause() {
        binding.previewView.removeCallbacks(locationRefresh)
        super.onPause()
    }

    override fun onDestroy() {
        if (::locationTracker.isInitialized) locationTracker.stop()
        super.onDestroy()
    }

    private fun requestNeededPermissions() {
        // Only missing permissions are requested. Coarse location is never asked for here, though
        // it counts if it was already granted.
        val needed = buildList {
            if (ContextCompat.checkSelfPermission(this@CameraActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.CAMERA)
            if (ContextCompat.checkSelfPermission(
                    this@CameraActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        if (needed.isEmpty()) {
            startLocationIfAllowed()
            startCamera()
        } else {
            permissions.launch(needed.toTypedArray())
        }
    }

    private fun startLocationIfAllowed() {
        val allowed = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (allowed) locationTracker.start()
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so it can touch views and set imageCapture
        // safely. Calling unbindAll first clears any use cases from an earlier bind before these
        // two are attached.
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetRotation(binding.previewView.display.rotation)
                .build()
            try {
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageCapture
                )
            } catch (e: Exception) {
                toast("A kamera nem indítható: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // The central permission is checked again on every press, so one that stops being valid
        // while the screen is open blocks further shots.
        runCatching { central.requirePermission(graveId) }.onFailure {
            toast(it.message ?: "Nincs érvényes jogosultság.")
            return
        }
        // The limit counts every stored photo of the grave, not only this session's. For example,
        // 3 earlier photos plus 2 new ones reach 5 and block a sixth.
        if (db.getPhotos(graveId).size >= 5) {
            toast("Elérte az 5 képes korlátot. Előbb töröljön egy hibás képet.")
            return
        }
        val capture = imageCapture ?: return
        // The button stays disabled until a callback re-enables it, so only one capture is in
        // flight and the five-photo check cannot be passed by rapid taps.
        binding.btnCapture.isEnabled = false

        val captureStartMillis = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        val route = central.routeFor(graveId)
        // With no central route, files go under Zenmerio/<graveId>. With a route, the cemetery_id
        // and id values are parsed with UUID.fromString and written in canonical form before the
        // local grave id.
        val relativeDirectory = if (route == null) {
            "Zenmerio/$graveId"
        } else {
            val cemeteryId = UUID.fromString(route.getString("cemetery_id"))
            val centralGraveId = UUID.fromString(route.getString("id"))
            "Zenmerio/central/$cemeteryId/$centralGraveId/$graveId"
        }

        val dir = File(
            getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            relativeDirectory
        )
        dir.mkdirs()
        // Milliseconds separate shots taken within the same second, and Locale.US keeps the digits
        // ASCII. Grave 42 gives a name of the form S42_yyyyMMdd_HHmmss_SSS.jpg.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(captureStartMillis))
        val file = File(dir, "S${graveId}_${stamp}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        // The fix is taken at the press, not at save time, so the stored coordinates belong to the
        // moment of capture.
        val locationAtCapture: Location? = locationTracker.snapshot()

        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    try {
                        // Altitude and accuracy are stored only when the Location reports them,
                        // and null otherwise. Without any fix, all location fields are null.
                        db.insertPhoto(
                            Photo(
                                id,
                                graveId,
                                file.absolutePath,
                                captureStartMillis,
                                locationAtCapture?.latitude,
                                locationAtCapture?.longitude,
                                locationAtCapture
                                    ?.takeIf { it.hasAltitude() }
                                    ?.altitude,
                                locationAtCapture
                                    ?.takeIf { it.hasAccuracy() }
                                    ?.accuracy,
                                null
                            )
                        )
                        // The id is recorded only after the row exists, so deleteLastPhoto never
                        // targets a photo that failed to insert.
                        sessionPhotoIds += id
                        setResult(Activity.RESULT_OK)
                        binding.tvSessionCount.text =
                            "Ebben a fotózásban: ${sessionPhotoIds.size} kép"
                        binding.btnDeleteLast.isEnabled = true
                        binding.btnCapture.isEnabled = true
                        // An accuracy of 3.0 is shown as " • pontosság ±3.0 m", and a fix without
                        // accuracy adds nothing. Without a fix, the suffix says GPS is missing.
                        val accuracy = locationAtCapture
                            ?.let { if (it.hasAccuracy()) " • pontosság ±%.1f m".format(Locale.US, it.accuracy) else "" }
                            ?: " • GPS nélkül"
                        toast("Fotó elmentve$accuracy.")
                    } catch (e: Exception) {
                        // The JPEG is removed when the insert fails, so no file is left without a
                        // database row.
                        file.delete()
                        binding.btnCapture.isEnabled = true
                        toast("Mentési hiba: ${e.message}")
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // No row was written and the id is dropped; only the button is restored.
                    binding.btnCapture.isEnabled = true
                    toast("Fényképezési hiba: ${exception.message}")
                }
            }
        )
    }

    private fun deleteLastPhoto() {
        // deletePhoto returns a path, and the file is deleted only when that path is non-null.
        // Either way the id leaves the session list.
        val id = sessionPhotoIds.lastOrNull() ?: return
        db.deletePhoto(id)?.let { File(it).delete() }
        sessionPhotoIds.removeAt(sessionPhotoIds.lastIndex)
        binding.tvSessionCount.text = "Ebben a fotózásban: ${sessionPhotoIds.size} kép"
        binding.btnDeleteLast.isEnabled = sessionPhotoIds.isNotEmpty()
        toast("Az utolsó fotó törölve.")
    }

    private fun refreshLocationText() {
        if (!::locationTracker.isInitialized) return
        val location = locationTracker.snapshot()
        // Each available fix is offered to central.updateBest, and its failures are swallowed so
        // the display keeps updating.
        location?.let { runCatching { central.updateBest(graveId, it) } }
        binding.tvLocation.text = if (location == null) {
            "GPS: nincs még helyadat"
        } else {
            // For example, 1.5, 2.25 with altitude 120 and accuracy 5 give "GPS: 1.500000,
            // 2.250000 • 120.0 m • ±5.0 m".
            val altitude = if (location.hasAltitude()) " • %.1f m".format(Locale.US, location.altitude) else ""
            val accuracy = if (location.hasAccuracy()) " • ±%.1f m".format(Locale.US, location.accuracy) else ""
            "GPS: %.6f, %.6f%s%s".format(Locale.US, location.latitude, location.longitude, altitude, accuracy)
        }
    }

    /**
     * Every message uses LENGTH_LONG, so errors stay on screen long enough to read.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
