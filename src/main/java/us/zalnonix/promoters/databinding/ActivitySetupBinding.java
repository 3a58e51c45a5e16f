/*
 * Turns an inflated activity_setup view tree into one object with a typed, final field per
 * required view. Both inflate overloads end in bind, which searches for ten ids one after another
 * and then hands the found views to the private constructor in a single call. No field changes
 * after construction, so an instance belongs to exactly one view tree; inflating or binding again
 * yields a new, separate instance.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_setup with a ScrollView root. Every view below must be present.
 */
public final class ActivitySetupBinding implements ViewBinding {
    /**
     * Private so callers reach it only through getRoot, whose return type is narrowed from View to
     * ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText adminPass;

    @NonNull
    public final EditText adminUser;

    /**
     * The RadioGroup and its two RadioButtons are found by separate ids, so each button needs its
     * own id in the layout or bind fails.
     */
    @NonNull
    public final RadioGroup kind;

    @NonNull
    public final RadioButton kindPhone;

    @NonNull
    public final RadioButton kindTruck;

    @NonNull
    public final Button save;

    @NonNull
    public final EditText serverUrl;

    @NonNull
    public final TextView status;

    @NonNull
    public final LinearLayout truckFields;

    @NonNull
    public final EditText truckName;

    /**
     * Reached only from bind after all ten lookups succeeded; several arguments share a type, so
     * swapping two in the call would compile yet point fields at the wrong views.
     */
    private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull EditText adminPass,
            @NonNull EditText adminUser, @NonNull RadioGroup kind, @NonNull RadioButton kindPhone,
            @NonNull RadioButton kindTruck, @NonNull Button save, @NonNull EditText serverUrl,
            @NonNull TextView status, @NonNull LinearLayout truckFields, @NonNull EditText truckName) {
        this.rootView = rootView;
        this.adminPass = adminPass;
        this.adminUser = adminUser;
        this.kind = kind;
        this.kindPhone = kindPhone;
        this.kindTruck = kindTruck;
        this.save = save;
        this.serverUrl = serverUrl;
        this.status = status;
        this.truckFields = truckFields;
        this.truckName = truckName;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, layout_ attributes on the XML root produce no LayoutParams and nothing
        // is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_setup, parent, false);
        // A true attachToParent requires a non-null parent; the view is added only after
        // inflation, keeping the LayoutParams the parent produced during inflate.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding follows the add, so if a lookup fails the exception is thrown with the view
        // already inside parent.
        return bind(root);
    }

    @NonNull
    public static ActivitySetupBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Each step stores its id before searching, so after a break id holds the failed one; with
        // kindPhone and save both absent, kindPhone comes first and is the one reported.
        missingId: {
            id = R.id.adminPass;
            EditText adminPass = ViewBindings.findChildViewById(rootView, id);
            if (adminPass == null) {
                break missingId;
            }

            id = R.id.adminUser;
            EditText adminUser = ViewBindings.findChildViewById(rootView, id);
            if (adminUser == null) {
                break missingId;
            }

            id = R.id.kind;
            RadioGroup kind = ViewBindings.findChildViewById(rootView, id);
            if (kind == null) {
                break missingId;
            }

            id = R.id.kindPhone;
            RadioButton kindPhone = ViewBindings.findChildViewById(rootView, id);
            if (kindPhone == null) {
                break missingId;
            }

            id = R.id.kindTruck;
            RadioButton kindTruck = ViewBindings.findChildViewById(rootView, id);
            if (kindTruck == null) {
                break missingId;
            }

            id = R.id.save;
            Button save = ViewBindings.findChildViewById(rootView, id);
            if (save == null) {
                break missingId;
            }

            id = R.id.serverUrl;
            EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
            if (serverUrl == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.truckFields;
            LinearLayout truckFields = ViewBindings.findChildViewById(rootView, id);
            if (truckFields == null) {
                break missingId;
            }

            id = R.id.truckName;
            EditText truckName = ViewBindings.findChildViewById(rootView, id);
            if (truckName == null) {
                break missingId;
            }

            // The cast requires the view passed to bind to be a ScrollView, so bind must receive
            // the layout root itself rather than a container holding it; anything else throws
            // ClassCastException.
            return new ActivitySetupBinding((ScrollView) rootView, adminPass, adminUser, kind, kindPhone,
                    kindTruck, save, serverUrl, status, truckFields, truckName);
        }
        // id is the lookup that returned null, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName yields the package:type/entry form, e.g. us.zalnonix.promoters:id/save
        // when only save is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
