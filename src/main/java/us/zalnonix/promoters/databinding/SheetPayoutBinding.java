/*
 * Binds the payout sheet layout, which has a ScrollView root, to typed references for six child
 * views: three Buttons, two TextViews and one EditText. The inflate methods create the view tree
 * and pass its root to bind. bind finds every ID in a fixed order before building the holder, so
 * every field is set once an instance exists. If a view is absent, bind throws and names the first
 * missing ID.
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
 * Instances are built only inside bind.
 */
public final class SheetPayoutBinding implements ViewBinding {
    /**
     * Kept private and returned unchanged by getRoot.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button close;

    @NonNull
    public final TextView current;

    @NonNull
    public final Button paypal;

    /**
     * paypalEmail is the only input field and is typed as EditText for direct text access.
     */
    @NonNull
    public final EditText paypalEmail;

    @NonNull
    public final TextView status;

    @NonNull
    public final Button stripe;

    /**
     * Receives the six views that bind has already null-checked.
     */
    private SheetPayoutBinding(@NonNull ScrollView rootView, @NonNull Button close, @NonNull TextView current,
            @NonNull Button paypal, @NonNull EditText paypalEmail, @NonNull TextView status,
            @NonNull Button stripe) {
        this.rootView = rootView;
        this.close = close;
        this.current = current;
        this.paypal = paypal;
        this.paypalEmail = paypalEmail;
        this.status = status;
        this.stripe = stripe;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and without attaching.
     */
    @NonNull
    public static SheetPayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Calls addView on parent when attachToParent is true, so parent must not be null in that
     * case.
     */
    @NonNull
    public static SheetPayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With attachment off, the value returned here is the sheet's root rather than the parent,
        // which is what bind expects.
        View root = inflater.inflate(R.layout.sheet_payout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binds the inflated root after any attachment.
        return bind(root);
    }

    /**
     * Throws if the view lacks any of the six IDs or is not a ScrollView.
     */
    @NonNull
    public static SheetPayoutBinding bind(@NonNull View rootView) {
        // Leaves the block at the first required view that is missing.
        int id;
        // Each lookup first stores its ID in id, so a break leaves the failing ID there.
        missingId: {
            id = R.id.close;
            // The result is cast to Button on assignment, so a view with this ID but a different
            // class throws ClassCastException.
            Button close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.current;
            TextView current = ViewBindings.findChildViewById(rootView, id);
            if (current == null) {
                break missingId;
            }

            id = R.id.paypal;
            Button paypal = ViewBindings.findChildViewById(rootView, id);
            if (paypal == null) {
                break missingId;
            }

            id = R.id.paypalEmail;
            EditText paypalEmail = ViewBindings.findChildViewById(rootView, id);
            if (paypalEmail == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.stripe;
            Button stripe = ViewBindings.findChildViewById(rootView, id);
            if (stripe == null) {
                break missingId;
            }

            // Reached only when all six views were found.
            return new SheetPayoutBinding((ScrollView) rootView, close, current, paypal, paypalEmail, status, stripe);
        }
        // Example: if close, current and paypal are found but paypalEmail is not, id is
        // R.id.paypalEmail, and its name appears in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
