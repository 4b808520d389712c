/*
 * Binds the item_central_survey_action layout, whose root is itself a Button, so the binding holds
 * only that button, returns it from getRoot and does no child lookups.
 */
package hu.zenmerio.felmeres.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import hu.zenmerio.felmeres.R;

public final class ItemCentralSurveyActionBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private ItemCentralSurveyActionBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCentralSurveyActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCentralSurveyActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the Button is returned rather than the parent; the attach that
    // follows needs a non-null parent.
    View root = inflater.inflate(R.layout.item_central_survey_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCentralSurveyActionBinding bind(@NonNull View rootView) {
    // Rejects null explicitly despite the annotation, naming the parameter in the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a Button.
    return new ItemCentralSurveyActionBinding((Button) rootView);
  }
}
