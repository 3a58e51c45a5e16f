/*
 * Inflates or wraps the activity_license layout and holds typed references to its seven required
 * views. Both inflate overloads build the tree and hand its root to bind. bind looks up every view
 * under that root and only then calls the private constructor. A missing view ends bind with a
 * NullPointerException, so a returned binding never has a null field. The fields are final, so a
 * binding keeps pointing at the same views for its whole life.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_license with a ScrollView root. Every view below must be present.
 */
public final class ActivityLicenseBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button back;

    @NonNull
    public final ImageView backPreview;

    @NonNull
    public final Button front;

    @NonNull
    public final ImageView frontPreview;

    @NonNull
    public final Button later;

    @NonNull
    public final TextView status;

    @NonNull
    public final Button upload;

    /**
     * Private, so bind is the only way to build an instance; it stores what it is given without
     * checks and relies on bind having found every view.
     */
    private ActivityLicenseBinding(@NonNull ScrollView rootView, @NonNull Button back,
            @NonNull ImageView backPreview, @NonNull Button front, @NonNull ImageView frontPreview,
            @NonNull Button later, @NonNull TextView status, @NonNull Button upload) {
        this.rootView = rootView;
        this.back = back;
        this.backPreview = backPreview;
        this.front = front;
        this.frontPreview = frontPreview;
        this.later = later;
        this.status = status;
        this.upload = upload;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_license, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLicenseBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        missingId: {
            // Views are checked in this fixed order and the first null stops the search. If both
            // later and upload are missing, the exception names later.
            id = R.id.back;
            Button back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.backPreview;
            ImageView backPreview = ViewBindings.findChildViewById(rootView, id);
            if (backPreview == null) {
                break missingId;
            }

            id = R.id.front;
            Button front = ViewBindings.findChildViewById(rootView, id);
            if (front == null) {
                break missingId;
            }

            id = R.id.frontPreview;
            ImageView frontPreview = ViewBindings.findChildViewById(rootView, id);
            if (frontPreview == null) {
                break missingId;
            }

            id = R.id.later;
            Button later = ViewBindings.findChildViewById(rootView, id);
            if (later == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.upload;
            Button upload = ViewBindings.findChildViewById(rootView, id);
            if (upload == null) {
                break missingId;
            }

            // The ScrollView cast runs only after all seven lookups succeed. A root of another
            // type throws ClassCastException here rather than the missing-view error.
            return new ActivityLicenseBinding((ScrollView) rootView, back, backPreview, front, frontPreview,
                    later, status, upload);
        }
        // id is the lookup that returned null, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
