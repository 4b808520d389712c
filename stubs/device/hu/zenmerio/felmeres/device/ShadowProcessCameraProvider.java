// Device stand-in: there is no camera under Robolectric, so CameraX's provider binds nothing and
// hands itself out at once (used by tests and the start command through @Config(shadows)).
package hu.zenmerio.felmeres.device;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {
    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return null;
    }

    @Implementation
    protected void unbindAll() {
    }
}
