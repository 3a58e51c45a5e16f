/*
 * Inflates or wraps the activity_main layout and gathers references to its views: buttons, text
 * views, layout containers, a MapLibre MapView and the app's MilestoneBar. inflate builds the tree
 * and always passes its root to bind. bind runs 41 child lookups in a fixed order and casts the
 * root itself. It then calls the private constructor, which stores the root plus 42 views. If a
 * lookup returns null, the labeled block is left early and a NullPointerException names that ID. A
 * wrong view class at an ID fails with ClassCastException instead.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.maplibre.android.maps.MapView;
import us.zalnonix.promoters.ui.MilestoneBar;
import us.zalnonix.promoters.R;

/**
 * Holds the views of the activity_main layout. Every field is non-null once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView board;

  @NonNull
  public final TextView chat;

  @NonNull
  public final Button collect;

  @NonNull
  public final TextView earned;

  @NonNull
  public final Button fuel;

  @NonNull
  public final TextView gps;

  @NonNull
  public final TextView hint;

  @NonNull
  public final Button lead;

  /**
   * MapLibre's MapView expects its host to forward lifecycle calls to it; this binding only holds
   * the reference and does none of that.
   */
  @NonNull
  public final MapView map;

  @NonNull
  public final TextView maxLine;

  @NonNull
  public final Button more;

  @NonNull
  public final LinearLayout nav;

  @NonNull
  public final TextView navArrow;

  @NonNull
  public final TextView navDist;

  @NonNull
  public final TextView navSub;

  @NonNull
  public final TextView navText;

  @NonNull
  public final TextView place;

  @NonNull
  public final TextView progress;

  @NonNull
  public final TextView queue;

  @NonNull
  public final TextView roadBar;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView score;

  @NonNull
  public final MilestoneBar shiftBar;

  @NonNull
  public final Button shiftButton;

  @NonNull
  public final TextView shiftLine;

  @NonNull
  public final Button shortBundle;

  @NonNull
  public final Button star;

  @NonNull
  public final Button stats;

  @NonNull
  public final Button status;

  @NonNull
  public final LinearLayout stopActions;

  @NonNull
  public final Button stopBack;

  @NonNull
  public final Button stopBad;

  @NonNull
  public final Button stopCant;

  @NonNull
  public final LinearLayout stopCard;

  @NonNull
  public final Button stopMissing;

  @NonNull
  public final Button stopNext;

  @NonNull
  public final Button stopNote;

  @NonNull
  public final Button stopPhoto;

  @NonNull
  public final Button stopPicked;

  @NonNull
  public final TextView stopTitle;

  @NonNull
  public final Button stopUndo;

  @NonNull
  public final TextView who;

  /**
   * Takes rootView plus 42 views in field order and assigns them unchecked. bind is the only
   * caller, and the argument list there must stay in the same order. Many adjacent parameters
   * share a type, so a swap compiles silently.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView board, @NonNull TextView chat, @NonNull Button collect, @NonNull TextView earned, @NonNull Button fuel, @NonNull TextView gps, @NonNull TextView hint, @NonNull Button lead, @NonNull MapView map, @NonNull TextView maxLine, @NonNull Button more, @NonNull LinearLayout nav, @NonNull TextView navArrow, @NonNull TextView navDist, @NonNull TextView navSub, @NonNull TextView navText, @NonNull TextView place, @NonNull TextView progress, @NonNull TextView queue, @NonNull TextView roadBar, @NonNull FrameLayout root, @NonNull TextView score, @NonNull MilestoneBar shiftBar, @NonNull Button shiftButton, @NonNull TextView shiftLine, @NonNull Button shortBundle, @NonNull Button star, @NonNull Button stats, @NonNull Button status, @NonNull LinearLayout stopActions, @NonNull Button stopBack, @NonNull Button stopBad, @NonNull Button stopCant, @NonNull LinearLayout stopCard, @NonNull Button stopMissing, @NonNull Button stopNext, @NonNull Button stopNote, @NonNull Button stopPhoto, @NonNull Button stopPicked, @NonNull TextView stopTitle, @NonNull Button stopUndo, @NonNull TextView who) {
    this.rootView = rootView;
    this.board = board;
    this.chat = chat;
    this.collect = collect;
    this.earned = earned;
    this.fuel = fuel;
    this.gps = gps;
    this.hint = hint;
    this.lead = lead;
    this.map = map;
    this.maxLine = maxLine;
    this.more = more;
    this.nav = nav;
    this.navArrow = navArrow;
    this.navDist = navDist;
    this.navSub = navSub;
    this.navText = navText;
    this.place = place;
    this.progress = progress;
    this.queue = queue;
    this.roadBar = roadBar;
    this.root = root;
    this.score = score;
    this.shiftBar = shiftBar;
    this.shiftButton = shiftButton;
    this.shiftLine = shiftLine;
    this.shortBundle = shortBundle;
    this.star = star;
    this.stats = stats;
    this.status = status;
    this.stopActions = stopActions;
    this.stopBack = stopBack;
    this.stopBad = stopBad;
    this.stopCant = stopCant;
    this.stopCard = stopCard;
    this.stopMissing = stopMissing;
    this.stopNext = stopNext;
    this.stopNote = stopNote;
    this.stopPhoto = stopPhoto;
    this.stopPicked = stopPicked;
    this.stopTitle = stopTitle;
    this.stopUndo = stopUndo;
    this.who = who;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that bind receives the layout's own root. When attachToParent is true,
    // parent must be non-null because addView is called on it unchecked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // IDs are checked in this order, which is alphabetical by name, and the first null ends the
      // search. With both who and board absent, only board is reported.
      id = R.id.board;
      TextView board = ViewBindings.findChildViewById(rootView, id);
      if (board == null) {
        break missingId;
      }

      id = R.id.chat;
      TextView chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.collect;
      Button collect = ViewBindings.findChildViewById(rootView, id);
      if (collect == null) {
        break missingId;
      }

      id = R.id.earned;
      TextView earned = ViewBindings.findChildViewById(rootView, id);
      if (earned == null) {
        break missingId;
      }

      id = R.id.fuel;
      Button fuel = ViewBindings.findChildViewById(rootView, id);
      if (fuel == null) {
        break missingId;
      }

      id = R.id.gps;
      TextView gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.lead;
      Button lead = ViewBindings.findChildViewById(rootView, id);
      if (lead == null) {
        break missingId;
      }

      id = R.id.map;
      // Generic lookup typed by the variable. A non-MapView at this ID throws ClassCastException
      // here, not the missing-view NullPointerException.
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.maxLine;
      TextView maxLine = ViewBindings.findChildViewById(rootView, id);
      if (maxLine == null) {
        break missingId;
      }

      id = R.id.more;
      Button more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.nav;
      LinearLayout nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.navArrow;
      TextView navArrow = ViewBindings.findChildViewById(rootView, id);
      if (navArrow == null) {
        break missingId;
      }

      id = R.id.navDist;
      TextView navDist = ViewBindings.findChildViewById(rootView, id);
      if (navDist == null) {
        break missingId;
      }

      id = R.id.navSub;
      TextView navSub = ViewBindings.findChildViewById(rootView, id);
      if (navSub == null) {
        break missingId;
      }

      id = R.id.navText;
      TextView navText = ViewBindings.findChildViewById(rootView, id);
      if (navText == null) {
        break missingId;
      }

      id = R.id.place;
      TextView place = ViewBindings.findChildViewById(rootView, id);
      if (place == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.queue;
      TextView queue = ViewBindings.findChildViewById(rootView, id);
      if (queue == null) {
        break missingId;
      }

      id = R.id.roadBar;
      TextView roadBar = ViewBindings.findChildViewById(rootView, id);
      if (roadBar == null) {
        break missingId;
      }

      // A cast with no lookup or null check, run midway through the sequence. Once the 20 earlier
      // lookups pass, a root that is not a FrameLayout fails here even if later views are missing.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.score;
      TextView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.shiftBar;
      MilestoneBar shiftBar = ViewBindings.findChildViewById(rootView, id);
      if (shiftBar == null) {
        break missingId;
      }

      id = R.id.shiftButton;
      Button shiftButton = ViewBindings.findChildViewById(rootView, id);
      if (shiftButton == null) {
        break missingId;
      }

      id = R.id.shiftLine;
      TextView shiftLine = ViewBindings.findChildViewById(rootView, id);
      if (shiftLine == null) {
        break missingId;
      }

      id = R.id.shortBundle;
      Button shortBundle = ViewBindings.findChildViewById(rootView, id);
      if (shortBundle == null) {
        break missingId;
      }

      id = R.id.star;
      Button star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      id = R.id.stats;
      Button stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.status;
      Button status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopActions;
      LinearLayout stopActions = ViewBindings.findChildViewById(rootView, id);
      if (stopActions == null) {
        break missingId;
      }

      id = R.id.stopBack;
      Button stopBack = ViewBindings.findChildViewById(rootView, id);
      if (stopBack == null) {
        break missingId;
      }

      id = R.id.stopBad;
      Button stopBad = ViewBindings.findChildViewById(rootView, id);
      if (stopBad == null) {
        break missingId;
      }

      id = R.id.stopCant;
      Button stopCant = ViewBindings.findChildViewById(rootView, id);
      if (stopCant == null) {
        break missingId;
      }

      id = R.id.stopCard;
      LinearLayout stopCard = ViewBindings.findChildViewById(rootView, id);
      if (stopCard == null) {
        break missingId;
      }

      id = R.id.stopMissing;
      Button stopMissing = ViewBindings.findChildViewById(rootView, id);
      if (stopMissing == null) {
        break missingId;
      }

      id = R.id.stopNext;
      Button stopNext = ViewBindings.findChildViewById(rootView, id);
      if (stopNext == null) {
        break missingId;
      }

      id = R.id.stopNote;
      Button stopNote = ViewBindings.findChildViewById(rootView, id);
      if (stopNote == null) {
        break missingId;
      }

      id = R.id.stopPhoto;
      Button stopPhoto = ViewBindings.findChildViewById(rootView, id);
      if (stopPhoto == null) {
        break missingId;
      }

      id = R.id.stopPicked;
      Button stopPicked = ViewBindings.findChildViewById(rootView, id);
      if (stopPicked == null) {
        break missingId;
      }

      id = R.id.stopTitle;
      TextView stopTitle = ViewBindings.findChildViewById(rootView, id);
      if (stopTitle == null) {
        break missingId;
      }

      id = R.id.stopUndo;
      Button stopUndo = ViewBindings.findChildViewById(rootView, id);
      if (stopUndo == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Casts rootView again instead of reusing root; both give the same object, which therefore
      // ends up in rootView and root alike.
      return new ActivityMainBinding((FrameLayout) rootView, board, chat, collect, earned, fuel, gps, hint, lead, map, maxLine, more, nav, navArrow, navDist, navSub, navText, place, progress, queue, roadBar, root, score, shiftBar, shiftButton, shiftLine, shortBundle, star, stats, status, stopActions, stopBack, stopBad, stopCant, stopCard, stopMissing, stopNext, stopNote, stopPhoto, stopPicked, stopTitle, stopUndo, who);
    }
    // Reached only by a break, because the block otherwise returns, so id always holds the ID
    // assigned just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
