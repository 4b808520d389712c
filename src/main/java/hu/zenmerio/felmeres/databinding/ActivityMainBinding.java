/*
 * Wraps the main screen's layout, a ScrollView root holding six buttons, a LinearLayout section
 * and a status text view, in one object with a typed field per view. Inflation through either
 * inflate overload always finishes in bind, and callers with a ready view can call bind directly.
 * bind checks that all eight views exist before constructing the holder. If one is missing, it
 * throws a NullPointerException that names the first absent view's id.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.zenmerio.felmeres.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnAck;

    @NonNull
    public final Button btnCentral;

    @NonNull
    public final Button btnExport;

    @NonNull
    public final Button btnImport;

    @NonNull
    public final Button btnLegacy;

    @NonNull
    public final Button btnStart;

    /**
     * Container for the buttons grouped under this section; it is bound like any other view, so it
     * must be present even when hidden.
     */
    @NonNull
    public final LinearLayout legacySection;

    @NonNull
    public final TextView tvStatus;

    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAck,
                                @NonNull Button btnCentral, @NonNull Button btnExport, @NonNull Button btnImport,
                                @NonNull Button btnLegacy, @NonNull Button btnStart,
                                @NonNull LinearLayout legacySection, @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnAck = btnAck;
        this.btnCentral = btnCentral;
        this.btnExport = btnExport;
        this.btnImport = btnImport;
        this.btnLegacy = btnLegacy;
        this.btnStart = btnStart;
        this.legacySection = legacySection;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attachment; the root's layout_ attributes then have no
        // parent to apply to and are ignored.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so root is always the ScrollView. Attaching when asked is a
        // separate addView call that needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // The label lets any failed lookup jump straight past the constructor call to the error
        // code. Because id is assigned before each search, it names the view that was missing;
        // with btnImport and tvStatus both absent, btnImport is reported.
        missingId: {
            id = R.id.btnAck;
            Button btnAck = ViewBindings.findChildViewById(rootView, id);
            if (btnAck == null) {
                break missingId;
            }

            id = R.id.btnCentral;
            Button btnCentral = ViewBindings.findChildViewById(rootView, id);
            if (btnCentral == null) {
                break missingId;
            }

            id = R.id.btnExport;
            Button btnExport = ViewBindings.findChildViewById(rootView, id);
            if (btnExport == null) {
                break missingId;
            }

            id = R.id.btnImport;
            Button btnImport = ViewBindings.findChildViewById(rootView, id);
            if (btnImport == null) {
                break missingId;
            }

            id = R.id.btnLegacy;
            Button btnLegacy = ViewBindings.findChildViewById(rootView, id);
            if (btnLegacy == null) {
                break missingId;
            }

            id = R.id.btnStart;
            Button btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.legacySection;
            LinearLayout legacySection = ViewBindings.findChildViewById(rootView, id);
            if (legacySection == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // Runs only after all eight views were found; the cast throws ClassCastException if
            // bind was given a root that is not a ScrollView.
            return new ActivityMainBinding((ScrollView) rootView, btnAck, btnCentral, btnExport,
                    btnImport, btnLegacy, btnStart, legacySection, tvStatus);
        }
        // getResourceName renders the id as package:type/entry, e.g.
        // hu.zenmerio.felmeres:id/btnImport.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
