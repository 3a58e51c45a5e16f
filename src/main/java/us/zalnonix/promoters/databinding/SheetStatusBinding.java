/*
 * Wraps the sheet_status layout in a holder of typed references to its scroll root, four buttons
 * and five text views. The inflate overloads expand the layout, optionally attach it, and then
 * hand the root to bind, which resolves each child by ID and calls the private constructor only
 * once all nine are found. The order of lookups in bind decides which ID is named when several are
 * absent, and the root is cast to ScrollView, so the layout's top element must be one.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

public final class SheetStatusBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button close;

  @NonNull
  public final Button fuelHistory;

  @NonNull
  public final Button getPaid;

  @NonNull
  public final Button points;

  @NonNull
  public final TextView show;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView sync;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView today;

  private SheetStatusBinding(@NonNull ScrollView rootView, @NonNull Button close,
      @NonNull Button fuelHistory, @NonNull Button getPaid, @NonNull Button points,
      @NonNull TextView show, @NonNull TextView subtitle, @NonNull TextView sync,
      @NonNull TextView title, @NonNull TextView today) {
    this.rootView = rootView;
    this.close = close;
    this.fuelHistory = fuelHistory;
    this.getPaid = getPaid;
    this.points = points;
    this.show = show;
    this.subtitle = subtitle;
    this.sync = sync;
    this.title = title;
    this.today = today;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the caller must add getRoot() to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the call returns the layout's own root rather
    // than the parent; attaching happens separately below.
    View root = inflater.inflate(R.layout.sheet_status, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetStatusBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each break leaves id holding the ID that just failed; for example, if close is found but
    // fuelHistory is not, id is R.id.fuelHistory when control reaches the error path.
    missingId: {
      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.fuelHistory;
      Button fuelHistory = ViewBindings.findChildViewById(rootView, id);
      if (fuelHistory == null) {
        break missingId;
      }

      id = R.id.getPaid;
      Button getPaid = ViewBindings.findChildViewById(rootView, id);
      if (getPaid == null) {
        break missingId;
      }

      id = R.id.points;
      Button points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.show;
      TextView show = ViewBindings.findChildViewById(rootView, id);
      if (show == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.sync;
      TextView sync = ViewBindings.findChildViewById(rootView, id);
      if (sync == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.today;
      TextView today = ViewBindings.findChildViewById(rootView, id);
      if (today == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a root that is not a ScrollView, such
      // as a view from another layout.
      return new SheetStatusBinding((ScrollView) rootView, close, fuelHistory, getPaid, points,
          show, subtitle, sync, title, today);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName yields the package-qualified form, so a missing today view reads "Missing
    // required view with ID: us.zalnonix.promoters:id/today".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
