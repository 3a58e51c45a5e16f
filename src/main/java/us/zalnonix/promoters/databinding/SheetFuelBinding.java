/*
 * Binds the fuel sheet layout, which has a ScrollView root, to typed references for its eleven
 * child views, four of them EditText inputs. The inflate methods create the view tree and pass its
 * root to bind. bind resolves every ID in a set order before building the holder, so every field
 * is filled whenever an instance exists. A missing view stops binding with an exception that names
 * the first absent ID.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Every instance is built by bind through the private constructor.
 */
public final class SheetFuelBinding implements ViewBinding {
    /**
     * Returned by getRoot as a ScrollView, the type bind cast it to.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button cancel;

    /**
     * gallons, note, odometer and total are bound as EditText, so callers can read and edit their
     * text without casting.
     */
    @NonNull
    public final EditText gallons;

    @NonNull
    public final TextView hint;

    @NonNull
    public final Button history;

    @NonNull
    public final EditText note;

    @NonNull
    public final EditText odometer;

    @NonNull
    public final Button photo;

    @NonNull
    public final TextView photoStatus;

    @NonNull
    public final Button save;

    @NonNull
    public final EditText total;

    @NonNull
    public final TextView where;

    /**
     * Assigns the references that bind has already checked for null.
     */
    private SheetFuelBinding(@NonNull ScrollView rootView, @NonNull Button cancel, @NonNull EditText gallons,
            @NonNull TextView hint, @NonNull Button history, @NonNull EditText note, @NonNull EditText odometer,
            @NonNull Button photo, @NonNull TextView photoStatus, @NonNull Button save, @NonNull EditText total,
            @NonNull TextView where) {
        this.rootView = rootView;
        this.cancel = cancel;
        this.gallons = gallons;
        this.hint = hint;
        this.history = history;
        this.note = note;
        this.odometer = odometer;
        this.photo = photo;
        this.photoStatus = photoStatus;
        this.save = save;
        this.total = total;
        this.where = where;
    }

    /**
     * Gives callers the scrolling container itself, for example to show it as a sheet's content.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and does not attach.
     */
    @NonNull
    public static SheetFuelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent requires a non-null parent, because the code calls addView on parent without
     * a check.
     */
    @NonNull
    public static SheetFuelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches the view itself, so the value it returns is always the
        // sheet's own root, which bind needs.
        View root = inflater.inflate(R.layout.sheet_fuel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after any addView, so the caller receives the holder for the attached
        // root.
        return bind(root);
    }

    /**
     * The given view must be a ScrollView whose descendants carry all eleven IDs.
     */
    @NonNull
    public static SheetFuelBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Because id is set before each lookup, a break always leaves it pointing at the view that
        // was not found.
        missingId: {
            id = R.id.cancel;
            Button cancel = ViewBindings.findChildViewById(rootView, id);
            if (cancel == null) {
                break missingId;
            }

            id = R.id.gallons;
            // This assignment casts the lookup result to EditText, so a view with this ID but a
            // different class throws ClassCastException here.
            EditText gallons = ViewBindings.findChildViewById(rootView, id);
            if (gallons == null) {
                break missingId;
            }

            id = R.id.hint;
            TextView hint = ViewBindings.findChildViewById(rootView, id);
            if (hint == null) {
                break missingId;
            }

            id = R.id.history;
            Button history = ViewBindings.findChildViewById(rootView, id);
            if (history == null) {
                break missingId;
            }

            id = R.id.note;
            EditText note = ViewBindings.findChildViewById(rootView, id);
            if (note == null) {
                break missingId;
            }

            id = R.id.odometer;
            EditText odometer = ViewBindings.findChildViewById(rootView, id);
            if (odometer == null) {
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

            id = R.id.total;
            EditText total = ViewBindings.findChildViewById(rootView, id);
            if (total == null) {
                break missingId;
            }

            id = R.id.where;
            TextView where = ViewBindings.findChildViewById(rootView, id);
            if (where == null) {
                break missingId;
            }

            // Only reached once all eleven views are present; a root that is not a ScrollView
            // makes the cast throw.
            return new SheetFuelBinding((ScrollView) rootView, cancel, gallons, hint, history, note, odometer, photo,
                    photoStatus, save, total, where);
        }
        // Example: if every lookup succeeds until where, id equals R.id.where, and the message
        // ends with the resource name of that ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
