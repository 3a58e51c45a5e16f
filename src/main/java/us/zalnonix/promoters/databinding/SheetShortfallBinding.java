/*
 * Gives typed access to the fourteen views of the sheet_shortfall layout, with a ScrollView as its
 * root. inflate builds the layout and hands the root to bind, and callers may also call bind on a
 * view they inflated themselves. bind looks up each id in a fixed order and builds the object only
 * after all fourteen are found. If any id is missing, bind throws an exception that names it.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Shortfall sheet.
 */
public final class SheetShortfallBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it holds the same view given to bind, cast to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field here, this is set once in the constructor and is never null, because
   * construction happens only after all lookups succeed.
   */
  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText count;

  @NonNull
  public final TextView hint;

  @NonNull
  public final RadioButton kBroken;

  @NonNull
  public final RadioButton kLost;

  @NonNull
  public final RadioButton kOther;

  @NonNull
  public final RadioButton kShort;

  @NonNull
  public final RadioButton kStolen;

  @NonNull
  public final RadioGroup kind;

  @NonNull
  public final EditText note;

  @NonNull
  public final Button photo;

  @NonNull
  public final TextView photoStatus;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this constructor. Its parameters must stay in the same order as the call in
   * bind, since the five RadioButtons and the two EditTexts could be swapped without any compile
   * error.
   */
  private SheetShortfallBinding(@NonNull ScrollView rootView, @NonNull Button cancel,
      @NonNull EditText count, @NonNull TextView hint, @NonNull RadioButton kBroken,
      @NonNull RadioButton kLost, @NonNull RadioButton kOther, @NonNull RadioButton kShort,
      @NonNull RadioButton kStolen, @NonNull RadioGroup kind, @NonNull EditText note,
      @NonNull Button photo, @NonNull TextView photoStatus, @NonNull Button save,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.count = count;
    this.hint = hint;
    this.kBroken = kBroken;
    this.kLost = kLost;
    this.kOther = kOther;
    this.kShort = kShort;
    this.kStolen = kStolen;
    this.kind = kind;
    this.note = note;
    this.photo = photo;
    this.photoStatus = photoStatus;
    this.save = save;
    this.title = title;
  }

  /**
   * Returns the scroll view at the top of the layout, as the ViewBinding contract requires.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflated root has no container layout params until the caller
   * attaches it.
   */
  @NonNull
  public static SheetShortfallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetShortfallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root rather than the parent. Attaching is
    // then done by hand below, while the parent still supplies layout params.
    View root = inflater.inflate(R.layout.sheet_shortfall, parent, false);
    // attachToParent set to true requires a non-null parent, because addView is invoked on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Inflates nothing. It searches the given view's subtree for all fourteen ids, so it works on a
   * view built from this layout elsewhere.
   */
  @NonNull
  public static SheetShortfallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id first, so a break leaves the id that failed. For example, if cancel, count
    // and hint resolve but kBroken does not, the block exits with id equal to R.id.kBroken, and
    // that is the name reported.
    missingId: {
      id = R.id.cancel;
      // The found view is cast to Button when assigned, so a view with this id but a different
      // class raises ClassCastException instead of taking the break.
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.count;
      EditText count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.kBroken;
      RadioButton kBroken = ViewBindings.findChildViewById(rootView, id);
      if (kBroken == null) {
        break missingId;
      }

      id = R.id.kLost;
      RadioButton kLost = ViewBindings.findChildViewById(rootView, id);
      if (kLost == null) {
        break missingId;
      }

      id = R.id.kOther;
      RadioButton kOther = ViewBindings.findChildViewById(rootView, id);
      if (kOther == null) {
        break missingId;
      }

      id = R.id.kShort;
      RadioButton kShort = ViewBindings.findChildViewById(rootView, id);
      if (kShort == null) {
        break missingId;
      }

      id = R.id.kStolen;
      RadioButton kStolen = ViewBindings.findChildViewById(rootView, id);
      if (kStolen == null) {
        break missingId;
      }

      id = R.id.kind;
      RadioGroup kind = ViewBindings.findChildViewById(rootView, id);
      if (kind == null) {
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

      id = R.id.photoStatus;
      TextView photoStatus = ViewBindings.findChildViewById(rootView, id);
      if (photoStatus == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Runs only after all fourteen lookups succeeded. A root that is not a ScrollView makes this
      // cast throw ClassCastException.
      return new SheetShortfallBinding((ScrollView) rootView, cancel, count, hint, kBroken, kLost,
          kOther, kShort, kStolen, kind, note, photo, photoStatus, save, title);
    }
    // Resolves the failing numeric id to its resource name, so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
