/*
 * Gives typed access to the nine views of the chat screen. inflate always expands the layout
 * without attaching it, adds it to the parent only when asked, and hands the root to bind. bind
 * looks up each required child under the root in alphabetical order of its id name. It either
 * builds the binding or throws a NullPointerException naming the first id it could not find. The
 * constructor is private, so every instance comes from bind with all nine fields non-null.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.activity_chat: thread tabs, message list with its empty text, the seen line,
 * quick-chat chips, location and stop buttons, and the text box with Send.
 */
public final class ActivityChatBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView empty;

    @NonNull
    public final EditText input;

    @NonNull
    public final ListView list;

    @NonNull
    public final Button location;

    @NonNull
    public final ChipGroup quick;

    @NonNull
    public final TextView seen;

    @NonNull
    public final Button send;

    @NonNull
    public final Button stop;

    @NonNull
    public final TabLayout threads;

    /**
     * Only bind calls this, after all nine lookups succeeded.
     */
    private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
            @NonNull EditText input, @NonNull ListView list, @NonNull Button location, @NonNull ChipGroup quick,
            @NonNull TextView seen, @NonNull Button send, @NonNull Button stop, @NonNull TabLayout threads) {
        this.rootView = rootView;
        this.empty = empty;
        this.input = input;
        this.list = list;
        this.location = location;
        this.quick = quick;
        this.seen = seen;
        this.send = send;
        this.stop = stop;
        this.threads = threads;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach false makes inflate return the layout's own root rather than the
        // parent; bind needs that root to find the children and to cast it to LinearLayout.
        // Attaching is done by hand just below.
        View root = inflater.inflate(R.layout.activity_chat, parent, false);
        if (attachToParent) {
            // parent is marked @Nullable, but passing attachToParent true with a null parent
            // throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChatBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break, it still holds the id that came back
        // null.
        int id;
        missingId: {
            id = R.id.empty;
            // findChildViewById is generic, so the cast to TextView happens at this assignment; a
            // view of another class under this id throws ClassCastException instead of reaching
            // the missing-view path.
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.input;
            EditText input = ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.location;
            Button location = ViewBindings.findChildViewById(rootView, id);
            if (location == null) {
                break missingId;
            }

            id = R.id.quick;
            ChipGroup quick = ViewBindings.findChildViewById(rootView, id);
            if (quick == null) {
                break missingId;
            }

            id = R.id.seen;
            TextView seen = ViewBindings.findChildViewById(rootView, id);
            if (seen == null) {
                break missingId;
            }

            id = R.id.send;
            Button send = ViewBindings.findChildViewById(rootView, id);
            if (send == null) {
                break missingId;
            }

            id = R.id.stop;
            Button stop = ViewBindings.findChildViewById(rootView, id);
            if (stop == null) {
                break missingId;
            }

            id = R.id.threads;
            TabLayout threads = ViewBindings.findChildViewById(rootView, id);
            if (threads == null) {
                break missingId;
            }

            // Fails with ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityChatBinding((LinearLayout) rootView, empty, input, list, location, quick, seen,
                    send, stop, threads);
        }
        // Example: with input and send both absent, the break at input comes first, so the message
        // gives only input's resource name, in package:id/name form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
