/*
 * Builds list rows from a Thumbnail, optionally tagging the name with a parent role, along with
 * the border and separator views that ChildrenBox places around and between such rows.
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
import com.bratador.models.Role;
import com.bratador.models.Thumbnail;

public class ListItemWithImage {

	/**
	 * Shorthand that shows the plain name, with no role suffix.
	 */
	public static View getThumbnailView(Context context, final Thumbnail item, ViewGroup parent) {
		return getThumbnailView(context, item, parent, false);
	}

	public static View getThumbnailView(Context context, final Thumbnail item, ViewGroup parent, boolean concatRole) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // attachToRoot is false, so parent only shapes the layout params and the caller adds the
        // row.
        View rowView = inflater.inflate(R.layout.list_item_with_image, parent, false);
        
        ImageView image = (ImageView)rowView.findViewById(R.id.list_item_with_image_imageView_image);
        if (image != null) {
        	ImageLoader imageLoader = ImageLoader.getInstance();
        	imageLoader.displayImage(item.image, image, App.getDisplayImageOptions(context, context.getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
        }
        
        
        TextView name = (TextView)rowView.findViewById(R.id.list_item_with_image_textView_text);

		String nameString = item.name;
		// With concatRole, ROLE_DAD and ROLE_MUM append a suffix, so "Sam" with ROLE_MUM shows
		// "Sam (Mum)"; any other role, or concatRole false, shows the name alone.
		if (concatRole) {
			if (item.role == Role.ROLE_DAD) {
				nameString += " (Dad)";
			} else if (item.role == Role.ROLE_MUM) {
				nameString += " (Mum)";
			}
		}

        name.setText(nameString);
        
        return rowView;
    }

	/**
	 * light_grey2 border at list_separator_height; ChildrenBox puts one above the first row and
	 * one below the last.
	 */
	public static View getListBorder(Context context) {
		View v = new View(context);
		int height = context.getResources().getDimensionPixelSize(R.dimen.list_separator_height);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundResource(R.color.light_grey2);
		return v;
	}

	/**
	 * Same size as the border but in lighter_grey, used between rows.
	 */
	public static View getListSeparator(Context context) {
		View v = new View(context);
		int height = context.getResources().getDimensionPixelSize(R.dimen.list_separator_height);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundResource(R.color.lighter_grey);
		return v;
	}
}
