/*
 * Binds the sheet_languages layout: a LinearLayout root with the languagesTitle text, the
 * languageRows container and the languageAdd layout. inflate inflates the layout, optionally adds
 * it to a parent, and calls bind. bind resolves languageAdd, languageRows and languagesTitle in
 * that order and throws a NullPointerException with the resource name of the first one missing.
 * languageAdd and languageRows are both typed LinearLayout, so a view of another class under
 * either id makes bind throw ClassCastException.
 */
package se.fennotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.fennotra.app.R;

public final class SheetLanguagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout languageAdd;

  @NonNull
  public final LinearLayout languageRows;

  @NonNull
  public final TextView languagesTitle;

  private SheetLanguagesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout languageAdd,
      @NonNull LinearLayout languageRows, @NonNull TextView languagesTitle) {
    this.rootView = rootView;
    this.languageAdd = languageAdd;
    this.languageRows = languageRows;
    this.languagesTitle = languagesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLanguagesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means layout attributes on the root are not turned into
    // LayoutParams until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetLanguagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_languages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetLanguagesBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.languageAdd;
      LinearLayout languageAdd = ViewBindings.findChildViewById(rootView, id);
      if (languageAdd == null) {
        break missingId;
      }

      id = R.id.languageRows;
      LinearLayout languageRows = ViewBindings.findChildViewById(rootView, id);
      if (languageRows == null) {
        break missingId;
      }

      id = R.id.languagesTitle;
      TextView languagesTitle = ViewBindings.findChildViewById(rootView, id);
      if (languagesTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups returned non-null; rootView must be a LinearLayout for
      // this cast to pass.
      return new SheetLanguagesBinding((LinearLayout) rootView, languageAdd, languageRows,
          languagesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
