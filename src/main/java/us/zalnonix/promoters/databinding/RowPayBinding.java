/*
 * Gives typed access to the two text views of a pay row, a label and its value. inflate creates
 * the row_pay layout and passes its root to bind, which looks up both views and throws if either
 * is absent. Beyond those final references and the root, the binding keeps no state.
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
 * Binding for R.layout.row_pay with a LinearLayout root.
 */
public final class RowPayBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView label;

    @NonNull
    public final TextView value;

    private RowPayBinding(@NonNull LinearLayout rootView, @NonNull TextView label, @NonNull TextView value) {
        this.rootView = rootView;
        this.label = label;
        this.value = value;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowPayBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with a null parent and no attach, so the caller adds getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowPayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_pay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowPayBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Lookups run label, then value; if both are missing, only label is reported, because
            // the break happens at the first null.
            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = R.id.value;
            TextView value = ViewBindings.findChildViewById(rootView, id);
            if (value == null) {
                break missingId;
            }

            return new RowPayBinding((LinearLayout) rootView, label, value);
        }
        // getResourceName gives the id's full resource name in package:type/entry form, for
        // example ending in id/value when only the value view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
