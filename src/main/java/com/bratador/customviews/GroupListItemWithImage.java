/*
 * Static helpers for group lists: one builds a row from a GroupThumbnail using the shared
 * image-and-text layout, and the other two make full-width divider views whose height is
 * list_separator_height.
 */
package com.bratador.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.models.GroupThumbnail;

public class GroupListItemWithImage {

	public static View getThumbnailView(Context context, final GroupThumbnail item, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Inflating against parent without attaching gives the row the parent's layout params; the
        // caller has to add the row.
        View rowView = inflater.inflate(R.layout.list_item_with_image, parent, false);
        
        ImageView image = (ImageView)rowView.findViewById(R.id.list_item_with_image_imageView_image);
        // The image is loaded asynchronously with options sized by profile_image_small_width; a
        // layout without the ImageView skips this step, while the name TextView has no such check.
        if (image != null) {
        	ImageLoader imageLoader = ImageLoader.getInstance();
        	imageLoader.displayImage(item.image, image, App.getDisplayImageOptions(context, context.getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
        }
        
        
        TextView name = (TextView)rowView.findViewById(R.id.list_item_with_image_textView_text);
        name.setText(item.name);
        
        return rowView;
    }

	/**
	 * Border and separator share height and width and differ only in background colour:
	 * light_grey2 here, lighter_grey below.
	 */
	public static View getListBorder(Context context) {
		View v = new View(context);
		int height = context.getResources().getDimensionPixelSize(R.dimen.list_separator_height);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundResource(R.color.light_grey2);
		return v;
	}

	public static View getListSeparator(Context context) {
		View v = new View(context);
		int height = context.getResources().getDimensionPixelSize(R.dimen.list_separator_height);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundResource(R.color.lighter_grey);
		return v;
	}
}
