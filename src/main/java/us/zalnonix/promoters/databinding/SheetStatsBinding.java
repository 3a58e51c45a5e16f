/*
 * Gives typed access to the thirteen views of the sheet_stats layout, with a ScrollView as its
 * root. Either inflate the layout through inflate, which passes the root on to bind, or call bind
 * on a view built from that layout. bind checks the ids in a fixed order and returns an instance
 * only after all thirteen are found. Otherwise it throws an exception that names the first absent
 * id.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Stats sheet.
 */
public final class SheetStatsBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the view given to bind, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is assigned once in the constructor and cannot be null, because bind
   * creates an instance only after all its lookups succeed.
   */
  @NonNull
  public final TextView board;

  @NonNull
  public final TextView breaks;

  @NonNull
  public final TextView coach;

  @NonNull
  public final Button how;

  @NonNull
  public final TextView job;

  @NonNull
  public final TextView last;

  @NonNull
  public final TextView pace;

  @NonNull
  public final ProgressBar paceBar;

  @NonNull
  public final ImageView route;

  @NonNull
  public final Button shortSign;

  @NonNull
  public final TextView status;

  @NonNull
  public final GridLayout tiles;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this constructor. Its many TextView parameters mean a reordering would compile
   * silently, so the order must match the call in bind.
   */
  private SheetStatsBinding(@NonNull ScrollView rootView, @NonNull TextView board,
      @NonNull TextView breaks, @NonNull TextView coach, @NonNull Button how, @NonNull TextView job,
      @NonNull TextView last, @NonNull TextView pace, @NonNull ProgressBar paceBar,
      @NonNull ImageView route, @NonNull Button shortSign, @NonNull TextView status,
      @NonNull GridLayout tiles, @NonNull TextView title) {
    this.rootView = rootView;
    this.board = board;
    this.breaks = breaks;
    this.coach = coach;
    this.how = how;
    this.job = job;
    this.last = last;
    this.pace = pace;
    this.paceBar = paceBar;
    this.route = route;
    this.shortSign = shortSign;
    this.status = status;
    this.tiles = tiles;
    this.title = title;
  }

  /**
   * Returns the scroll view at the top of the layout, as ViewBinding requires.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the caller must attach the returned root and supply its layout params.
   */
  @NonNull
  public static SheetStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false as the last argument, inflate returns the layout root rather than the parent, so
    // bind receives the right view. Attaching is handled separately below, while the parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.sheet_stats, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the given view's subtree for all thirteen ids without inflating anything.
   */
  @NonNull
  public static SheetStatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is set before each search, a break leaves the failing id behind. For example, if
    // board, breaks and coach are found but how is not, id is left at R.id.how and the message
    // names it.
    missingId: {
      id = R.id.board;
      TextView board = ViewBindings.findChildViewById(rootView, id);
      if (board == null) {
        break missingId;
      }

      id = R.id.breaks;
      TextView breaks = ViewBindings.findChildViewById(rootView, id);
      if (breaks == null) {
        break missingId;
      }

      id = R.id.coach;
      TextView coach = ViewBindings.findChildViewById(rootView, id);
      if (coach == null) {
        break missingId;
      }

      id = R.id.how;
      Button how = ViewBindings.findChildViewById(rootView, id);
      if (how == null) {
        break missingId;
      }

      id = R.id.job;
      TextView job = ViewBindings.findChildViewById(rootView, id);
      if (job == null) {
        break missingId;
      }

      id = R.id.last;
      TextView last = ViewBindings.findChildViewById(rootView, id);
      if (last == null) {
        break missingId;
      }

      id = R.id.pace;
      TextView pace = ViewBindings.findChildViewById(rootView, id);
      if (pace == null) {
        break missingId;
      }

      id = R.id.paceBar;
      ProgressBar paceBar = ViewBindings.findChildViewById(rootView, id);
      if (paceBar == null) {
        break missingId;
      }

      id = R.id.route;
      ImageView route = ViewBindings.findChildViewById(rootView, id);
      if (route == null) {
        break missingId;
      }

      id = R.id.shortSign;
      Button shortSign = ViewBindings.findChildViewById(rootView, id);
      if (shortSign == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tiles;
      // The result is cast to GridLayout on assignment, so a view with this id but another class
      // throws ClassCastException instead of breaking out.
      GridLayout tiles = ViewBindings.findChildViewById(rootView, id);
      if (tiles == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. A root that is not a ScrollView makes
      // this cast throw ClassCastException.
      return new SheetStatsBinding((ScrollView) rootView, board, breaks, coach, how, job, last,
          pace, paceBar, route, shortSign, status, tiles, title);
    }
    // Converts the failing numeric id into its resource name for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
