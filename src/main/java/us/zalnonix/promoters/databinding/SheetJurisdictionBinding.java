/*
 * Binds the jurisdiction sheet layout, which has a ScrollView root, to typed references for eight
 * child views: six TextViews and two Buttons. Callers inflate through either inflate method or
 * pass an existing view to bind. bind resolves the IDs one after another and builds the holder
 * only when all eight are present. Otherwise bind throws with the resource name of the first
 * missing ID.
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

/**
 * Construction goes only through bind, because the constructor is private.
 */
public final class SheetJurisdictionBinding implements ViewBinding {
    /**
     * Returned by getRoot as the concrete ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button close;

    /**
     * county, issues, notes, rules, status and title are plain TextViews, so their text can be set
     * directly.
     */
    @NonNull
    public final TextView county;

    @NonNull
    public final TextView issues;

    @NonNull
    public final TextView notes;

    @NonNull
    public final Button report;

    @NonNull
    public final TextView rules;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView title;

    /**
     * Stores the eight views that bind has already resolved, along with the root.
     */
    private SheetJurisdictionBinding(@NonNull ScrollView rootView, @NonNull Button close, @NonNull TextView county,
            @NonNull TextView issues, @NonNull TextView notes, @NonNull Button report, @NonNull TextView rules,
            @NonNull TextView status, @NonNull TextView title) {
        this.rootView = rootView;
        this.close = close;
        this.county = county;
        this.issues = issues;
        this.notes = notes;
        this.report = report;
        this.rules = rules;
        this.status = status;
        this.title = title;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates detached and with no parent.
     */
    @NonNull
    public static SheetJurisdictionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent needs a non-null parent, because addView is called on it without a
     * check.
     */
    @NonNull
    public static SheetJurisdictionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attachment is done separately so that root is always the sheet's own view, not the
        // parent.
        View root = inflater.inflate(R.layout.sheet_jurisdiction, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The holder wraps the inflated root whether or not it was added to the parent.
        return bind(root);
    }

    /**
     * The root must be a ScrollView holding all eight IDs below it.
     */
    @NonNull
    public static SheetJurisdictionBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // id always holds the ID of the most recent lookup, which is the failing one after a
        // break.
        missingId: {
            id = R.id.close;
            // The assignment casts the lookup result to Button, so a view with this ID but another
            // class throws ClassCastException here.
            Button close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.county;
            TextView county = ViewBindings.findChildViewById(rootView, id);
            if (county == null) {
                break missingId;
            }

            id = R.id.issues;
            TextView issues = ViewBindings.findChildViewById(rootView, id);
            if (issues == null) {
                break missingId;
            }

            id = R.id.notes;
            TextView notes = ViewBindings.findChildViewById(rootView, id);
            if (notes == null) {
                break missingId;
            }

            id = R.id.report;
            Button report = ViewBindings.findChildViewById(rootView, id);
            if (report == null) {
                break missingId;
            }

            id = R.id.rules;
            TextView rules = ViewBindings.findChildViewById(rootView, id);
            if (rules == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Runs only after all eight lookups succeed; the cast fails if the root is not a
            // ScrollView.
            return new SheetJurisdictionBinding((ScrollView) rootView, close, county, issues, notes, report, rules,
                    status, title);
        }
        // Example: with close and county found but issues missing, id is R.id.issues, and its
        // resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
