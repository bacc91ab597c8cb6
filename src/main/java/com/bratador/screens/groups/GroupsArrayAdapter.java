/*
 * Builds one list row per GroupThumbnail, showing the group's image and its name with an optional
 * header line above it. Tapping the name or the image opens GroupHolderActivity. To do that, the
 * tap looks up the full Group in ModelCache and passes either that object or only the group id.
 */
package com.bratador.screens.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bratador.app.App;
import com.bratador.cache.ModelCache;
import com.bratador.models.Group;
import com.bratador.models.GroupThumbnail;
import com.bratador.screens.group.GroupHolderActivity;

import java.util.List;

public class GroupsArrayAdapter extends ArrayAdapter<GroupThumbnail>
{
    Context mContext;
    List<GroupThumbnail> mThumbnails;

    private final GroupsCallbacks mCallbacks;

    public GroupsArrayAdapter(Context context, GroupsCallbacks callbacks, List<GroupThumbnail> objects)
    {
        super(context, R.layout.group_header_layout, android.R.id.text1, objects);
        mContext = context;
        mThumbnails = objects;
        mCallbacks = callbacks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so each row's text,
        // listeners and image load are set up fresh.
        View rowView = inflater.inflate(R.layout.group_header_layout, parent, false);

        final GroupThumbnail item = getItem(position);
        final ImageView image = (ImageView) rowView.findViewById(R.id.groups_list_item_imageView_bg);

        // if there is a header, use it.
        final TextView name = (TextView) rowView.findViewById(R.id.groups_list_item_textView_name);
        String groupName;
        // A header of only whitespace counts as absent. Example: header "Home" and name "Book
        // Club" show as two lines, "Home" above "Book Club"; with no header only "Book Club"
        // shows.
        if (item.header != null && item.header.trim().length() != 0) {
            groupName = item.header + "\n" + item.name;
        } else {
            groupName = item.name;
        }
        name.setText(groupName);

        name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Integer groupId = item.groupId;
                // When the cache returns null, gotoGroup falls back to passing only the id.
                Group group = ModelCache.getInstance().getGroup(groupId);
                gotoGroup(groupId, group, name, image);
            }
        });
        // The returned flag is not used here.
        loadingImageIntoImageView(item, image);

        // Tapping the image does exactly what tapping the name does.
        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Integer groupId = item.groupId;
                Group group = ModelCache.getInstance().getGroup(groupId);
                gotoGroup(groupId, group, name, image);
            }
        });

        // turn off the settings button
        ImageButton settingsImageButton = (ImageButton) rowView.findViewById(R.id.groups_list_item_setting_imagebutton);
        settingsImageButton.setVisibility(View.GONE);

        return rowView;
    }

    /**
     * Returns true when the thumbnail has no image URI, blank included, and nothing is loaded.
     * Otherwise it starts an asynchronous load into the view and returns false before that load
     * finishes.
     */
    public boolean loadingImageIntoImageView(GroupThumbnail item, ImageView image) {
        if (item.image == null || item.image.trim().length() == 0) {
            return true;
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.image, image, App.getDisplayImageOptionsFromGroup(getContext()), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView iv = (ImageView) view;
                    // The crop scale type is set only once a bitmap has arrived, so until then, or
                    // after a failed load, the view keeps its earlier scale type.
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
        return false;
    }

    /**
     * A cached Group goes under the "mGroup" extra; otherwise only the id goes under ARG_GROUP_ID,
     * so the started activity has to handle either form.
     */
    public void gotoGroup(Integer groupId, Group group, TextView name, ImageView image){
        Intent intent = new Intent(getContext(), GroupHolderActivity.class);
        if (group != null) {
            intent.putExtra("mGroup", group);
        } else {
            intent.putExtra(GroupHolderActivity.ARG_GROUP_ID, groupId);
        }
        getContext().startActivity(intent);
    }

}
