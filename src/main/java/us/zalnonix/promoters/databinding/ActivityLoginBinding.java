/*
 * Inflates or wraps the activity_login layout and keeps typed references to its ten required
 * views: two input fields, three buttons and five text views. inflate creates the tree from the
 * layout resource and always passes the root to bind. bind finds each view by ID under that root,
 * in a fixed order, and builds the binding only if every lookup succeeds. Otherwise it throws a
 * NullPointerException naming the first missing view. Callers therefore get either a fully
 * populated binding or an exception, never a partial one.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_login with a ScrollView root. Every view below must be present.
 */
public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button modeSwitch;

    @NonNull
    public final EditText password;

    @NonNull
    public final TextView returning;

    @NonNull
    public final Button signIn;

    @NonNull
    public final Button signup;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView sub;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView truckLabel;

    @NonNull
    public final EditText username;

    /**
     * Reachable only from bind. The parameter order must match the argument order at the call in
     * bind. Several neighbouring parameters share a type, so a swapped pair would still compile
     * and would bind the wrong view.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button modeSwitch,
            @NonNull EditText password, @NonNull TextView returning, @NonNull Button signIn,
            @NonNull Button signup, @NonNull TextView status, @NonNull TextView sub, @NonNull TextView title,
            @NonNull TextView truckLabel, @NonNull EditText username) {
        this.rootView = rootView;
        this.modeSwitch = modeSwitch;
        this.password = password;
        this.returning = returning;
        this.signIn = signIn;
        this.signup = signup;
        this.status = status;
        this.sub = sub;
        this.title = title;
        this.truckLabel = truckLabel;
        this.username = username;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        missingId: {
            // Lookups run in this order and stop at the first null. With both password and
            // username absent, the message names password.
            id = R.id.modeSwitch;
            Button modeSwitch = ViewBindings.findChildViewById(rootView, id);
            if (modeSwitch == null) {
                break missingId;
            }

            id = R.id.password;
            // The variable's type decides the cast applied to the generic lookup result. A view
            // with this ID that is not an EditText raises ClassCastException, not the missing-view
            // error.
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.returning;
            TextView returning = ViewBindings.findChildViewById(rootView, id);
            if (returning == null) {
                break missingId;
            }

            id = R.id.signIn;
            Button signIn = ViewBindings.findChildViewById(rootView, id);
            if (signIn == null) {
                break missingId;
            }

            id = R.id.signup;
            Button signup = ViewBindings.findChildViewById(rootView, id);
            if (signup == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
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

            id = R.id.truckLabel;
            TextView truckLabel = ViewBindings.findChildViewById(rootView, id);
            if (truckLabel == null) {
                break missingId;
            }

            id = R.id.username;
            EditText username = ViewBindings.findChildViewById(rootView, id);
            if (username == null) {
                break missingId;
            }

            // The ScrollView cast happens only after all ten lookups succeed, so a wrong root type
            // is reported only when every child is present.
            return new ActivityLoginBinding((ScrollView) rootView, modeSwitch, password, returning, signIn,
                    signup, status, sub, title, truckLabel, username);
        }
        // id is the lookup that returned null, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the resource name from getResourceName, which is in
        // package:type/entry form, rather than the bare integer ID.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
