/*
 * Binds the fifteen required views of row_job under a LinearLayout root: two Buttons, three
 * LinearLayouts, eight TextViews, one ImageView and one plain View. inflate creates the tree and
 * passes it to bind, which looks up action through zoneMap in alphabetical order and either builds
 * the binding or throws a NullPointerException naming the first absent id. Fields are final, so
 * one instance serves one inflated row.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_job with a LinearLayout root.
 */
public final class RowJobBinding implements ViewBinding {
    /**
     * Private; getRoot returns it typed as LinearLayout, set by the cast in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button action;

    @NonNull
    public final LinearLayout boxes;

    @NonNull
    public final LinearLayout hourly;

    @NonNull
    public final TextView hourlyNum;

    @NonNull
    public final TextView line1;

    @NonNull
    public final TextView line2;

    @NonNull
    public final TextView pay;

    @NonNull
    public final TextView paySub;

    @NonNull
    public final TextView plan;

    /**
     * Typed as plain View, so the layout may use any view class for rule without breaking bind; it
     * still must exist.
     */
    @NonNull
    public final View rule;

    @NonNull
    public final Button simulate;

    @NonNull
    public final LinearLayout stats;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView title;

    @NonNull
    public final ImageView zoneMap;

    /**
     * Called only from bind after all fifteen lookups returned non-null; eight arguments are
     * TextView, so the positional order in bind's call is the only thing tying each field to its
     * view.
     */
    private RowJobBinding(@NonNull LinearLayout rootView, @NonNull Button action,
            @NonNull LinearLayout boxes, @NonNull LinearLayout hourly, @NonNull TextView hourlyNum,
            @NonNull TextView line1, @NonNull TextView line2, @NonNull TextView pay,
            @NonNull TextView paySub, @NonNull TextView plan, @NonNull View rule, @NonNull Button simulate,
            @NonNull LinearLayout stats, @NonNull TextView status, @NonNull TextView title,
            @NonNull ImageView zoneMap) {
        this.rootView = rootView;
        this.action = action;
        this.boxes = boxes;
        this.hourly = hourly;
        this.hourlyNum = hourlyNum;
        this.line1 = line1;
        this.line2 = line2;
        this.pay = pay;
        this.paySub = paySub;
        this.plan = plan;
        this.rule = rule;
        this.simulate = simulate;
        this.stats = stats;
        this.status = status;
        this.title = title;
        this.zoneMap = zoneMap;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowJobBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowJobBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Giving parent without attaching lets it produce the root's LayoutParams while leaving
        // the add to the caller or to the step below.
        View root = inflater.inflate(R.layout.row_job, parent, false);
        // Requires a non-null parent; the add happens before bind, so a missing id throws with the
        // row already attached.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowJobBinding bind(@NonNull View rootView) {
        int id;
        // Fifteen lookups, each storing its id first; e.g. with both rule and zoneMap absent, rule
        // is reached earlier and is the one reported.
        missingId: {
            id = R.id.action;
            Button action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
                break missingId;
            }

            id = R.id.boxes;
            LinearLayout boxes = ViewBindings.findChildViewById(rootView, id);
            if (boxes == null) {
                break missingId;
            }

            id = R.id.hourly;
            LinearLayout hourly = ViewBindings.findChildViewById(rootView, id);
            if (hourly == null) {
                break missingId;
            }

            id = R.id.hourlyNum;
            TextView hourlyNum = ViewBindings.findChildViewById(rootView, id);
            if (hourlyNum == null) {
                break missingId;
            }

            id = R.id.line1;
            TextView line1 = ViewBindings.findChildViewById(rootView, id);
            if (line1 == null) {
                break missingId;
            }

            id = R.id.line2;
            TextView line2 = ViewBindings.findChildViewById(rootView, id);
            if (line2 == null) {
                break missingId;
            }

            id = R.id.pay;
            TextView pay = ViewBindings.findChildViewById(rootView, id);
            if (pay == null) {
                break missingId;
            }

            id = R.id.paySub;
            TextView paySub = ViewBindings.findChildViewById(rootView, id);
            if (paySub == null) {
                break missingId;
            }

            id = R.id.plan;
            TextView plan = ViewBindings.findChildViewById(rootView, id);
            if (plan == null) {
                break missingId;
            }

            // ViewBindings.findChildViewById is generic, so this lookup accepts whatever view type
            // carries the id.
            id = R.id.rule;
            View rule = ViewBindings.findChildViewById(rootView, id);
            if (rule == null) {
                break missingId;
            }

            id = R.id.simulate;
            Button simulate = ViewBindings.findChildViewById(rootView, id);
            if (simulate == null) {
                break missingId;
            }

            id = R.id.stats;
            LinearLayout stats = ViewBindings.findChildViewById(rootView, id);
            if (stats == null) {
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

            // zoneMap is the last id checked, so reaching the constructor call proves all fifteen
            // were found.
            id = R.id.zoneMap;
            ImageView zoneMap = ViewBindings.findChildViewById(rootView, id);
            if (zoneMap == null) {
                break missingId;
            }

            // ClassCastException here if the view given to bind is not a LinearLayout.
            return new RowJobBinding((LinearLayout) rootView, action, boxes, hourly, hourlyNum, line1, line2,
                    pay, paySub, plan, rule, simulate, stats, status, title, zoneMap);
        }
        // Builds the message from the failed id's package:type/entry name, e.g.
        // us.zalnonix.promoters:id/paySub.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
