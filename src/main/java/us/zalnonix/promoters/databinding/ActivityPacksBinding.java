/*
 * Inflates or wraps the activity_packs layout and holds its list, status and summary views under a
 * LinearLayout root. inflate builds the tree and always hands the root to bind. bind looks up the
 * three views and builds the binding only when all are found; otherwise it throws a
 * NullPointerException naming the missing ID.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_packs: the pack list, its status line and the space summary.
 */
public final class ActivityPacksBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ListView list;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView summary;

    /**
     * Private, so bind is the only way to build an instance; it stores the views without checking
     * them.
     */
    private ActivityPacksBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
            @NonNull TextView status, @NonNull TextView summary) {
        this.rootView = rootView;
        this.list = list;
        this.status = status;
        this.summary = summary;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPacksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPacksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_packs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPacksBinding bind(@NonNull View rootView) {
        int id;
        // Each null lookup breaks out of this block past the return, leaving id set to the failed
        // lookup. With list and summary both missing, list is reported, since it is checked first.
        missingId: {
            id = R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after all three lookups succeed; a root of another
            // type throws ClassCastException here.
            return new ActivityPacksBinding((LinearLayout) rootView, list, status, summary);
        }
        // The resource name, not the integer ID, goes into the message so the missing view can be
        // identified.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
