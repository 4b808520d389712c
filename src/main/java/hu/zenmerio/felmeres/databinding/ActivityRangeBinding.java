/*
 * Binds the range screen, a ScrollView holding two spinners, a count text view and one button, to
 * typed fields. inflate and bind both end by finding all four views by id, and the holder is built
 * only when none is missing. A missing view produces a NullPointerException naming its resource.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.zenmerio.felmeres.R;

public final class ActivityRangeBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnBegin;

    @NonNull
    public final Spinner spEnd;

    @NonNull
    public final Spinner spStart;

    @NonNull
    public final TextView tvCount;

    private ActivityRangeBinding(@NonNull ScrollView rootView, @NonNull Button btnBegin,
                                 @NonNull Spinner spEnd, @NonNull Spinner spStart, @NonNull TextView tvCount) {
        this.rootView = rootView;
        this.btnBegin = btnBegin;
        this.spEnd = spEnd;
        this.spStart = spStart;
        this.tvCount = tvCount;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRangeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's layout_ attributes are ignored.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRangeBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches during inflation, so the result is always the layout root; attachToParent
        // true requires a non-null parent for the addView below.
        View root = inflater.inflate(R.layout.activity_range, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRangeBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run as btnBegin, spEnd, spStart, tvCount, and id is updated before each. If both
        // spinners are missing, spEnd is reported, because the block exits at the first failure.
        missingId: {
            id = R.id.btnBegin;
            Button btnBegin = ViewBindings.findChildViewById(rootView, id);
            if (btnBegin == null) {
                break missingId;
            }

            id = R.id.spEnd;
            Spinner spEnd = ViewBindings.findChildViewById(rootView, id);
            if (spEnd == null) {
                break missingId;
            }

            id = R.id.spStart;
            Spinner spStart = ViewBindings.findChildViewById(rootView, id);
            if (spStart == null) {
                break missingId;
            }

            id = R.id.tvCount;
            TextView tvCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCount == null) {
                break missingId;
            }

            // The cast requires the view given to bind to be the ScrollView root.
            return new ActivityRangeBinding((ScrollView) rootView, btnBegin, spEnd, spStart, tvCount);
        }
        // Turns the id into package:type/entry form, e.g. hu.zenmerio.felmeres:id/spEnd.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
