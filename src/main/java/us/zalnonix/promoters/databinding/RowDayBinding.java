/*
 * Wraps a layout consisting of one TextView with no child ids, so bind searches nothing: it
 * rejects null, casts the view and stores it.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_day, a day header whose root is the TextView itself.
 */
public final class RowDayBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private RowDayBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static RowDayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowDayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // A true attachToParent needs a non-null parent; the view is added only after inflating.
        View root = inflater.inflate(R.layout.row_day, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowDayBinding bind(@NonNull View rootView) {
        // Despite the NonNull annotation, null is checked here and reported as a
        // NullPointerException whose message is rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Any view that is not a TextView throws ClassCastException here.
        return new RowDayBinding((TextView) rootView);
    }
}
