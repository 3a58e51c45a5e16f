/*
 * Gives typed access to the twenty views of the sheet_place_sign layout, so callers use fields
 * instead of looking views up by id. A caller either uses inflate, which builds the layout and
 * passes its root to bind, or calls bind directly on a view already inflated from that layout.
 * bind resolves every id before the constructor runs, so an instance exists only when all twenty
 * views were found. Otherwise it throws an exception that names the first id that failed. The root
 * must be a NestedScrollView, and getRoot returns it.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import us.zalnonix.promoters.R;
import us.zalnonix.promoters.ui.ZoomImageView;

/**
 * Place-a-sign flow.
 */
public final class SheetPlaceSignBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the view passed to bind, cast to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public view field is assigned once by the constructor. bind calls the constructor only
   * after every lookup succeeds, so no field is null on a built instance.
   */
  @NonNull
  public final ZoomImageView aerial;

  @NonNull
  public final MaterialCardView aerialFrame;

  @NonNull
  public final TextView aerialHint;

  @NonNull
  public final TextView breakdown;

  @NonNull
  public final Button circle;

  @NonNull
  public final Button confirm;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView howPays;

  @NonNull
  public final CheckBox manualSign;

  @NonNull
  public final EditText note;

  @NonNull
  public final Button photo;

  @NonNull
  public final Button photoAnyway;

  @NonNull
  public final TextView photoStatus;

  @NonNull
  public final TextView points;

  @NonNull
  public final Spinner stopPick;

  @NonNull
  public final TextView streetView;

  @NonNull
  public final TextView title;

  @NonNull
  public final RadioGroup type;

  @NonNull
  public final RadioButton typeBanner;

  @NonNull
  public final RadioButton typeYard;

  /**
   * Private so that bind is the only way to build an instance. The argument order must match the
   * call at the end of bind: many parameters share a type, such as TextView or Button, so a swap
   * would still compile but wire the wrong view.
   */
  private SheetPlaceSignBinding(@NonNull NestedScrollView rootView, @NonNull ZoomImageView aerial,
      @NonNull MaterialCardView aerialFrame, @NonNull TextView aerialHint,
      @NonNull TextView breakdown, @NonNull Button circle, @NonNull Button confirm,
      @NonNull TextView distance, @NonNull TextView howPays, @NonNull CheckBox manualSign,
      @NonNull EditText note, @NonNull Button photo, @NonNull Button photoAnyway,
      @NonNull TextView photoStatus, @NonNull TextView points, @NonNull Spinner stopPick,
      @NonNull TextView streetView, @NonNull TextView title, @NonNull RadioGroup type,
      @NonNull RadioButton typeBanner, @NonNull RadioButton typeYard) {
    this.rootView = rootView;
    this.aerial = aerial;
    this.aerialFrame = aerialFrame;
    this.aerialHint = aerialHint;
    this.breakdown = breakdown;
    this.circle = circle;
    this.confirm = confirm;
    this.distance = distance;
    this.howPays = howPays;
    this.manualSign = manualSign;
    this.note = note;
    this.photo = photo;
    this.photoAnyway = photoAnyway;
    this.photoStatus = photoStatus;
    this.points = points;
    this.stopPick = stopPick;
    this.streetView = streetView;
    this.title = title;
    this.type = type;
    this.typeBanner = typeBanner;
    this.typeYard = typeYard;
  }

  /**
   * Meets the ViewBinding contract by returning the top scroll view, typed as NestedScrollView so
   * callers need no cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container, and the caller
   * must add it to a hierarchy itself.
   */
  @NonNull
  public static SheetPlaceSignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPlaceSignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the layout's own root rather than the
    // parent, which is what bind needs; the parent still supplies layout params, and attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.sheet_place_sign, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Inflates nothing and only searches the given view's subtree, so it can wrap any view built
   * from this layout elsewhere.
   */
  @NonNull
  public static SheetPlaceSignBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so when a lookup breaks out, id still holds the failing id.
    // For example, if aerial and aerialFrame are found but aerialHint is not, id is left at
    // R.id.aerialHint and the message below names that id.
    missingId: {
      id = R.id.aerial;
      // The result is cast to the variable's type on assignment, so a view with the right id but
      // another class throws ClassCastException here instead of breaking out.
      ZoomImageView aerial = ViewBindings.findChildViewById(rootView, id);
      if (aerial == null) {
        break missingId;
      }

      id = R.id.aerialFrame;
      MaterialCardView aerialFrame = ViewBindings.findChildViewById(rootView, id);
      if (aerialFrame == null) {
        break missingId;
      }

      id = R.id.aerialHint;
      TextView aerialHint = ViewBindings.findChildViewById(rootView, id);
      if (aerialHint == null) {
        break missingId;
      }

      id = R.id.breakdown;
      TextView breakdown = ViewBindings.findChildViewById(rootView, id);
      if (breakdown == null) {
        break missingId;
      }

      id = R.id.circle;
      Button circle = ViewBindings.findChildViewById(rootView, id);
      if (circle == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.howPays;
      TextView howPays = ViewBindings.findChildViewById(rootView, id);
      if (howPays == null) {
        break missingId;
      }

      id = R.id.manualSign;
      CheckBox manualSign = ViewBindings.findChildViewById(rootView, id);
      if (manualSign == null) {
        break missingId;
      }

      id = R.id.note;
      EditText note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.photo;
      Button photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoAnyway;
      Button photoAnyway = ViewBindings.findChildViewById(rootView, id);
      if (photoAnyway == null) {
        break missingId;
      }

      id = R.id.photoStatus;
      TextView photoStatus = ViewBindings.findChildViewById(rootView, id);
      if (photoStatus == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.stopPick;
      Spinner stopPick = ViewBindings.findChildViewById(rootView, id);
      if (stopPick == null) {
        break missingId;
      }

      id = R.id.streetView;
      TextView streetView = ViewBindings.findChildViewById(rootView, id);
      if (streetView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.type;
      RadioGroup type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.typeBanner;
      RadioButton typeBanner = ViewBindings.findChildViewById(rootView, id);
      if (typeBanner == null) {
        break missingId;
      }

      id = R.id.typeYard;
      RadioButton typeYard = ViewBindings.findChildViewById(rootView, id);
      if (typeYard == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned a view. The cast throws ClassCastException
      // if the root is not a NestedScrollView.
      return new SheetPlaceSignBinding((NestedScrollView) rootView, aerial, aerialFrame, aerialHint,
          breakdown, circle, confirm, distance, howPays, manualSign, note, photo, photoAnyway,
          photoStatus, points, stopPick, streetView, title, type, typeBanner, typeYard);
    }
    // Converts the numeric id into its resource name, so the message shows a readable name instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
