package hu.zenmerio.felmeres

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.device.ShadowImageCapture
import hu.zenmerio.felmeres.device.ShadowProcessCameraProvider
import hu.zenmerio.felmeres.model.Grave
import hu.zenmerio.felmeres.ui.CameraActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProcessCameraProvider::class, ShadowImageCapture::class])
class CameraTest {
    @Test
    fun photoIsSavedWithPositionAndLastIsDeleted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val db = SurveyDbHelper(app)
        db.replaceGraves(listOf(Grave(5, 1, "C-1", "Tóth Ede", "", "", 0)))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val camera = Robolectric.buildActivity(CameraActivity::class.java,
            Intent(app, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_GRAVE_ID, 5L)).setup().get()
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.1; longitude = 19.2; accuracy = 3f; time = System.currentTimeMillis()
        })
        ShadowLooper.idleMainLooper()
        camera.findViewById<Button>(R.id.btnCapture).performClick()
        ShadowLooper.idleMainLooper()
        val photo = db.getPhotos(5).single()
        assertEquals(47.1, photo.latitude!!, 1e-9)
        assertTrue(File(photo.filePath).length() > 0)
        camera.findViewById<Button>(R.id.btnDeleteLast).performClick()
        assertTrue(db.getPhotos(5).isEmpty())
        assertFalse(File(photo.filePath).exists())
    }
}
