/*
 * Group header view that shows a title over a background image fetched by ImageLoader, with a
 * settings button that callers can hide. populate sets the title first and then starts the image
 * load.
 */
package com.bratador.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bratador.app.App;

public class GroupBox extends FrameLayout {

    private static final String TAG = GroupBox.class.getSimpleName();

    private final ImageView mHeaderImage;
    private final TextView mGroupTitle;
    private final ImageButton mGroupSettingButton;

    public GroupBox(Context context) {
        this(context, null);
    }

    public GroupBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated into this FrameLayout before the findViewById calls, which the final fields
        // need.
        LayoutInflater.from(getContext()).inflate(R.layout.group_header_layout, this, true);

        mHeaderImage = (ImageView) findViewById(R.id.groups_list_item_imageView_bg);
        mGroupSettingButton = (ImageButton) findViewById(R.id.groups_list_item_setting_imagebutton);
        mGroupTitle = (TextView) findViewById(R.id.groups_list_item_textView_name);
    }

    public GroupBox(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void populate(final String groupImage, final String title) {
        mGroupTitle.setText(title);
        loadingImageIntoImageView(groupImage, mHeaderImage);
    }

    /**
     * Returns true when imageUrl is null, empty or only whitespace; then nothing is loaded and the
     * ImageView keeps whatever it showed before. Otherwise the load runs asynchronously and false
     * is returned at once.
     */
    public boolean loadingImageIntoImageView(String imageUrl, ImageView image) {
        boolean empty = false;
        if (imageUrl != null && imageUrl.trim().length() != 0) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageUrl, image, App.getDisplayImageOptionsFromGroup(getContext()), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The scale type switches to CENTER_CROP only after a successful load, so
                    // until then the view keeps the scale type set in the layout.
                    ImageView iv = (ImageView) view;
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
        } else {
            empty = true;
        }
        return empty;
    }

    /**
     * Only hides the button; passing true leaves it as it is, so a button that was hidden stays
     * GONE.
     */
    public void enableSettingsButton(boolean enable) {
        if (!enable) {
            mGroupSettingButton.setVisibility(View.GONE);
        }
    }
}
