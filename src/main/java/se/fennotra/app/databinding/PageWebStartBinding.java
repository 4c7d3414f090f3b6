/*
 * Binds the page_web_start views, whose top view is a NestedScrollView, to final fields. inflate
 * inflates the layout and calls bind. bind looks up startKept, startRows and startSearch in that
 * order and throws a NullPointerException naming the first absent one. ActivityMainBinding.bind
 * also calls bind directly on the webStart view it finds, so that included view and its children
 * must pass the same checks.
 */
package se.fennotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.fennotra.app.R;

public final class PageWebStartBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout startKept;

  @NonNull
  public final LinearLayout startRows;

  @NonNull
  public final EditText startSearch;

  private PageWebStartBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout startKept,
      @NonNull LinearLayout startRows, @NonNull EditText startSearch) {
    this.rootView = rootView;
    this.startKept = startKept;
    this.startRows = startRows;
    this.startSearch = startSearch;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PageWebStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageWebStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the inflater derive the root's LayoutParams while
    // still returning the NestedScrollView itself. A true attachToParent with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.page_web_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageWebStartBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.startKept;
      LinearLayout startKept = ViewBindings.findChildViewById(rootView, id);
      if (startKept == null) {
        break missingId;
      }

      id = R.id.startRows;
      LinearLayout startRows = ViewBindings.findChildViewById(rootView, id);
      if (startRows == null) {
        break missingId;
      }

      id = R.id.startSearch;
      EditText startSearch = ViewBindings.findChildViewById(rootView, id);
      if (startSearch == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the view passed in, such as the webStart view from
      // the main layout, is not a NestedScrollView.
      return new PageWebStartBinding((NestedScrollView) rootView, startKept, startRows,
          startSearch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
