/*
 * Shows a user's name and small profile picture; tapping the picture opens
 * AnotherUsersProfileActivity for the user id passed to populate. Until populate runs the id stays
 * -1, and a tap is only logged.
 */
package com.bratador.customviews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.screens.profile.AnotherUsersProfileActivity;

public class UserBox extends FrameLayout {

    private static final String TAG = UserBox.class.getSimpleName();

    private final ImageView mProfileImage;
    private final TextView mAuthorTextView;

    /**
     * -1 means no user has been set yet; the click handler checks for it.
     */
    private int mUserId = -1;

    public UserBox(Context context) {
        this(context, null);
    }

    public UserBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.user_box, this, true);

        mProfileImage = (ImageView) findViewById(R.id.user_box_imageview);
        mProfileImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mUserId != -1) {
                    Intent intent = new Intent(getContext(), AnotherUsersProfileActivity.class);
                    // Passes the id under AnotherUsersProfileActivity.ARG_USER_ID for that screen
                    // to read.
                    intent.putExtra(AnotherUsersProfileActivity.ARG_USER_ID, mUserId);
                    getContext().startActivity(intent);
                } else {
                    Log.d(TAG, "User id was -1");
                }
            }
        });
        mAuthorTextView = (TextView) findViewById(R.id.user_box_author_textview);
    }

    public UserBox(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void populate(final String image, final String name, final int userId) {
        mUserId = userId;
        mAuthorTextView.setText(name);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Loaded asynchronously; name and id are set first, so taps already work before the
        // picture arrives.
        imageLoader.displayImage(image, mProfileImage, App.getDisplayImageOptions(getContext(), getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
    }

    public void populateUsingFirstName(final String image, String name, final int userId) {
        try {
            // Splits on single spaces and keeps the first piece: "Ann Lee" gives "Ann", but " Ann"
            // gives an empty name. A null name throws, the exception is logged, and the null is
            // passed on unchanged.
            String split[] = name.split(" ");
            if (split != null && split.length > 0) {
                name = split[0];
            }
        } catch (Exception e) {
            Log.d(TAG, "Problem splitting name - reverting to full", e);
        }
        populate(image, name, userId);
    }
}
