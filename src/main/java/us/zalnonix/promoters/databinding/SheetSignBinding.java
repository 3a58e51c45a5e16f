/*
 * Gives typed access to the fifteen views of the sheet_sign layout, with a ScrollView as its root.
 * Callers get an instance either from inflate, which builds the layout and forwards its root to
 * bind, or by calling bind directly on an existing view. bind checks the ids one at a time in a
 * fixed order and creates the object only after every one is found. On the first missing id, bind
 * stops and throws an exception that carries that id's name.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Sign detail sheet.
 */
public final class SheetSignBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; it holds the view passed to bind, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is written once by the constructor and is non-null on any instance, since
   * bind builds an instance only after all fifteen lookups succeed.
   */
  @NonNull
  public final TextView breakdown;

  @NonNull
  public final TextView checkHint;

  @NonNull
  public final LinearLayout checkRow;

  @NonNull
  public final Button delete;

  @NonNull
  public final TextView history;

  @NonNull
  public final Button missing;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView photoCaption;

  @NonNull
  public final Button pickup;

  @NonNull
  public final TextView points;

  @NonNull
  public final Button standing;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView sub;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView up;

  /**
   * Kept private so that every instance comes through bind's checks. Argument order must match the
   * call in bind, because many parameters are TextView or Button and a swap would compile without
   * error.
   */
  private SheetSignBinding(@NonNull ScrollView rootView, @NonNull TextView breakdown,
      @NonNull TextView checkHint, @NonNull LinearLayout checkRow, @NonNull Button delete,
      @NonNull TextView history, @NonNull Button missing, @NonNull ImageView photo,
      @NonNull TextView photoCaption, @NonNull Button pickup, @NonNull TextView points,
      @NonNull Button standing, @NonNull TextView status, @NonNull TextView sub,
      @NonNull TextView title, @NonNull TextView up) {
    this.rootView = rootView;
    this.breakdown = breakdown;
    this.checkHint = checkHint;
    this.checkRow = checkRow;
    this.delete = delete;
    this.history = history;
    this.missing = missing;
    this.photo = photo;
    this.photoCaption = photoCaption;
    this.pickup = pickup;
    this.points = points;
    this.standing = standing;
    this.status = status;
    this.sub = sub;
    this.title = title;
    this.up = up;
  }

  /**
   * Returns the layout's top scroll view, which fulfils the ViewBinding contract.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root lacks container layout params until the caller adds it
   * somewhere.
   */
  @NonNull
  public static SheetSignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root itself, which bind requires.
    // Attaching, if requested, happens in the next step, while the parent still supplies layout
    // params.
    View root = inflater.inflate(R.layout.sheet_sign, parent, false);
    // parent must not be null when attachToParent is true, because addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only searches the given view's subtree and does no inflating, so it can wrap a view from this
   * layout inflated elsewhere.
   */
  @NonNull
  public static SheetSignBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each search, so on a break it names the failing view. For example, if
    // breakdown, checkHint and checkRow resolve but delete does not, id is left at R.id.delete for
    // the message below.
    missingId: {
      id = R.id.breakdown;
      TextView breakdown = ViewBindings.findChildViewById(rootView, id);
      if (breakdown == null) {
        break missingId;
      }

      id = R.id.checkHint;
      TextView checkHint = ViewBindings.findChildViewById(rootView, id);
      if (checkHint == null) {
        break missingId;
      }

      id = R.id.checkRow;
      // The assignment casts the found view to LinearLayout, so a view with this id but another
      // class throws ClassCastException instead of breaking out.
      LinearLayout checkRow = ViewBindings.findChildViewById(rootView, id);
      if (checkRow == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.history;
      TextView history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.missing;
      Button missing = ViewBindings.findChildViewById(rootView, id);
      if (missing == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoCaption;
      TextView photoCaption = ViewBindings.findChildViewById(rootView, id);
      if (photoCaption == null) {
        break missingId;
      }

      id = R.id.pickup;
      Button pickup = ViewBindings.findChildViewById(rootView, id);
      if (pickup == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.standing;
      Button standing = ViewBindings.findChildViewById(rootView, id);
      if (standing == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.up;
      TextView up = ViewBindings.findChildViewById(rootView, id);
      if (up == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned a view. If the root is not a ScrollView,
      // this cast throws ClassCastException.
      return new SheetSignBinding((ScrollView) rootView, breakdown, checkHint, checkRow, delete,
          history, missing, photo, photoCaption, pickup, points, standing, status, sub, title, up);
    }
    // Looks up the resource name for the failing id, so the message shows a name rather than a raw
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
