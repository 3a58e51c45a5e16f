/*
 * Gives typed access to the views of one pack row, so callers can fill them without repeated
 * lookups. Either inflate overload builds the row and passes its root to bind, which finds the
 * four child views by id and throws at the first one that is absent. Fields are set once in the
 * constructor and never reassigned, and getRoot hands back the LinearLayout to place in a parent.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_pack: one pack with its label, detail line, download progress (max 1000)
 * and action button.
 */
public final class RowPackBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button action;

    @NonNull
    public final TextView detail;

    @NonNull
    public final TextView label;

    @NonNull
    public final ProgressBar progress;

    /**
     * Private, so instances come only from bind, which has already checked that each view is
     * non-null.
     */
    private RowPackBinding(@NonNull LinearLayout rootView, @NonNull Button action, @NonNull TextView detail,
            @NonNull TextView label, @NonNull ProgressBar progress) {
        this.rootView = rootView;
        this.action = action;
        this.detail = detail;
        this.label = label;
        this.progress = progress;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowPackBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the row gets no layout params from a container and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowPackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the root's layout params resolve against it; attaching
        // happens separately below, and attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.row_pack, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowPackBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the id tried last, so after a break it names the missing view: if detail
        // is absent, id is R.id.detail and label and progress are never looked up.
        missingId: {
            id = R.id.action;
            Button action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
                break missingId;
            }

            id = R.id.detail;
            TextView detail = ViewBindings.findChildViewById(rootView, id);
            if (detail == null) {
                break missingId;
            }

            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new RowPackBinding((LinearLayout) rootView, action, detail, label, progress);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
