/*
 * Inflates or wraps the job map layout and returns its four child views as typed fields. Both
 * inflate methods end in bind, so every path shares one lookup and one failure: a missing view
 * throws at once rather than surfacing later as a null field.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.maplibre.android.maps.MapView;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_job_map with a FrameLayout root. close, map, sub and title must
 * all be present.
 */
public final class ActivityJobMapBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button close;

    @NonNull
    public final MapView map;

    @NonNull
    public final TextView sub;

    @NonNull
    public final TextView title;

    private ActivityJobMapBinding(@NonNull FrameLayout rootView, @NonNull Button close, @NonNull MapView map,
            @NonNull TextView sub, @NonNull TextView title) {
        this.rootView = rootView;
        this.close = close;
        this.map = map;
        this.sub = sub;
        this.title = title;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityJobMapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityJobMapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind receives the layout's own root rather than the
        // parent. It is added by hand only when asked, so attachToParent true needs a non-null
        // parent; the one-argument form passes null and false.
        View root = inflater.inflate(R.layout.activity_job_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityJobMapBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Views are checked in a fixed order: close, map, sub, title.
        missingId: {
            id = R.id.close;
            Button close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.map;
            MapView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
                break missingId;
            }

            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // rootView must be the layout's FrameLayout root itself; any other view fails this
            // cast with ClassCastException.
            return new ActivityJobMapBinding((FrameLayout) rootView, close, map, sub, title);
        }
        // id still holds the last id tried, which is the missing one. For example, if close is
        // found but map is not, id is R.id.map and the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
