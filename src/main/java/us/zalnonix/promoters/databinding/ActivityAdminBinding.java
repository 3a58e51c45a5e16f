/*
 * Gives typed access to the admin screen's six views. inflate expands the layout without attaching
 * it, adds it to the parent only on request, and passes the root to bind. bind looks up each id in
 * alphabetical order of its name, then either builds the binding or throws. Because the
 * constructor is private, bind is the only way to get an instance, and every instance has all six
 * fields set.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_admin with a LinearLayout root. back, nav, progress, refresh,
 * title and web must all be present.
 */
public final class ActivityAdminBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button back;

    @NonNull
    public final BottomNavigationView nav;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final Button refresh;

    @NonNull
    public final TextView title;

    @NonNull
    public final WebView web;

    private ActivityAdminBinding(@NonNull LinearLayout rootView, @NonNull Button back,
            @NonNull BottomNavigationView nav, @NonNull ProgressBar progress, @NonNull Button refresh,
            @NonNull TextView title, @NonNull WebView web) {
        this.rootView = rootView;
        this.back = back;
        this.nav = nav;
        this.progress = progress;
        this.refresh = refresh;
        this.title = title;
        this.web = web;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to build LayoutParams from, so the
        // root's own layout_ attributes from the layout file are not applied; the three-argument
        // form with a real parent keeps them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_admin, parent, false);
        // Requires a non-null parent when attaching.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAdminBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        missingId: {
            id = R.id.back;
            Button back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            // The order decides what the error reports: if back and nav are both absent, the break
            // at back fires first and nav is never looked up.
            id = R.id.nav;
            BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
            if (nav == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.refresh;
            Button refresh = ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.web;
            WebView web = ViewBindings.findChildViewById(rootView, id);
            if (web == null) {
                break missingId;
            }

            // The cast expects the layout's root to be a LinearLayout; any other root type fails
            // here with ClassCastException even though every child was found.
            return new ActivityAdminBinding((LinearLayout) rootView, back, nav, progress, refresh, title, web);
        }
        // id is the lookup that returned null, so the message names exactly one view even if
        // several are missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
