/*
 * Binds the sheet_bookmarks layout: a LinearLayout root with the sheetTitle and sheetNote text
 * views and the sheetRows container. bind finds sheetNote, sheetRows and sheetTitle in that order
 * and throws a NullPointerException naming the first absent one, so a returned binding always has
 * all three. inflate inflates the layout and then calls bind.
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

public final class SheetBookmarksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sheetNote;

  @NonNull
  public final LinearLayout sheetRows;

  @NonNull
  public final TextView sheetTitle;

  private SheetBookmarksBinding(@NonNull LinearLayout rootView, @NonNull TextView sheetNote,
      @NonNull LinearLayout sheetRows, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.sheetNote = sheetNote;
    this.sheetRows = sheetRows;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never requested from the inflater, so the returned root is always the sheet's
    // LinearLayout. When attachToParent is true, the root is added to parent afterwards, and
    // parent must then not be null.
    View root = inflater.inflate(R.layout.sheet_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBookmarksBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.sheetNote;
      TextView sheetNote = ViewBindings.findChildViewById(rootView, id);
      if (sheetNote == null) {
        break missingId;
      }

      id = R.id.sheetRows;
      LinearLayout sheetRows = ViewBindings.findChildViewById(rootView, id);
      if (sheetRows == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      return new SheetBookmarksBinding((LinearLayout) rootView, sheetNote, sheetRows, sheetTitle);
    }
    // getResourceName renders the failing id as a package:type/name string; when only sheetRows is
    // absent, for example, it ends in id/sheetRows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
