/*
 * Binds the account sheet layout to typed references for its thirteen child views, which sit under
 * a LinearLayout root. Both inflate methods end in bind, and callers may also pass bind a view
 * they inflated themselves. bind looks up each ID in a fixed order and creates the holder only
 * after every view is found, so no instance ever has a missing view. If a view is absent, bind
 * throws and names the first absent ID; otherwise the views are exposed as public final fields and
 * the root through getRoot.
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
 * Instances come only from bind, because the constructor is private.
 */
public final class SheetAccountBinding implements ViewBinding {
    /**
     * Kept private and handed out through getRoot, which the ViewBinding interface requires.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button admin;

    @NonNull
    public final TextView avatar;

    @NonNull
    public final TextView details;

    @NonNull
    public final Button getPaid;

    @NonNull
    public final Button guide;

    @NonNull
    public final Button jobs;

    @NonNull
    public final TextView kind;

    @NonNull
    public final Button mapSettings;

    @NonNull
    public final TextView name;

    @NonNull
    public final Button packs;

    @NonNull
    public final Button signOut;

    @NonNull
    public final TextView sub;

    @NonNull
    public final Button update;

    /**
     * Stores the references exactly as bind passes them in; bind has already checked each one, so
     * the non-null annotations hold for every instance.
     */
    private SheetAccountBinding(@NonNull LinearLayout rootView, @NonNull Button admin, @NonNull TextView avatar,
            @NonNull TextView details, @NonNull Button getPaid, @NonNull Button guide, @NonNull Button jobs,
            @NonNull TextView kind, @NonNull Button mapSettings, @NonNull TextView name, @NonNull Button packs,
            @NonNull Button signOut, @NonNull TextView sub, @NonNull Button update) {
        this.rootView = rootView;
        this.admin = admin;
        this.avatar = avatar;
        this.details = details;
        this.getPaid = getPaid;
        this.guide = guide;
        this.jobs = jobs;
        this.kind = kind;
        this.mapSettings = mapSettings;
        this.name = name;
        this.packs = packs;
        this.signOut = signOut;
        this.sub = sub;
        this.update = update;
    }

    /**
     * Returns the root as the LinearLayout that bind cast it to, so callers need no cast of their
     * own.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and without attaching, so the root's layout
     * parameters are not built for any container.
     */
    @NonNull
    public static SheetAccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates, optionally attaches, then binds, and returns the same holder either way.
     */
    @NonNull
    public static SheetAccountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false here matters: with true, LayoutInflater returns the parent rather than the
        // new root, and bind would then search the wrong view; passing the parent still lets
        // layout parameters be built for it.
        View root = inflater.inflate(R.layout.sheet_account, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind receives the freshly inflated root whether or not it was attached, so attaching
        // does not change which views are found.
        return bind(root);
    }

    /**
     * Use this for a view that is already inflated; the view must be a LinearLayout that contains
     * every ID below.
     */
    @NonNull
    public static SheetAccountBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // id is reassigned before each lookup, so after any break it holds exactly the ID that
        // failed.
        missingId: {
            id = R.id.admin;
            // The generic lookup result is cast to Button at this assignment, so a view with this
            // ID but a different class throws ClassCastException instead of breaking out.
            Button admin = ViewBindings.findChildViewById(rootView, id);
            if (admin == null) {
                break missingId;
            }

            id = R.id.avatar;
            TextView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.details;
            TextView details = ViewBindings.findChildViewById(rootView, id);
            if (details == null) {
                break missingId;
            }

            id = R.id.getPaid;
            Button getPaid = ViewBindings.findChildViewById(rootView, id);
            if (getPaid == null) {
                break missingId;
            }

            id = R.id.guide;
            Button guide = ViewBindings.findChildViewById(rootView, id);
            if (guide == null) {
                break missingId;
            }

            id = R.id.jobs;
            Button jobs = ViewBindings.findChildViewById(rootView, id);
            if (jobs == null) {
                break missingId;
            }

            id = R.id.kind;
            TextView kind = ViewBindings.findChildViewById(rootView, id);
            if (kind == null) {
                break missingId;
            }

            id = R.id.mapSettings;
            Button mapSettings = ViewBindings.findChildViewById(rootView, id);
            if (mapSettings == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.packs;
            Button packs = ViewBindings.findChildViewById(rootView, id);
            if (packs == null) {
                break missingId;
            }

            id = R.id.signOut;
            Button signOut = ViewBindings.findChildViewById(rootView, id);
            if (signOut == null) {
                break missingId;
            }

            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.update;
            Button update = ViewBindings.findChildViewById(rootView, id);
            if (update == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups succeeded; the cast throws ClassCastException
            // if the root is not a LinearLayout.
            return new SheetAccountBinding((LinearLayout) rootView, admin, avatar, details, getPaid, guide, jobs,
                    kind, mapSettings, name, packs, signOut, sub, update);
        }
        // Example: if admin and avatar are found but details is missing, id is R.id.details, and
        // getResourceName turns it into a readable name ending in "id/details" for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Views found before the failure are dropped, and no partial holder is returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
