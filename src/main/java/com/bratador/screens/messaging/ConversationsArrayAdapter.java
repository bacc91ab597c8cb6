/*
 * Builds one row per conversation for a list view, reusing recycled rows when the list passes one
 * in. Each row shows the first user's picture and name, the text of the last message, and how long
 * ago that message was sent. The elapsed time is measured against a server time given once to the
 * constructor.
 */
package com.bratador.screens.messaging;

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
import com.bratador.app.TimeStampFormatter;
import com.bratador.models.Conversation;

import java.util.List;

import org.joda.time.DateTime;

/**
 * An array adapter to handle fetching and managing views for the display list
 * 
 */
public class ConversationsArrayAdapter extends ArrayAdapter<Conversation> {

	/**
	 * Reference time for every row's elapsed label, so rows are measured against the server's
	 * clock and not the device's.
	 */
	private final DateTime mServerDateTime;
	
	public ConversationsArrayAdapter(Context context, List<Conversation> conversations, DateTime serverDateTime) {
		super(context, R.layout.conversations_list_item, conversations);
		mServerDateTime = serverDateTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null convertView is an earlier row being recycled, so only the first use inflates
		// the layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversations_list_item, parent, false);
		}
		
		Conversation conversation = getItem(position);

		// Every field below is set on every call, because a recycled row still holds the previous
		// conversation's values.
		Conversation.LastMessage lastMessage = conversation.getLastMessage();
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.messages_list_item_imageview);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Only the first user is shown, so the users list must not be empty. The image is loaded
		// asynchronously at the small profile width.
		imageLoader.displayImage(conversation.getUsers().get(0).getImage(), iv, App.getDisplayImageOptions(getContext(), getContext().getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));

		TextView name = (TextView) convertView.findViewById(R.id.messages_list_item_name);
		name.setText(conversation.getUsers().get(0).getName());
		
		TextView text = (TextView) convertView.findViewById(R.id.messages_list_item_preview_textview);
		text.setText(lastMessage.getText());

		TextView lastUpdated = (TextView) convertView.findViewById(R.id.messages_list_item_lastupdated);
		// The label is the gap between the last message's creation date and the server time held
		// by this adapter.
		String dateString = TimeStampFormatter.getTimeElapsedString(getContext(), lastMessage.getCreatedDate(), mServerDateTime);
		lastUpdated.setText(dateString);
		
		return convertView;
	}
	

}
