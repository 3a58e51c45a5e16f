/*
 * Binds row_chat, a LinearLayout root with a nested LinearLayout bubble and three TextViews:
 * author, meta and text. bind checks those four ids in that order and throws a
 * NullPointerException naming the first one absent; otherwise the fields are filled once and stay
 * fixed.
 */
package us.zalnonix.promoters.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zalnonix.promoters.R;

/**
 * Binding for R.layout.row_chat: one message's bubble with author, text and the meta line.
 */
public final class RowChatBinding implements ViewBinding {
    /**
     * Returned by getRoot typed as LinearLayout; bind's cast sets that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView author;

    @NonNull
    public final LinearLayout bubble;

    @NonNull
    public final TextView meta;

    @NonNull
    public final TextView text;

    private RowChatBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
            @NonNull LinearLayout bubble, @NonNull TextView meta, @NonNull TextView text) {
        this.rootView = rootView;
        this.author = author;
        this.bubble = bubble;
        this.meta = meta;
        this.text = text;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RowChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent while not attaching lets the parent produce LayoutParams for the root
        // without inserting it; a true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.row_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowChatBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that, on break, it names the failed one; e.g. with meta
        // absent, author and bubble succeed and id holds R.id.meta.
        missingId: {
            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
                break missingId;
            }

            id = R.id.bubble;
            LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
            if (bubble == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            // Throws ClassCastException if the view passed to bind is not a LinearLayout.
            return new RowChatBinding((LinearLayout) rootView, author, bubble, meta, text);
        }
        // Converts the failed id to its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
