/*
 * Collects the twenty required views of the activity_signup layout, a mix of EditTexts, Buttons,
 * TextViews, one CheckBox and two LinearLayouts, into final fields under a ScrollView root.
 * Callers inflate or bind; bind looks up each id in alphabetical order of name and builds the
 * instance only when all twenty are found, otherwise it throws a NullPointerException naming the
 * first id that came back empty. After construction the fields never change, so the object is a
 * read-only index into one view tree.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_signup with a ScrollView root. Every view below must be present.
 */
public final class ActivitySignupBinding implements ViewBinding {
    /**
     * Returned by getRoot typed as ScrollView; the cast in bind fixes that type.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final CheckBox agree;

    @NonNull
    public final TextView agreementLink;

    @NonNull
    public final Button callMe;

    @NonNull
    public final EditText code;

    /**
     * codeFields and formFields are bound as LinearLayout; if the layout changes either to another
     * ViewGroup, the typed assignment in bind throws ClassCastException.
     */
    @NonNull
    public final LinearLayout codeFields;

    @NonNull
    public final TextView codeHint;

    @NonNull
    public final LinearLayout formFields;

    @NonNull
    public final EditText name;

    @NonNull
    public final EditText password;

    /**
     * A separate id from password; both EditTexts are required and bound independently.
     */
    @NonNull
    public final EditText password2;

    @NonNull
    public final EditText phone;

    @NonNull
    public final TextView pwHint;

    @NonNull
    public final EditText ref;

    @NonNull
    public final TextView refHint;

    @NonNull
    public final Button resend;

    @NonNull
    public final Button sendCode;

    @NonNull
    public final TextView status;

    @NonNull
    public final Button verify;

    @NonNull
    public final EditText zip;

    @NonNull
    public final TextView zipTown;

    /**
     * Twenty views plus the root arrive positionally; seven are EditText, six TextView and four
     * Button, so a reordering in bind's call would still compile but wire fields to the wrong
     * views.
     */
    private ActivitySignupBinding(@NonNull ScrollView rootView, @NonNull CheckBox agree,
            @NonNull TextView agreementLink, @NonNull Button callMe, @NonNull EditText code,
            @NonNull LinearLayout codeFields, @NonNull TextView codeHint, @NonNull LinearLayout formFields,
            @NonNull EditText name, @NonNull EditText password, @NonNull EditText password2,
            @NonNull EditText phone, @NonNull TextView pwHint, @NonNull EditText ref,
            @NonNull TextView refHint, @NonNull Button resend, @NonNull Button sendCode,
            @NonNull TextView status, @NonNull Button verify, @NonNull EditText zip,
            @NonNull TextView zipTown) {
        this.rootView = rootView;
        this.agree = agree;
        this.agreementLink = agreementLink;
        this.callMe = callMe;
        this.code = code;
        this.codeFields = codeFields;
        this.codeHint = codeHint;
        this.formFields = formFields;
        this.name = name;
        this.password = password;
        this.password2 = password2;
        this.phone = phone;
        this.pwHint = pwHint;
        this.ref = ref;
        this.refHint = refHint;
        this.resend = resend;
        this.sendCode = sendCode;
        this.status = status;
        this.verify = verify;
        this.zip = zip;
        this.zipTown = zipTown;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means the root's layout_ attributes are not turned into LayoutParams, and
        // nothing is attached here.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySignupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that bind gets the layout root, not the parent.
        View root = inflater.inflate(R.layout.activity_signup, parent, false);
        // Attaching is done by hand after inflation and requires a non-null parent whenever
        // attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        // The same bind path serves both overloads, so a missing view fails identically whether or
        // not a parent was given.
        return bind(root);
    }

    @NonNull
    public static ActivitySignupBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Twenty lookups run in the fixed order below and id is reassigned before each; e.g. if
        // both name and zip are absent, name is checked earlier and is the id reported.
        missingId: {
            id = R.id.agree;
            CheckBox agree = ViewBindings.findChildViewById(rootView, id);
            if (agree == null) {
                break missingId;
            }

            id = R.id.agreementLink;
            TextView agreementLink = ViewBindings.findChildViewById(rootView, id);
            if (agreementLink == null) {
                break missingId;
            }

            id = R.id.callMe;
            Button callMe = ViewBindings.findChildViewById(rootView, id);
            if (callMe == null) {
                break missingId;
            }

            // code, codeFields and codeHint are three different ids; removing only one of them
            // from the layout still makes bind throw.
            id = R.id.code;
            EditText code = ViewBindings.findChildViewById(rootView, id);
            if (code == null) {
                break missingId;
            }

            id = R.id.codeFields;
            LinearLayout codeFields = ViewBindings.findChildViewById(rootView, id);
            if (codeFields == null) {
                break missingId;
            }

            id = R.id.codeHint;
            TextView codeHint = ViewBindings.findChildViewById(rootView, id);
            if (codeHint == null) {
                break missingId;
            }

            id = R.id.formFields;
            LinearLayout formFields = ViewBindings.findChildViewById(rootView, id);
            if (formFields == null) {
                break missingId;
            }

            id = R.id.name;
            EditText name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.password2;
            EditText password2 = ViewBindings.findChildViewById(rootView, id);
            if (password2 == null) {
                break missingId;
            }

            id = R.id.phone;
            EditText phone = ViewBindings.findChildViewById(rootView, id);
            if (phone == null) {
                break missingId;
            }

            id = R.id.pwHint;
            TextView pwHint = ViewBindings.findChildViewById(rootView, id);
            if (pwHint == null) {
                break missingId;
            }

            id = R.id.ref;
            EditText ref = ViewBindings.findChildViewById(rootView, id);
            if (ref == null) {
                break missingId;
            }

            id = R.id.refHint;
            TextView refHint = ViewBindings.findChildViewById(rootView, id);
            if (refHint == null) {
                break missingId;
            }

            id = R.id.resend;
            Button resend = ViewBindings.findChildViewById(rootView, id);
            if (resend == null) {
                break missingId;
            }

            id = R.id.sendCode;
            Button sendCode = ViewBindings.findChildViewById(rootView, id);
            if (sendCode == null) {
                break missingId;
            }

            // status shares its id name with status views in other layouts; the search is made
            // under this rootView, so only a view in this tree can satisfy it.
            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.verify;
            Button verify = ViewBindings.findChildViewById(rootView, id);
            if (verify == null) {
                break missingId;
            }

            id = R.id.zip;
            EditText zip = ViewBindings.findChildViewById(rootView, id);
            if (zip == null) {
                break missingId;
            }

            id = R.id.zipTown;
            TextView zipTown = ViewBindings.findChildViewById(rootView, id);
            if (zipTown == null) {
                break missingId;
            }

            // Reached only when every lookup returned a view; the ScrollView cast throws
            // ClassCastException if bind was handed something other than the layout root.
            return new ActivitySignupBinding((ScrollView) rootView, agree, agreementLink, callMe, code,
                    codeFields, codeHint, formFields, name, password, password2, phone, pwHint, ref, refHint,
                    resend, sendCode, status, verify, zip, zipTown);
        }
        // id is the lookup that returned null, so the message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        // For a missing zipTown the message ends with us.zalnonix.promoters:id/zipTown, the
        // package:type/entry form getResourceName returns.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
