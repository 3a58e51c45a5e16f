/*
 * Wraps the activity_waiting view tree: a ScrollView root with three TextViews (body, status,
 * title) and two Buttons (refresh, signOut), all required. Both inflate overloads feed bind, which
 * searches each id in turn, then builds the object through the private constructor or throws with
 * the first id that was not found; the resulting fields are final.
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
 * Binding for R.layout.activity_waiting with a ScrollView root. Every view below must be present.
 */
public final class ActivityWaitingBinding implements ViewBinding {
    /**
     * Held privately; getRoot hands it back typed as ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView body;

    @NonNull
    public final Button refresh;

    @NonNull
    public final Button signOut;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView title;

    /**
     * Called only from bind after all five lookups passed; refresh and signOut are both Button, so
     * swapping them in the call would go unnoticed by the compiler.
     */
    private ActivityWaitingBinding(@NonNull ScrollView rootView, @NonNull TextView body,
            @NonNull Button refresh, @NonNull Button signOut, @NonNull TextView status,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.body = body;
        this.refresh = refresh;
        this.signOut = signOut;
        this.status = status;
        this.title = title;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWaitingBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no container, leaving the root's layout_ attributes without LayoutParams.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWaitingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_waiting, parent, false);
        // Adding to parent requires parent to be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWaitingBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Five steps, each setting id first; e.g. with signOut missing, body and refresh succeed
        // and the break leaves id equal to R.id.signOut.
        missingId: {
            id = R.id.body;
            TextView body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.refresh;
            Button refresh = ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.signOut;
            Button signOut = ViewBindings.findChildViewById(rootView, id);
            if (signOut == null) {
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

            // The ScrollView cast fails with ClassCastException if bind got a view other than the
            // layout root.
            return new ActivityWaitingBinding((ScrollView) rootView, body, refresh, signOut, status, title);
        }
        // id is the lookup that returned null, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName turns the int back into package:type/entry, e.g.
        // us.zalnonix.promoters:id/signOut.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
