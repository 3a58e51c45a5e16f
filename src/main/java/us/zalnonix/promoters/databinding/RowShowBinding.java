/*
 * Gives typed access to a show row: a button, a count, a title and two more text lines. Inflating
 * row_show hands the root to bind, which resolves the five children and throws, naming the first
 * one missing. The binding then keeps final references that callers read and set directly.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_show with a LinearLayout root.
 */
public final class RowShowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The one child typed Button; a view with id action that is not a Button fails the cast in
     * bind.
     */
    @NonNull
    public final Button action;

    @NonNull
    public final TextView count;

    @NonNull
    public final TextView line1;

    @NonNull
    public final TextView line2;

    @NonNull
    public final TextView title;

    private RowShowBinding(@NonNull LinearLayout rootView, @NonNull Button action, @NonNull TextView count,
            @NonNull TextView line1, @NonNull TextView line2, @NonNull TextView title) {
        this.rootView = rootView;
        this.action = action;
        this.count = count;
        this.line1 = line1;
        this.line2 = line2;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowShowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowShowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // parent may be null here when attachToParent is false; the root is added to it only when
        // the caller asks.
        View root = inflater.inflate(R.layout.row_show, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowShowBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // action is checked first, then count, line1, line2 and title; a break at any step
            // skips the rest, so each call reports at most one missing id.
            id = R.id.action;
            Button action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
                break missingId;
            }

            id = R.id.count;
            TextView count = ViewBindings.findChildViewById(rootView, id);
            if (count == null) {
                break missingId;
            }

            id = R.id.line1;
            TextView line1 = ViewBindings.findChildViewById(rootView, id);
            if (line1 == null) {
                break missingId;
            }

            id = R.id.line2;
            TextView line2 = ViewBindings.findChildViewById(rootView, id);
            if (line2 == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // bind accepts any View, but only a LinearLayout root passes this cast; another root
            // type throws ClassCastException.
            return new RowShowBinding((LinearLayout) rootView, action, count, line1, line2, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
