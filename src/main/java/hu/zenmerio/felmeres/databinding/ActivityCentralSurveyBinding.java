/*
 * Binds the central survey screen, a ScrollView root, to fourteen typed fields: six buttons, two
 * check boxes, one text input, one status text view and five LinearLayouts. The five layouts act
 * as containers the screen fills or shows at run time, so they are kept as plain LinearLayout
 * references. Every path, whether the caller inflates through either inflate overload or already
 * has a root view, goes through bind. bind resolves all fourteen ids in order and constructs the
 * holder only once every one is found; otherwise it fails fast with the name of the first missing
 * view.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.zenmerio.felmeres.R;

public final class ActivityCentralSurveyBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button activatePhone;

    /**
     * Holds the activation controls; typed as LinearLayout, so the matching layout element must be
     * a LinearLayout or a subclass, or the assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final LinearLayout activation;

    /**
     * Free-text input read by whoever handles activatePhone; its contents are not checked here.
     */
    @NonNull
    public final EditText activationCode;

    @NonNull
    public final Button checkUpdate;

    @NonNull
    public final Button composeRoute;

    @NonNull
    public final Button refreshPermissions;

    @NonNull
    public final LinearLayout routeActions;

    @NonNull
    public final LinearLayout routeCards;

    @NonNull
    public final LinearLayout savedRoutes;

    @NonNull
    public final TextView status;

    @NonNull
    public final LinearLayout uploadErrors;

    /**
     * Check box state is not read or stored here; callers query it from this reference when
     * needed.
     */
    @NonNull
    public final CheckBox uploadImmediately;

    @NonNull
    public final Button uploadPending;

    @NonNull
    public final CheckBox wifiOnly;

    private ActivityCentralSurveyBinding(@NonNull ScrollView rootView, @NonNull Button activatePhone,
                                         @NonNull LinearLayout activation, @NonNull EditText activationCode,
                                         @NonNull Button checkUpdate, @NonNull Button composeRoute,
                                         @NonNull Button refreshPermissions, @NonNull LinearLayout routeActions,
                                         @NonNull LinearLayout routeCards, @NonNull LinearLayout savedRoutes,
                                         @NonNull TextView status, @NonNull LinearLayout uploadErrors,
                                         @NonNull CheckBox uploadImmediately, @NonNull Button uploadPending,
                                         @NonNull CheckBox wifiOnly) {
        this.rootView = rootView;
        this.activatePhone = activatePhone;
        this.activation = activation;
        this.activationCode = activationCode;
        this.checkUpdate = checkUpdate;
        this.composeRoute = composeRoute;
        this.refreshPermissions = refreshPermissions;
        this.routeActions = routeActions;
        this.routeCards = routeCards;
        this.savedRoutes = savedRoutes;
        this.status = status;
        this.uploadErrors = uploadErrors;
        this.uploadImmediately = uploadImmediately;
        this.uploadPending = uploadPending;
        this.wifiOnly = wifiOnly;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCentralSurveyBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflating with no parent and no attachment. Without a parent the root's
        // layout_ attributes are ignored, so use the three-argument form when the ScrollView must
        // size itself within a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCentralSurveyBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is never attached during inflation, so the returned root is always the
        // ScrollView itself. If attachToParent is true, the explicit addView below needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_central_survey, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCentralSurveyBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the id before searching, so breaking out keeps the id of the view that
        // was not found. Order follows the field list, so if routeCards and wifiOnly are both
        // missing, the message names routeCards and wifiOnly is never looked up.
        missingId: {
            id = R.id.activatePhone;
            Button activatePhone = ViewBindings.findChildViewById(rootView, id);
            if (activatePhone == null) {
                break missingId;
            }

            id = R.id.activation;
            // The generic lookup infers its type from the variable. A view with this id but of
            // another type makes the assignment throw ClassCastException, not the missing-view
            // error.
            LinearLayout activation = ViewBindings.findChildViewById(rootView, id);
            if (activation == null) {
                break missingId;
            }

            id = R.id.activationCode;
            EditText activationCode = ViewBindings.findChildViewById(rootView, id);
            if (activationCode == null) {
                break missingId;
            }

            id = R.id.checkUpdate;
            Button checkUpdate = ViewBindings.findChildViewById(rootView, id);
            if (checkUpdate == null) {
                break missingId;
            }

            id = R.id.composeRoute;
            Button composeRoute = ViewBindings.findChildViewById(rootView, id);
            if (composeRoute == null) {
                break missingId;
            }

            id = R.id.refreshPermissions;
            Button refreshPermissions = ViewBindings.findChildViewById(rootView, id);
            if (refreshPermissions == null) {
                break missingId;
            }

            id = R.id.routeActions;
            LinearLayout routeActions = ViewBindings.findChildViewById(rootView, id);
            if (routeActions == null) {
                break missingId;
            }

            id = R.id.routeCards;
            LinearLayout routeCards = ViewBindings.findChildViewById(rootView, id);
            if (routeCards == null) {
                break missingId;
            }

            id = R.id.savedRoutes;
            LinearLayout savedRoutes = ViewBindings.findChildViewById(rootView, id);
            if (savedRoutes == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.uploadErrors;
            LinearLayout uploadErrors = ViewBindings.findChildViewById(rootView, id);
            if (uploadErrors == null) {
                break missingId;
            }

            id = R.id.uploadImmediately;
            CheckBox uploadImmediately = ViewBindings.findChildViewById(rootView, id);
            if (uploadImmediately == null) {
                break missingId;
            }

            id = R.id.uploadPending;
            Button uploadPending = ViewBindings.findChildViewById(rootView, id);
            if (uploadPending == null) {
                break missingId;
            }

            id = R.id.wifiOnly;
            CheckBox wifiOnly = ViewBindings.findChildViewById(rootView, id);
            if (wifiOnly == null) {
                break missingId;
            }

            // Only reachable when all fourteen lookups returned non-null views. Casting the root
            // means bind must get the ScrollView at the top of this layout, not a child or
            // wrapper.
            return new ActivityCentralSurveyBinding((ScrollView) rootView, activatePhone, activation,
                    activationCode, checkUpdate, composeRoute, refreshPermissions, routeActions,
                    routeCards, savedRoutes, status, uploadErrors, uploadImmediately, uploadPending,
                    wifiOnly);
        }
        // Converts the recorded id to package:type/entry form for the message, e.g.
        // hu.zenmerio.felmeres:id/routeCards.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
