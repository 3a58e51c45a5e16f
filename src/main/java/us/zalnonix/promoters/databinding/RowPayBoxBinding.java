/*
 * Gives typed access to a pay box: six text views and one LinearLayout child, the only one typed
 * as a container rather than text. inflate builds the row_pay_box layout and passes its root to
 * bind, which resolves the seven children in a fixed order and throws, naming the first one not
 * found. Once construction succeeds, every reference is final and non-null, and getRoot returns
 * the same root each time.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_pay_box with a LinearLayout root.
 */
public final class RowPayBoxBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView amount;

    @NonNull
    public final TextView amountLbl;

    @NonNull
    public final TextView kicker;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView note;

    @NonNull
    public final LinearLayout rows;

    @NonNull
    public final TextView whenLine;

    private RowPayBoxBinding(@NonNull LinearLayout rootView, @NonNull TextView amount,
            @NonNull TextView amountLbl, @NonNull TextView kicker, @NonNull TextView name,
            @NonNull TextView note, @NonNull LinearLayout rows, @NonNull TextView whenLine) {
        this.rootView = rootView;
        this.amount = amount;
        this.amountLbl = amountLbl;
        this.kicker = kicker;
        this.name = name;
        this.note = note;
        this.rows = rows;
        this.whenLine = whenLine;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowPayBoxBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowPayBoxBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_pay_box, parent, false);
        // Inflation ran with attachToParent false, so the view passed to bind is the row root
        // itself, not the parent that an attaching inflate would return.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowPayBoxBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run alphabetically by id name, from amount to whenLine; id is updated before
        // each, so a break reports the view just tried.
        missingId: {
            id = R.id.amount;
            TextView amount = ViewBindings.findChildViewById(rootView, id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.amountLbl;
            TextView amountLbl = ViewBindings.findChildViewById(rootView, id);
            if (amountLbl == null) {
                break missingId;
            }

            id = R.id.kicker;
            TextView kicker = ViewBindings.findChildViewById(rootView, id);
            if (kicker == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.note;
            TextView note = ViewBindings.findChildViewById(rootView, id);
            if (note == null) {
                break missingId;
            }

            id = R.id.rows;
            // The target type is LinearLayout, so a view with id rows of another type throws
            // ClassCastException at this assignment rather than being reported as missing.
            LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
            if (rows == null) {
                break missingId;
            }

            id = R.id.whenLine;
            TextView whenLine = ViewBindings.findChildViewById(rootView, id);
            if (whenLine == null) {
                break missingId;
            }

            return new RowPayBoxBinding((LinearLayout) rootView, amount, amountLbl, kicker, name, note, rows, whenLine);
        }
        // Reached only through a break. For example, if note is absent, id is R.id.note and the
        // message ends with id/note, even when later views such as rows are also absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
