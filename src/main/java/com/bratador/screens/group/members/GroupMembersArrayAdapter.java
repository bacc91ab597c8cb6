/*
 * Renders each GroupUser as a row with a profile image, the user's name, and an admin marker that
 * is shown only for admins.
 */
package com.bratador.screens.group.members;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.models.GroupUser;

import java.util.List;

public class GroupMembersArrayAdapter extends ArrayAdapter<GroupUser>
{
	List<GroupUser> mUsers;
	
	/**
	 * The resource and text view ids are passed to ArrayAdapter, but getView inflates its own
	 * layout; mUsers is the same list given to super, and getView reads rows from it by position.
	 */
	public GroupMembersArrayAdapter(Context context, int resource, int textViewResourceId, List<GroupUser> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
		mUsers = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupUser user = mUsers.get(position);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_image, parent, false);
		
		ImageView image = (ImageView) rowView.findViewById(R.id.list_item_with_image_imageView_image);
		View admin = rowView.findViewById(R.id.list_item_with_image_textView_admin);
		TextView name = (TextView) rowView.findViewById(R.id.list_item_with_image_textView_text);
		
		if(user.isAdmin)
			admin.setVisibility(View.VISIBLE);
		else
			admin.setVisibility(View.GONE);
		
		// The image is loaded only when the layout has the image view, with loader options sized
		// by the small profile image width dimension.
		if (image != null)
		{
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(user.image, image, App.getDisplayImageOptions(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
		}
		
		name.setText(user.name);
		
		return rowView;
	}
}
