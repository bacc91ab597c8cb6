/*
 * Compound view that lists a user's children as tappable rows under a header showing how many
 * there are. Each populateChildren call rebuilds the rows, sorted by name and framed by border
 * views with separators between rows, and reports a tapped child's id through OnChildSelected.
 */
package com.bratador.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.groupapp.app.R;
import com.bratador.models.ChildThumbnail;
import com.bratador.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChildrenBox extends LinearLayout {

    private static final String TAG = ChildrenBox.class.getSimpleName();

    private final LinearLayout mChildrenLinearLayout;
    private final TextView mChildrenLabel;

    /**
     * Callback that receives the id of the child row that was tapped.
     */
    public interface OnChildSelected {
        public void onChildSelected(int userId);
    }

    public ChildrenBox(Context context) {
        this(context, null);
    }

    public ChildrenBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before the lookups below, which both final fields depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.children_layout, this, true);

        mChildrenLinearLayout = (LinearLayout) findViewById(R.id.child_layout_children_linearlayout);
        mChildrenLabel = (TextView) findViewById(R.id.child_layout_header_textview);
    }

    public ChildrenBox(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void populateChildren(final User user, final OnChildSelected onSelected) {
        // With no children, both header and list are hidden and the rebuild is skipped, so any old
        // rows stay in place but out of sight.
        if (user.children == null || user.children.size() < 1) {
            mChildrenLinearLayout.setVisibility(View.GONE);
            mChildrenLabel.setVisibility(View.GONE);
            return;
        }

        mChildrenLinearLayout.setVisibility(View.VISIBLE);
        mChildrenLabel.setVisibility(View.VISIBLE);
        mChildrenLabel.setText(String.format(getContext().getString(R.string.user_profile_textView_children), user.children.size()));
        // Clearing first keeps repeated calls from stacking rows.
        mChildrenLinearLayout.removeAllViews();

        // Sorting a copy leaves user.children in its original order; case is ignored, so "bob"
        // sorts before "Carl".
        ArrayList<ChildThumbnail> children = new ArrayList<ChildThumbnail>(user.children);
        Collections.sort(children, new Comparator<ChildThumbnail>() {
            public int compare(ChildThumbnail lhs, ChildThumbnail rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        mChildrenLinearLayout.addView(ListItemWithImage.getListBorder(getContext()));

        for (final ChildThumbnail child : children) {
            // Compared by reference, so every row but the first gets a leading separator: three
            // children give border, A, separator, B, separator, C, border.
            if (child != children.get(0)) {
                mChildrenLinearLayout.addView(ListItemWithImage.getListSeparator(getContext()));
            }

            View v = ChildListItemWithImage.getThumbnailView(getContext(), child, this);
            // Only the left padding is replaced, with activity_horizontal_margin; the other three
            // sides keep the layout's values.
            v.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A null listener leaves the rows inert.
                    if (onSelected != null) {
                        onSelected.onChildSelected(child.id);
                    }
                }
            });
            mChildrenLinearLayout.addView(v);
        }

        mChildrenLinearLayout.addView(ListItemWithImage.getListBorder(getContext()));
    }
}
