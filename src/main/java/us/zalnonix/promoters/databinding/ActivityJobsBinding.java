/*
 * Gives typed access to the eighteen views of the jobs screen: the header buttons, the heading,
 * the status and summary lines, the two tab buttons and their row, the list container, and the
 * referral and welcome cards with their parts. inflate expands the layout detached, attaches it
 * only on request, and passes the root to bind. bind checks each id in alphabetical order of its
 * name and throws a NullPointerException naming the first one missing. The constructor is private
 * and bind calls it only after every lookup succeeds, so all eighteen fields of any instance are
 * non-null views.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_jobs with a LinearLayout root.
 */
public final class ActivityJobsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button back;

    @NonNull
    public final Button chat;

    @NonNull
    public final TextView heading;

    /**
     * Typed as a LinearLayout, so the layout must declare this id with that class or a subclass
     * for the assignment in bind to succeed.
     */
    @NonNull
    public final LinearLayout list;

    @NonNull
    public final Button me;

    @NonNull
    public final LinearLayout referralCard;

    @NonNull
    public final Button referralShare;

    @NonNull
    public final TextView referralText;

    @NonNull
    public final TextView status;

    @NonNull
    public final TextView summary;

    /**
     * The tab buttons are typed MaterialButton, so the layout must use that class for tabBoard and
     * tabMine; a plain Button there throws ClassCastException in bind.
     */
    @NonNull
    public final MaterialButton tabBoard;

    @NonNull
    public final MaterialButton tabMine;

    @NonNull
    public final LinearLayout tabs;

    @NonNull
    public final Button welcomeAction;

    @NonNull
    public final LinearLayout welcomeCard;

    @NonNull
    public final Button welcomeClose;

    @NonNull
    public final TextView welcomeText;

    @NonNull
    public final TextView welcomeTitle;

    /**
     * Only bind calls this, once all eighteen lookups have returned a view; the arguments follow
     * the same alphabetical order as the fields, so a view added to one list must be added to the
     * other in the same place.
     */
    private ActivityJobsBinding(@NonNull LinearLayout rootView, @NonNull Button back, @NonNull Button chat,
            @NonNull TextView heading, @NonNull LinearLayout list, @NonNull Button me,
            @NonNull LinearLayout referralCard, @NonNull Button referralShare,
            @NonNull TextView referralText, @NonNull TextView status, @NonNull TextView summary,
            @NonNull MaterialButton tabBoard, @NonNull MaterialButton tabMine, @NonNull LinearLayout tabs,
            @NonNull Button welcomeAction, @NonNull LinearLayout welcomeCard, @NonNull Button welcomeClose,
            @NonNull TextView welcomeText, @NonNull TextView welcomeTitle) {
        this.rootView = rootView;
        this.back = back;
        this.chat = chat;
        this.heading = heading;
        this.list = list;
        this.me = me;
        this.referralCard = referralCard;
        this.referralShare = referralShare;
        this.referralText = referralText;
        this.status = status;
        this.summary = summary;
        this.tabBoard = tabBoard;
        this.tabMine = tabMine;
        this.tabs = tabs;
        this.welcomeAction = welcomeAction;
        this.welcomeCard = welcomeCard;
        this.welcomeClose = welcomeClose;
        this.welcomeText = welcomeText;
        this.welcomeTitle = welcomeTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityJobsBinding inflate(@NonNull LayoutInflater inflater) {
        // The null parent means no container supplies LayoutParams, so the root's layout_
        // attributes from the layout file are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityJobsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attach is always false here so inflate returns the layout's root, which bind casts to
        // LinearLayout; getting the parent back instead would break that cast.
        View root = inflater.inflate(R.layout.activity_jobs, parent, false);
        if (attachToParent) {
            // Throws NullPointerException if attachToParent is true but parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityJobsBinding bind(@NonNull View rootView) {
        // Each lookup sets id first, so a break leaves it on the id that failed.
        int id;
        missingId: {
            id = R.id.back;
            Button back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.chat;
            Button chat = ViewBindings.findChildViewById(rootView, id);
            if (chat == null) {
                break missingId;
            }

            id = R.id.heading;
            TextView heading = ViewBindings.findChildViewById(rootView, id);
            if (heading == null) {
                break missingId;
            }

            id = R.id.list;
            // The cast to LinearLayout happens at this generic assignment; a view of another class
            // under R.id.list throws ClassCastException, not the missing-view exception.
            LinearLayout list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.me;
            Button me = ViewBindings.findChildViewById(rootView, id);
            if (me == null) {
                break missingId;
            }

            id = R.id.referralCard;
            LinearLayout referralCard = ViewBindings.findChildViewById(rootView, id);
            if (referralCard == null) {
                break missingId;
            }

            id = R.id.referralShare;
            Button referralShare = ViewBindings.findChildViewById(rootView, id);
            if (referralShare == null) {
                break missingId;
            }

            id = R.id.referralText;
            TextView referralText = ViewBindings.findChildViewById(rootView, id);
            if (referralText == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {
                break missingId;
            }

            id = R.id.tabBoard;
            MaterialButton tabBoard = ViewBindings.findChildViewById(rootView, id);
            if (tabBoard == null) {
                break missingId;
            }

            id = R.id.tabMine;
            MaterialButton tabMine = ViewBindings.findChildViewById(rootView, id);
            if (tabMine == null) {
                break missingId;
            }

            id = R.id.tabs;
            LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.welcomeAction;
            Button welcomeAction = ViewBindings.findChildViewById(rootView, id);
            if (welcomeAction == null) {
                break missingId;
            }

            id = R.id.welcomeCard;
            LinearLayout welcomeCard = ViewBindings.findChildViewById(rootView, id);
            if (welcomeCard == null) {
                break missingId;
            }

            id = R.id.welcomeClose;
            Button welcomeClose = ViewBindings.findChildViewById(rootView, id);
            if (welcomeClose == null) {
                break missingId;
            }

            id = R.id.welcomeText;
            TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
            if (welcomeText == null) {
                break missingId;
            }

            id = R.id.welcomeTitle;
            TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
            if (welcomeTitle == null) {
                break missingId;
            }

            // Fails with ClassCastException if the layout's root is not a LinearLayout, even after
            // all eighteen children were found.
            return new ActivityJobsBinding((LinearLayout) rootView, back, chat, heading, list, me,
                    referralCard, referralShare, referralText, status, summary, tabBoard, tabMine, tabs,
                    welcomeAction, welcomeCard, welcomeClose, welcomeText, welcomeTitle);
        }
        // Example: if tabs and welcomeCard are both absent, the tabs check breaks first, so the
        // message names tabs only and welcomeCard is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
