/*
 * Wraps the inflated survey screen layout and holds typed references to its root LinearLayout and
 * fifteen child views: five buttons, a photo list, a progress bar, a scroll container and seven
 * text views. Callers can inflate the layout through either inflate overload, and both end in
 * bind, or they can pass an already inflated view straight to bind. bind looks up each required
 * child by id in a fixed order and stops at the first one it cannot find, so a constructed binding
 * never holds a null view.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.zenmerio.felmeres.R;

public final class ActivitySurveyBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind casts the passed view to LinearLayout, so a root
   * of any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCamera;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final Button btnDeletePhoto;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPrev;

  @NonNull
  public final ListView listPhotos;

  @NonNull
  public final ProgressBar progressSurvey;

  @NonNull
  public final NestedScrollView surveyContent;

  @NonNull
  public final TextView tvDeceased;

  @NonNull
  public final TextView tvDetails;

  @NonNull
  public final TextView tvGraveCode;

  @NonNull
  public final TextView tvPhotoInfo;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvPublication;

  @NonNull
  public final TextView tvSurveyDatabase;

  /**
   * Private, so instances come only from bind, after every argument has been found non-null.
   */
  private ActivitySurveyBinding(@NonNull LinearLayout rootView, @NonNull Button btnCamera,
      @NonNull Button btnComplete, @NonNull Button btnDeletePhoto, @NonNull Button btnNext,
      @NonNull Button btnPrev, @NonNull ListView listPhotos, @NonNull ProgressBar progressSurvey,
      @NonNull NestedScrollView surveyContent, @NonNull TextView tvDeceased,
      @NonNull TextView tvDetails, @NonNull TextView tvGraveCode, @NonNull TextView tvPhotoInfo,
      @NonNull TextView tvProgress, @NonNull TextView tvPublication,
      @NonNull TextView tvSurveyDatabase) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.btnComplete = btnComplete;
    this.btnDeletePhoto = btnDeletePhoto;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.listPhotos = listPhotos;
    this.progressSurvey = progressSurvey;
    this.surveyContent = surveyContent;
    this.tvDeceased = tvDeceased;
    this.tvDetails = tvDetails;
    this.tvGraveCode = tvGraveCode;
    this.tvPhotoInfo = tvPhotoInfo;
    this.tvProgress = tvProgress;
    this.tvPublication = tvPublication;
    this.tvSurveyDatabase = tvSurveyDatabase;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySurveyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes have no parent to turn them into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySurveyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so parent only supplies LayoutParams and the returned view is
    // the layout root, not the parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_survey, parent, false);
    // Passing true with a null parent ends in a NullPointerException at addView, so callers asking
    // to attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches below rootView for each id, so rootView must be the root of this
   * layout or a view holding the same ids.
   */
  @NonNull
  public static ActivitySurveyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the id currently being looked up, and each null result breaks out of this labelled
    // block before the constructor runs; e.g. if btnNext is absent, btnCamera, btnComplete and
    // btnDeletePhoto are found, id stays R.id.btnNext, and control falls through to the throw
    // below.
    missingId: {
      id = R.id.btnCamera;
      Button btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.btnDeletePhoto;
      Button btnDeletePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnDeletePhoto == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.listPhotos;
      ListView listPhotos = ViewBindings.findChildViewById(rootView, id);
      if (listPhotos == null) {
        break missingId;
      }

      id = R.id.progressSurvey;
      ProgressBar progressSurvey = ViewBindings.findChildViewById(rootView, id);
      if (progressSurvey == null) {
        break missingId;
      }

      id = R.id.surveyContent;
      NestedScrollView surveyContent = ViewBindings.findChildViewById(rootView, id);
      if (surveyContent == null) {
        break missingId;
      }

      id = R.id.tvDeceased;
      TextView tvDeceased = ViewBindings.findChildViewById(rootView, id);
      if (tvDeceased == null) {
        break missingId;
      }

      id = R.id.tvDetails;
      TextView tvDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      id = R.id.tvGraveCode;
      TextView tvGraveCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGraveCode == null) {
        break missingId;
      }

      id = R.id.tvPhotoInfo;
      TextView tvPhotoInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoInfo == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvPublication;
      TextView tvPublication = ViewBindings.findChildViewById(rootView, id);
      if (tvPublication == null) {
        break missingId;
      }

      id = R.id.tvSurveyDatabase;
      TextView tvSurveyDatabase = ViewBindings.findChildViewById(rootView, id);
      if (tvSurveyDatabase == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded.
      return new ActivitySurveyBinding((LinearLayout) rootView, btnCamera, btnComplete,
          btnDeletePhoto, btnNext, btnPrev, listPhotos, progressSurvey, surveyContent, tvDeceased,
          tvDetails, tvGraveCode, tvPhotoInfo, tvProgress, tvPublication, tvSurveyDatabase);
    }
    // Turns the id that failed into its full resource name, in package:id/name form, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no catch, and a layout missing any
    // required view fails at bind time instead of at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
