/*
 * Binds one language row from row_language: a LinearLayout root holding the languageBadge and
 * languageCheck images and the languageName text. inflate creates the row, optionally adds it to a
 * parent, and calls bind. bind resolves the three ids in that order and throws a
 * NullPointerException naming the first one absent. The fields are final and set once, so a
 * binding stays tied to the single row it was built from.
 */
package se.fennotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.fennotra.app.R;

public final class RowLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView languageBadge;

  @NonNull
  public final ImageView languageCheck;

  @NonNull
  public final TextView languageName;

  private RowLanguageBinding(@NonNull LinearLayout rootView, @NonNull ImageView languageBadge,
      @NonNull ImageView languageCheck, @NonNull TextView languageName) {
    this.rootView = rootView;
    this.languageBadge = languageBadge;
    this.languageCheck = languageCheck;
    this.languageName = languageName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true and a null parent, addView below throws a NullPointerException.
    // With false, the parent only shapes the row's LayoutParams, and the row stays detached.
    View root = inflater.inflate(R.layout.row_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLanguageBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.languageBadge;
      // If a view with this id exists but is not an ImageView, the assignment throws
      // ClassCastException instead of breaking out to the missing-view error.
      ImageView languageBadge = ViewBindings.findChildViewById(rootView, id);
      if (languageBadge == null) {
        break missingId;
      }

      id = R.id.languageCheck;
      ImageView languageCheck = ViewBindings.findChildViewById(rootView, id);
      if (languageCheck == null) {
        break missingId;
      }

      id = R.id.languageName;
      TextView languageName = ViewBindings.findChildViewById(rootView, id);
      if (languageName == null) {
        break missingId;
      }

      return new RowLanguageBinding((LinearLayout) rootView, languageBadge, languageCheck,
          languageName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
