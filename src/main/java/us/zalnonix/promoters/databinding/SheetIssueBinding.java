/*
 * Binds the issue report sheet layout, which has a ScrollView root, to typed references for
 * fifteen child views. The child views include a RadioGroup and six RadioButtons alongside text
 * inputs and buttons. The two inflate methods inflate the layout and hand the root to bind. bind
 * checks each ID in a fixed order and builds the holder only when all are present, so every field
 * is filled whenever an instance exists. A missing view makes bind throw with the name of the
 * first absent ID.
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
 * Only bind creates instances, through the private constructor.
 */
public final class SheetIssueBinding implements ViewBinding {
    /**
     * Returned from getRoot as the ScrollView type, with no widening to View.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText amount;

    @NonNull
    public final Button cancel;

    /**
     * Each of the six k-prefixed fields is bound as its own RadioButton, so callers can check or
     * read one directly without going through the group.
     */
    @NonNull
    public final RadioButton kComplaint;

    @NonNull
    public final RadioButton kConfiscated;

    @NonNull
    public final RadioButton kFine;

    @NonNull
    public final RadioButton kOther;

    @NonNull
    public final RadioButton kPolice;

    @NonNull
    public final RadioButton kWarning;

    /**
     * The RadioGroup is bound separately from the buttons, so callers can use group-level methods
     * such as reading the checked ID or listening for changes.
     */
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
    public final EditText signs;

    @NonNull
    public final TextView title;

    /**
     * Receives references that bind has already resolved and null-checked, in the same order as
     * the parameter list.
     */
    private SheetIssueBinding(@NonNull ScrollView rootView, @NonNull EditText amount, @NonNull Button cancel,
            @NonNull RadioButton kComplaint, @NonNull RadioButton kConfiscated, @NonNull RadioButton kFine,
            @NonNull RadioButton kOther, @NonNull RadioButton kPolice, @NonNull RadioButton kWarning,
            @NonNull RadioGroup kind, @NonNull EditText note, @NonNull Button photo, @NonNull TextView photoStatus,
            @NonNull Button save, @NonNull EditText signs, @NonNull TextView title) {
        this.rootView = rootView;
        this.amount = amount;
        this.cancel = cancel;
        this.kComplaint = kComplaint;
        this.kConfiscated = kConfiscated;
        this.kFine = kFine;
        this.kOther = kOther;
        this.kPolice = kPolice;
        this.kWarning = kWarning;
        this.kind = kind;
        this.note = note;
        this.photo = photo;
        this.photoStatus = photoStatus;
        this.save = save;
        this.signs = signs;
        this.title = title;
    }

    /**
     * Exposes the root container that holds the whole form.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument inflate with a null parent and no attach.
     */
    @NonNull
    public static SheetIssueBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Creates the view tree for this sheet and returns it already bound.
     */
    @NonNull
    public static SheetIssueBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is kept out of the inflater call because, with attachment, the inflater
        // returns the parent, which bind cannot use as the root.
        View root = inflater.inflate(R.layout.sheet_issue, parent, false);
        // Calls addView on parent directly, so a true flag with a null parent throws.
        if (attachToParent) {
            parent.addView(root);
        }
        // Lookups run against the new root, so the result is the same whether or not it was
        // attached.
        return bind(root);
    }

    /**
     * Accepts any view; a root that lacks one of the fifteen IDs, or that is not a ScrollView,
     * makes this throw.
     */
    @NonNull
    public static SheetIssueBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Setting id before each lookup means that after a break, id names the view that failed.
        missingId: {
            id = R.id.amount;
            // The lookup result is cast to EditText at this assignment, so a view with this ID but
            // another class throws ClassCastException here rather than breaking.
            EditText amount = ViewBindings.findChildViewById(rootView, id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.cancel;
            Button cancel = ViewBindings.findChildViewById(rootView, id);
            if (cancel == null) {
                break missingId;
            }

            id = R.id.kComplaint;
            // The lookups for the six radio buttons follow one another, so a failure among them
            // reports whichever is first in this order.
            RadioButton kComplaint = ViewBindings.findChildViewById(rootView, id);
            if (kComplaint == null) {
                break missingId;
            }

            id = R.id.kConfiscated;
            RadioButton kConfiscated = ViewBindings.findChildViewById(rootView, id);
            if (kConfiscated == null) {
                break missingId;
            }

            id = R.id.kFine;
            RadioButton kFine = ViewBindings.findChildViewById(rootView, id);
            if (kFine == null) {
                break missingId;
            }

            id = R.id.kOther;
            RadioButton kOther = ViewBindings.findChildViewById(rootView, id);
            if (kOther == null) {
                break missingId;
            }

            id = R.id.kPolice;
            RadioButton kPolice = ViewBindings.findChildViewById(rootView, id);
            if (kPolice == null) {
                break missingId;
            }

            id = R.id.kWarning;
            RadioButton kWarning = ViewBindings.findChildViewById(rootView, id);
            if (kWarning == null) {
                break missingId;
            }

            id = R.id.kind;
            // kind is looked up after all six buttons, so if both kind and a button are missing,
            // the button's ID is the one reported.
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

            id = R.id.signs;
            EditText signs = ViewBindings.findChildViewById(rootView, id);
            if (signs == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // All fifteen lookups have succeeded at this point. The root must be a ScrollView or
            // the cast throws.
            return new SheetIssueBinding((ScrollView) rootView, amount, cancel, kComplaint, kConfiscated, kFine,
                    kOther, kPolice, kWarning, kind, note, photo, photoStatus, save, signs, title);
        }
        // Example: if amount, cancel and the six buttons are found but kind is missing, id is
        // R.id.kind, and the message carries that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        // Everything found before the failure is discarded, and no partial holder escapes.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
