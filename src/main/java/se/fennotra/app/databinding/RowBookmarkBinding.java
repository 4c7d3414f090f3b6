/*
 * Binds one bookmark row from row_bookmark: its LinearLayout root, the rowSite and rowTitle text
 * views, and the rowSource image. Each inflate call makes a fresh row, which stays unattached
 * unless attachToParent is set. bind checks the three ids in order and throws a
 * NullPointerException with the first missing id's resource name. Instances carry no state beyond
 * these final references, so each binding stays tied to the row it was built from.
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

public final class RowBookmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowSite;

  @NonNull
  public final ImageView rowSource;

  @NonNull
  public final TextView rowTitle;

  private RowBookmarkBinding(@NonNull LinearLayout rootView, @NonNull TextView rowSite,
      @NonNull ImageView rowSource, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowSite = rowSite;
    this.rowSource = rowSource;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the row LayoutParams suited to that
    // parent. When attachToParent is true, addView places the row after the parent's existing
    // children.
    View root = inflater.inflate(R.layout.row_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowBookmarkBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rowSite;
      TextView rowSite = ViewBindings.findChildViewById(rootView, id);
      if (rowSite == null) {
        break missingId;
      }

      id = R.id.rowSource;
      ImageView rowSource = ViewBindings.findChildViewById(rootView, id);
      if (rowSource == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; a root that is not a LinearLayout fails this
      // cast with ClassCastException.
      return new RowBookmarkBinding((LinearLayout) rootView, rowSite, rowSource, rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
