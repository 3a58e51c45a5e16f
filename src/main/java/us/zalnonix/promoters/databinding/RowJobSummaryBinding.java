/*
 * Binds the twelve required views of row_job_summary under a LinearLayout root: one Button, two
 * LinearLayouts, eight TextViews and one ImageView. Both inflate overloads lead to bind, which
 * checks each id alphabetically from action to totalLbl and constructs the binding only if all are
 * present, otherwise throwing with the first absent id. Several id names, such as action, hourly,
 * line1 and title, also appear in RowJobBinding; the R class gives one int per name, and each
 * lookup is confined to the rootView it was given.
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
 * Binding for R.layout.row_job_summary with a LinearLayout root.
 */
public final class RowJobSummaryBinding implements ViewBinding {
    /**
     * getRoot returns this typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button action;

    @NonNull
    public final LinearLayout hourly;

    @NonNull
    public final TextView hourlyNum;

    @NonNull
    public final TextView hours;

    @NonNull
    public final TextView line1;

    @NonNull
    public final TextView line2;

    @NonNull
    public final ImageView map;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView total;

    @NonNull
    public final LinearLayout totalBox;

    @NonNull
    public final TextView totalLbl;

    /**
     * Called only from bind once all twelve views are found; with eight TextView parameters, the
     * positional order in that call decides which view each field holds.
     */
    private RowJobSummaryBinding(@NonNull LinearLayout rootView, @NonNull Button action,
            @NonNull LinearLayout hourly, @NonNull TextView hourlyNum, @NonNull TextView hours,
            @NonNull TextView line1, @NonNull TextView line2, @NonNull ImageView map,
            @NonNull TextView status, @NonNull TextView title, @NonNull TextView total,
            @NonNull LinearLayout totalBox, @NonNull TextView totalLbl) {
        this.rootView = rootView;
        this.action = action;
        this.hourly = hourly;
        this.hourlyNum = hourlyNum;
        this.hours = hours;
        this.line1 = line1;
        this.line2 = line2;
        this.map = map;
        this.status = status;
        this.title = title;
        this.total = total;
        this.totalBox = totalBox;
        this.totalLbl = totalLbl;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowJobSummaryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowJobSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent without attaching gives the root LayoutParams from that parent; a true
        // attachToParent then requires parent to be non-null.
        View root = inflater.inflate(R.layout.row_job_summary, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowJobSummaryBinding bind(@NonNull View rootView) {
        int id;
        // Each step assigns id before searching; e.g. when total is missing, the nine lookups
        // before it succeed and id ends at R.id.total.
        missingId: {
            id = R.id.action;
            Button action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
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

            id = R.id.hours;
            TextView hours = ViewBindings.findChildViewById(rootView, id);
            if (hours == null) {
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

            // map is bound as ImageView; changing its type in the layout makes this assignment
            // throw ClassCastException.
            id = R.id.map;
            ImageView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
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

            id = R.id.total;
            TextView total = ViewBindings.findChildViewById(rootView, id);
            if (total == null) {
                break missingId;
            }

            // totalBox and totalLbl are separate ids from total; each must be present on its own.
            id = R.id.totalBox;
            LinearLayout totalBox = ViewBindings.findChildViewById(rootView, id);
            if (totalBox == null) {
                break missingId;
            }

            id = R.id.totalLbl;
            TextView totalLbl = ViewBindings.findChildViewById(rootView, id);
            if (totalLbl == null) {
                break missingId;
            }

            // Throws ClassCastException unless bind received a LinearLayout, i.e. the row root
            // itself.
            return new RowJobSummaryBinding((LinearLayout) rootView, action, hourly, hourlyNum, hours, line1,
                    line2, map, status, title, total, totalBox, totalLbl);
        }
        // Resolves the failed id to package:type/entry, e.g. us.zalnonix.promoters:id/totalLbl,
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
