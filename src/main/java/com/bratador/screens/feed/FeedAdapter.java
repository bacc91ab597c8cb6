/*
 * Binds each feed message holder to a reusable list row: it loads the author's profile image
 * through the shared ImageLoader, then builds a styled HTML header of author, posted-or-replied
 * verb, elapsed time and group name above the message text. Elapsed times are measured against one
 * server time fixed at construction, so rows stay relative to that moment until a new adapter is
 * built.
 */
package com.bratador.screens.feed;

import android.content.Context;
import android.text.Html;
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
import com.bratador.models.Feed;

import java.util.List;

import org.joda.time.DateTime;

public class FeedAdapter extends ArrayAdapter<Feed.FeedMessageHolder> {
    
	/**
	 * Reference "now" for every row's elapsed-time string; it never changes for this adapter's
	 * lifetime.
	 */
	private final DateTime mCurrentServerTime;
	
	public FeedAdapter(Context context, List<Feed.FeedMessageHolder> messages, DateTime currentServerTime) {
		super(context, R.layout.feed_list_item, android.R.id.text1, messages);
		mCurrentServerTime = currentServerTime;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       // Rows are recycled, so a new one is inflated only when the ListView offers no old row;
       // every view below is set again so a reused row shows no stale data.
       if(convertView == null){
           convertView = LayoutInflater.from(getContext())
                   .inflate(R.layout.feed_list_item, parent, false);
       }

       final Feed.FeedMessageHolder feedMessageHolder = getItem(position);

       ImageView profileImageView = (ImageView) convertView.findViewById(R.id.bratador_feed_list_item_imageView_profile);
       // The null check lets a layout without a profile image view still bind its text.
       if ( profileImageView != null ) {

           ImageLoader imageLoader = ImageLoader.getInstance();
           // The small profile width in pixels is passed to the display options for the image
           // load.
           int pixelSize = getContext().getResources().getDimensionPixelSize(R.dimen.profile_image_small_width);
           imageLoader.displayImage(feedMessageHolder.message.profileImage, profileImageView, App.getDisplayImageOptions(getContext(), pixelSize));
       }

       TextView messageTextView = (TextView) convertView.findViewById(R.id.bratador_feed_list_item_textView_message);
       TextView authorTextView = (TextView) convertView.findViewById(R.id.bratador_feed_list_item_textView_author);

       DateTime createdDateTime = new DateTime(feedMessageHolder.message.createdDate);
       String createdDateString = TimeStampFormatter.getTimeElapsedString(getContext(), createdDateTime, mCurrentServerTime);
       // A positive parentId marks a reply and zero or below a new post; for example parentId 12
       // gives "replied".
       String postOrReply = feedMessageHolder.message.parentId > 0 ? "replied" : "posted";

       // Html.fromHtml turns this markup into coloured spans, producing a header of the form
       // "<author> posted <elapsed> in <group>".
       String html = "<font color='#D45447'>" + feedMessageHolder.message.author + "</font>" +
               "<small><font color='#808091'> " + postOrReply + " " + createdDateString + " in </font></small>" +
               "<font color='#D45447'>" + feedMessageHolder.groupName + "</font>";
       authorTextView.setText( Html.fromHtml(html) );
       messageTextView.setText( feedMessageHolder.message.text );


       return convertView;
   }
}
