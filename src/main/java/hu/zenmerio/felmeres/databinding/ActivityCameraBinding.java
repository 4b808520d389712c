/*
 * Gives the camera screen typed access to its views: a FrameLayout root holding a CameraX
 * PreviewView, three buttons and three text views. Both inflate overloads end in bind, which finds
 * each view by id and builds the holder only if all seven are present. When any view is absent,
 * bind throws a NullPointerException instead of returning, so a holder never carries an unset
 * field.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.zenmerio.felmeres.R;

public final class ActivityCameraBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnCapture;

    @NonNull
    public final Button btnDeleteLast;

    @NonNull
    public final Button btnDone;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final TextView tvLocation;

    @NonNull
    public final TextView tvSessionCount;

    @NonNull
    public final TextView tvSurveyDatabase;

    private ActivityCameraBinding(@NonNull FrameLayout rootView, @NonNull Button btnCapture,
                                  @NonNull Button btnDeleteLast, @NonNull Button btnDone, @NonNull PreviewView previewView,
                                  @NonNull TextView tvLocation, @NonNull TextView tvSessionCount,
                                  @NonNull TextView tvSurveyDatabase) {
        this.rootView = rootView;
        this.btnCapture = btnCapture;
        this.btnDeleteLast = btnDeleteLast;
        this.btnDone = btnDone;
        this.previewView = previewView;
        this.tvLocation = tvLocation;
        this.tvSessionCount = tvSessionCount;
        this.tvSurveyDatabase = tvSurveyDatabase;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, LayoutInflater has no parent to build layout params from, so the
        // root element's layout_ attributes are dropped.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the returned view is the layout root rather than the
        // parent. Attaching then happens by hand, which needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCameraBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so a break out of this block leaves it holding the missing
        // view's id. Lookups run in field order: if btnDone and tvLocation are both absent,
        // btnDone is reported.
        missingId: {
            id = R.id.btnCapture;
            Button btnCapture = ViewBindings.findChildViewById(rootView, id);
            if (btnCapture == null) {
                break missingId;
            }

            id = R.id.btnDeleteLast;
            Button btnDeleteLast = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteLast == null) {
                break missingId;
            }

            id = R.id.btnDone;
            Button btnDone = ViewBindings.findChildViewById(rootView, id);
            if (btnDone == null) {
                break missingId;
            }

            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.tvLocation;
            TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvLocation == null) {
                break missingId;
            }

            id = R.id.tvSessionCount;
            TextView tvSessionCount = ViewBindings.findChildViewById(rootView, id);
            if (tvSessionCount == null) {
                break missingId;
            }

            id = R.id.tvSurveyDatabase;
            TextView tvSurveyDatabase = ViewBindings.findChildViewById(rootView, id);
            if (tvSurveyDatabase == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; the cast throws ClassCastException if the
            // given root is not a FrameLayout.
            return new ActivityCameraBinding((FrameLayout) rootView, btnCapture, btnDeleteLast,
                    btnDone, previewView, tvLocation, tvSessionCount, tvSurveyDatabase);
        }
        // getResourceName gives package:type/entry form, e.g. hu.zenmerio.felmeres:id/btnDone, so
        // the message names the view rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
