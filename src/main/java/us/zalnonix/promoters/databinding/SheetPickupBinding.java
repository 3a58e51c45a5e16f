/*
 * Binds the pickup sheet layout, which has a LinearLayout root, to typed references for ten child
 * views. Two of the child views, bannerBox and parts, are themselves LinearLayouts. Both inflate
 * methods end in bind, which resolves every ID in a set order and builds the holder only when all
 * ten are present. A missing view makes bind throw with the name of the first absent ID.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Only bind constructs this, through the private constructor.
 */
public final class SheetPickupBinding implements ViewBinding {
    /**
     * Exposed through getRoot typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * bannerBox and parts are typed as LinearLayout, so callers can use container methods on them
     * without casting.
     */
    @NonNull
    public final LinearLayout bannerBox;

    @NonNull
    public final Button confirm;

    @NonNull
    public final TextView distance;

    @NonNull
    public final Button missing;

    @NonNull
    public final EditText note;

    @NonNull
    public final TextView outcome;

    @NonNull
    public final LinearLayout parts;

    @NonNull
    public final Button photo;

    @NonNull
    public final TextView photoStatus;

    @NonNull
    public final TextView title;

    /**
     * Stores the root and the ten child references that bind has already checked.
     */
    private SheetPickupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bannerBox,
            @NonNull Button confirm, @NonNull TextView distance, @NonNull Button missing, @NonNull EditText note,
            @NonNull TextView outcome, @NonNull LinearLayout parts, @NonNull Button photo,
            @NonNull TextView photoStatus, @NonNull TextView title) {
        this.rootView = rootView;
        this.bannerBox = bannerBox;
        this.confirm = confirm;
        this.distance = distance;
        this.missing = missing;
        this.note = note;
        this.outcome = outcome;
        this.parts = parts;
        this.photo = photo;
        this.photoStatus = photoStatus;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, leaving the root detached.
     */
    @NonNull
    public static SheetPickupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, because addView is called on it
     * directly.
     */
    @NonNull
    public static SheetPickupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating unattached makes sure root is the sheet's own LinearLayout, which bind casts.
        View root = inflater.inflate(R.layout.sheet_pickup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The holder is built from the same root whether or not it was added to the parent.
        return bind(root);
    }

    /**
     * The given view must be a LinearLayout whose descendants carry all ten IDs.
     */
    @NonNull
    public static SheetPickupBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // id tracks the current lookup, so after a break it names the view that was not found.
        missingId: {
            id = R.id.bannerBox;
            // The generic result is cast to LinearLayout here, so a view with this ID but of
            // another class throws ClassCastException instead of breaking.
            LinearLayout bannerBox = ViewBindings.findChildViewById(rootView, id);
            if (bannerBox == null) {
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

            id = R.id.missing;
            Button missing = ViewBindings.findChildViewById(rootView, id);
            if (missing == null) {
                break missingId;
            }

            id = R.id.note;
            EditText note = ViewBindings.findChildViewById(rootView, id);
            if (note == null) {
                break missingId;
            }

            id = R.id.outcome;
            TextView outcome = ViewBindings.findChildViewById(rootView, id);
            if (outcome == null) {
                break missingId;
            }

            id = R.id.parts;
            // parts is looked up after outcome, so if both are missing, outcome is the one
            // reported.
            LinearLayout parts = ViewBindings.findChildViewById(rootView, id);
            if (parts == null) {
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

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all ten views exist; the cast throws if the root is not a
            // LinearLayout.
            return new SheetPickupBinding((LinearLayout) rootView, bannerBox, confirm, distance, missing, note,
                    outcome, parts, photo, photoStatus, title);
        }
        // Example: if bannerBox through outcome are found but parts is missing, id is R.id.parts,
        // and its resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
