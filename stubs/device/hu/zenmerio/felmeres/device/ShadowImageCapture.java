// Device stand-in: the "camera" of ImageCapture writes a small solid grey JPEG to the requested
// file and reports it saved, as a real capture would.
package hu.zenmerio.felmeres.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import androidx.camera.core.ImageCapture;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageCapture.class)
public class ShadowImageCapture {
    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
            ImageCapture.OnImageSavedCallback callback) {
        File file = options.getFile();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
    }
}
