/*
 * Binds the views of the activity_main layout to typed, final fields so the activity can reach
 * them without doing its own lookups. The static bind method finds each view under a given root in
 * a fixed order, turns the webStart subtree into a nested PageWebStartBinding, and passes
 * everything to the private constructor. The two inflate methods first inflate
 * R.layout.activity_main and then call bind. If any looked-up view is absent, bind throws a
 * NullPointerException naming the first missing id rather than returning a partly filled object.
 * After construction the object holds no other state, and nothing in it changes.
 */
package se.fennotra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import se.fennotra.app.LevelStrip;
import se.fennotra.app.R;

/**
 * Implementing ViewBinding lets generic code fetch the root through getRoot. Every public field is
 * non-null once an instance exists, because only bind calls the constructor and bind returns only
 * after all lookups succeed.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top view, which bind casts to LinearLayout; it is private and exposed only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText address;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final FrameLayout bottomArea;

  @NonNull
  public final ImageButton languageButton;

  /**
   * Typed as the app's own LevelStrip view, so the layout must use that class for this id or bind
   * fails when it assigns the lookup result.
   */
  @NonNull
  public final LevelStrip levelStrip;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final BottomNavigationView nav;

  @NonNull
  public final ImageButton scoreboardButton;

  @NonNull
  public final TextView segmentBooks;

  @NonNull
  public final TextView segmentWeb;

  @NonNull
  public final LinearLayout segments;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageView sourceArrow;

  @NonNull
  public final LinearLayout sourceButton;

  @NonNull
  public final TextView sourceName;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout topbar;

  @NonNull
  public final WebView web;

  @NonNull
  public final FrameLayout webHost;

  /**
   * Holds the binding of the included start page, not a view. bind builds it from the webStart
   * view, so that page's own fields are also guaranteed present.
   */
  @NonNull
  public final PageWebStartBinding webStart;

  @NonNull
  public final ImageButton whatsNewButton;

  @NonNull
  public final TextView wordIgnore;

  @NonNull
  public final TextView wordKnown;

  @NonNull
  public final TextView wordLevel1;

  @NonNull
  public final TextView wordLevel2;

  @NonNull
  public final TextView wordLevel3;

  @NonNull
  public final TextView wordLevel4;

  @NonNull
  public final ImageButton wordNext;

  @NonNull
  public final ImageButton wordPrev;

  @NonNull
  public final LinearLayout wordbar;

  /**
   * Private, so instances come only from bind; it stores each argument as given and does no checks
   * of its own.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull EditText address,
      @NonNull ImageButton backButton, @NonNull FrameLayout bottomArea,
      @NonNull ImageButton languageButton, @NonNull LevelStrip levelStrip,
      @NonNull ImageButton moreButton, @NonNull BottomNavigationView nav,
      @NonNull ImageButton scoreboardButton, @NonNull TextView segmentBooks,
      @NonNull TextView segmentWeb, @NonNull LinearLayout segments,
      @NonNull ImageButton settingsButton, @NonNull ImageView sourceArrow,
      @NonNull LinearLayout sourceButton, @NonNull TextView sourceName, @NonNull TextView title,
      @NonNull LinearLayout topbar, @NonNull WebView web, @NonNull FrameLayout webHost,
      @NonNull PageWebStartBinding webStart, @NonNull ImageButton whatsNewButton,
      @NonNull TextView wordIgnore, @NonNull TextView wordKnown, @NonNull TextView wordLevel1,
      @NonNull TextView wordLevel2, @NonNull TextView wordLevel3, @NonNull TextView wordLevel4,
      @NonNull ImageButton wordNext, @NonNull ImageButton wordPrev, @NonNull LinearLayout wordbar) {
    this.rootView = rootView;
    this.address = address;
    this.backButton = backButton;
    this.bottomArea = bottomArea;
    this.languageButton = languageButton;
    this.levelStrip = levelStrip;
    this.moreButton = moreButton;
    this.nav = nav;
    this.scoreboardButton = scoreboardButton;
    this.segmentBooks = segmentBooks;
    this.segmentWeb = segmentWeb;
    this.segments = segments;
    this.settingsButton = settingsButton;
    this.sourceArrow = sourceArrow;
    this.sourceButton = sourceButton;
    this.sourceName = sourceName;
    this.title = title;
    this.topbar = topbar;
    this.web = web;
    this.webHost = webHost;
    this.webStart = webStart;
    this.whatsNewButton = whatsNewButton;
    this.wordIgnore = wordIgnore;
    this.wordKnown = wordKnown;
    this.wordLevel1 = wordLevel1;
    this.wordLevel2 = wordLevel2;
    this.wordLevel3 = wordLevel3;
    this.wordLevel4 = wordLevel4;
    this.wordNext = wordNext;
    this.wordPrev = wordPrev;
    this.wordbar = wordbar;
  }

  /**
   * Returns the top of the bound tree, the same object that bind received and cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout attributes on the root view are not turned into
   * LayoutParams and the view is not attached anywhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true, a null parent makes
   * parent.addView throw a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's LayoutParams from it.
    // Attachment is requested as false and done by hand below, so bind always receives the
    // layout's own root and not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, whether it came from inflate or was inflated
   * elsewhere. rootView must be a LinearLayout for the final cast to pass.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labelled block lets every failed check jump straight to the throw after it. id is set
    // before each lookup, so at that point it holds exactly the id that came back null. Lookups
    // run in a fixed order: if address and wordbar are both absent, only address is reported.
    missingId: {
      id = R.id.address;
      // findChildViewById returns its result through an unchecked generic cast. If the view with
      // this id has a different class, the assignment throws ClassCastException instead of
      // breaking out.
      EditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottomArea;
      FrameLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.languageButton;
      ImageButton languageButton = ViewBindings.findChildViewById(rootView, id);
      if (languageButton == null) {
        break missingId;
      }

      id = R.id.levelStrip;
      LevelStrip levelStrip = ViewBindings.findChildViewById(rootView, id);
      if (levelStrip == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.scoreboardButton;
      ImageButton scoreboardButton = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardButton == null) {
        break missingId;
      }

      id = R.id.segmentBooks;
      TextView segmentBooks = ViewBindings.findChildViewById(rootView, id);
      if (segmentBooks == null) {
        break missingId;
      }

      id = R.id.segmentWeb;
      TextView segmentWeb = ViewBindings.findChildViewById(rootView, id);
      if (segmentWeb == null) {
        break missingId;
      }

      id = R.id.segments;
      LinearLayout segments = ViewBindings.findChildViewById(rootView, id);
      if (segments == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.sourceArrow;
      ImageView sourceArrow = ViewBindings.findChildViewById(rootView, id);
      if (sourceArrow == null) {
        break missingId;
      }

      id = R.id.sourceButton;
      LinearLayout sourceButton = ViewBindings.findChildViewById(rootView, id);
      if (sourceButton == null) {
        break missingId;
      }

      id = R.id.sourceName;
      TextView sourceName = ViewBindings.findChildViewById(rootView, id);
      if (sourceName == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      LinearLayout topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.webHost;
      FrameLayout webHost = ViewBindings.findChildViewById(rootView, id);
      if (webHost == null) {
        break missingId;
      }

      id = R.id.webStart;
      // Found as a plain View because only its binding is stored; this null check covers just the
      // included root itself.
      View webStart = ViewBindings.findChildViewById(rootView, id);
      if (webStart == null) {
        break missingId;
      }
      // Runs a second bind on the included subtree. A missing startKept, startRows or startSearch
      // makes that call throw its own NullPointerException, which leaves this method before later
      // lookups such as whatsNewButton run. A subtree root that is not a NestedScrollView throws
      // ClassCastException.
      PageWebStartBinding binding_webStart = PageWebStartBinding.bind(webStart);

      id = R.id.whatsNewButton;
      ImageButton whatsNewButton = ViewBindings.findChildViewById(rootView, id);
      if (whatsNewButton == null) {
        break missingId;
      }

      id = R.id.wordIgnore;
      TextView wordIgnore = ViewBindings.findChildViewById(rootView, id);
      if (wordIgnore == null) {
        break missingId;
      }

      id = R.id.wordKnown;
      TextView wordKnown = ViewBindings.findChildViewById(rootView, id);
      if (wordKnown == null) {
        break missingId;
      }

      id = R.id.wordLevel1;
      TextView wordLevel1 = ViewBindings.findChildViewById(rootView, id);
      if (wordLevel1 == null) {
        break missingId;
      }

      id = R.id.wordLevel2;
      TextView wordLevel2 = ViewBindings.findChildViewById(rootView, id);
      if (wordLevel2 == null) {
        break missingId;
      }

      id = R.id.wordLevel3;
      TextView wordLevel3 = ViewBindings.findChildViewById(rootView, id);
      if (wordLevel3 == null) {
        break missingId;
      }

      id = R.id.wordLevel4;
      TextView wordLevel4 = ViewBindings.findChildViewById(rootView, id);
      if (wordLevel4 == null) {
        break missingId;
      }

      id = R.id.wordNext;
      ImageButton wordNext = ViewBindings.findChildViewById(rootView, id);
      if (wordNext == null) {
        break missingId;
      }

      id = R.id.wordPrev;
      ImageButton wordPrev = ViewBindings.findChildViewById(rootView, id);
      if (wordPrev == null) {
        break missingId;
      }

      id = R.id.wordbar;
      LinearLayout wordbar = ViewBindings.findChildViewById(rootView, id);
      if (wordbar == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the
      // layout's top view is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, address, backButton, bottomArea,
          languageButton, levelStrip, moreButton, nav, scoreboardButton, segmentBooks, segmentWeb,
          segments, settingsButton, sourceArrow, sourceButton, sourceName, title, topbar, web,
          webHost, binding_webStart, whatsNewButton, wordIgnore, wordKnown, wordLevel1, wordLevel2,
          wordLevel3, wordLevel4, wordNext, wordPrev, wordbar);
    }
    // The message carries the full resource name. For example, when only wordbar is absent it
    // reads "Missing required view with ID: se.fennotra.app:id/wordbar".
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric id into package:type/name form. The throw always ends the
    // call, so no binding with a null field is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
