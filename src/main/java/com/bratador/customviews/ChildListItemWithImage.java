/*
 * Static helpers that build list rows for children: one inflates the shared image-and-text layout
 * and fills it from a ChildThumbnail, and the other two make thin full-width divider views that
 * differ only in colour.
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
import com.bratador.models.ChildThumbnail;

public class ChildListItemWithImage {

	public static View getThumbnailView(Context context, final ChildThumbnail item, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // attachToRoot is false, so parent only supplies the layout params and the caller must add
        // the returned row itself.
        View rowView = inflater.inflate(R.layout.list_item_with_image, parent, false);
        
        ImageView image = (ImageView)rowView.findViewById(R.id.list_item_with_image_imageView_image);
        if (image != null) {
        	ImageLoader imageLoader = ImageLoader.getInstance();
        	// ImageLoader fetches item.image asynchronously into the view, using options sized to
        	// the small profile image width.
        	imageLoader.displayImage(item.image, image, App.getDisplayImageOptions(context, context.getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
        }
        
        
        TextView name = (TextView)rowView.findViewById(R.id.list_item_with_image_textView_text);
        name.setText(item.name);
        
        return rowView;
    }

	/**
	 * Same size as getListSeparator, but filled with light_grey2 instead of lighter_grey, with its
	 * height taken from list_separator_height.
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
