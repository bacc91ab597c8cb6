/*
 * Renders a group feed as a two-level list: top rows are messages and child rows are their
 * replies. Each message and reply is wrapped in a one-entry map under "ROOT_NAME" or "CHILD_NAME".
 * Both view methods are overridden and bind the rows themselves, reading shared state from
 * GroupFeedFragment: mCurrentServerTime for elapsed times, mMessageToScrollTo for a one-time
 * highlight, and mListView for expanding and collapsing. Expansion state lives in a
 * caller-supplied map keyed by message id. Expander clicks write to that map, and each bind reads
 * it back, so recycled rows show the right state. Admin badges come from a map from name to admin
 * flag, built once from the group's users.
 */
package com.bratador.screens.group.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.TimeStampFormatter;
import com.bratador.models.Group;
import com.bratador.models.GroupUser;
import com.bratador.models.Message;
import com.bratador.models.MessageReply;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.bratador.screens.profile.user.UserProfileFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupFeedAdapter extends SimpleExpandableListAdapter {
	private GroupFeedFragment mGroupFeedFragment;
	/**
	 * Owned by the caller and may be null; when it is null, expander taps do nothing and saved
	 * state is not applied.
	 */
	private final HashMap<Long, Boolean> mExpandedGroups;
	private final GroupCallbacks mCallbacks;
	/**
	 * Keyed by display name, because messages carry only the author string; if two users share a
	 * name, the one put last decides.
	 */
	private final HashMap<String, Boolean> mGroupAdminHash = new HashMap<String, Boolean>();
	
	public GroupFeedAdapter(GroupFeedFragment groupFeedFragment, List<? extends Map<String, Message>> groupData, List<? extends List<? extends Map<String, MessageReply>>> childData, GroupCallbacks callbacks, HashMap<Long, Boolean> expandedGroups, Group group) {
		// The layouts and key arrays given to super are not used by the overridden view methods;
		// super keeps the data lists that getGroup and getChild serve.
		super(groupFeedFragment.getActivity(),
				groupData,
				R.layout.group_feed_list_item,
				new String[] { "ROOT_NAME" },
				new int[] { android.R.id.text1 },
				childData,
				R.layout.group_feed_list_item_child,
				new String[] { "CHILD_NAME" },
				new int[] { android.R.id.text1 });
		
		mGroupFeedFragment = groupFeedFragment;
		mCallbacks = callbacks;
		mExpandedGroups = expandedGroups;
		
		// Requires group.users to be non-null.
		for (GroupUser user : group.users) {
			mGroupAdminHash.put(user.name, user.isAdmin);
		}
	}
	
	@Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_feed_list_item, parent, false);
        }

        @SuppressWarnings("unchecked")
		final Message message = ((Map<String, Message>) getGroup(groupPosition)).get("ROOT_NAME");
        
        View adminObject = convertView.findViewById(R.id.group_feed_list_item_textview_admin);
        // Null when the author matches no group user, which hides the badge just like false does.
        Boolean isAdmin = mGroupAdminHash.get(message.author);
        
        if (isAdmin != null && isAdmin) {
        	adminObject.setVisibility(View.VISIBLE);
        }
        else {
        	adminObject.setVisibility(View.GONE);
        }
        
        ImageView profileImage = (ImageView) convertView.findViewById(R.id.group_feed_list_item_imageView_profile);
        if (profileImage != null) {
        	ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(message.profileImage, profileImage, App.getDisplayImageOptions(convertView.getContext(), mGroupFeedFragment.getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
            
            // Opens the author's profile in AnotherUsersProfileActivity. The image and name are
            // passed so the profile screen can still show them in its 403 case.
            profileImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
			        bundle.putInt("id", message.userId);
			        bundle.putString(UserProfileFragment.ARG_PROFILE_IMAGE_FOR_WHEN_403, message.profileImage);
			        bundle.putString(UserProfileFragment.ARG_NAME_FOR_WHEN_403, message.author);

			        final Intent intent = AndroidUtils.createIntentThatGoesToFragment(v.getContext(), AnotherUsersProfileActivity.class, UserProfileFragment.class, bundle);
			        v.getContext().startActivity(intent);
				}
			});
        }
        
        TextView author = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_author);
        TextView time = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_time);
        TextView text = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_message);
        author.setText(message.author);
        time.setText(TimeStampFormatter.getTimeElapsedString(mGroupFeedFragment.getActivity(), message.getCreatedDateTime(), mGroupFeedFragment.mCurrentServerTime));
        text.setText(message.text);
        
        // Highlights only a top-level message (parentId <= 0) equal to the scroll target. The fade
        // runs from 1 to 0 over 1000 ms, then repeats once in reverse, so it blinks for 2 s and
        // ends fully opaque.
        if (mGroupFeedFragment.mMessageToScrollTo != null && message.equalsFeedMessage(mGroupFeedFragment.mMessageToScrollTo) && mGroupFeedFragment.mMessageToScrollTo.parentId <= 0) {
        	Animation animation = new AlphaAnimation(1.0f, 0.0f);
		    animation.setDuration(1000);
		    animation.setInterpolator(new LinearInterpolator());
		    animation.setRepeatCount(1);
		    animation.setRepeatMode(Animation.REVERSE);
		    convertView.startAnimation(animation);
        
	        // Cleared so the highlight plays once, not on every rebind of that row.
	        mGroupFeedFragment.mMessageToScrollTo = null;
        }
        
    	final View expanderImageView = convertView.findViewById(R.id.group_feed_list_item_expanderview_imageview);
    	
    	// Only sets the selection; clearing it is left to the map check below.
    	if (isExpanded) {
    		expanderImageView.setSelected(true);
    	}
    	
        // The expander appears only when replies exist. Otherwise its listener is removed, because
        // a recycled view may still hold the previous row's listener.
        if (getChildrenCount(groupPosition) > 0) {
        	expanderImageView.setVisibility(View.VISIBLE);
        	expanderImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mExpandedGroups != null) {
						// The selected state doubles as the toggle: unselected means expand,
						// selected means collapse.
						boolean enabled = expanderImageView.isSelected();
						if (!enabled) {
							expanderImageView.setSelected(true);
							mExpandedGroups.put(message.messageId, true); 
							// Recorded under the message id rather than the position, so the state
							// survives reordering of the data.
							mGroupFeedFragment.mListView.expandGroup(groupPosition, true);
						}
						else {
							expanderImageView.setSelected(false);
							mExpandedGroups.put(message.messageId, false); 
							mGroupFeedFragment.mListView.collapseGroup(groupPosition);
						}
					}
				}
			});
        }
        else {
        	expanderImageView.setOnClickListener(null);
        	expanderImageView.setVisibility(View.GONE);
        }
        
        // When the map exists it overrides isExpanded: an entry of true selects the expander, and
        // a missing or false entry deselects it.
        if (mExpandedGroups != null) {
        	if (mExpandedGroups.get(message.messageId) != null && mExpandedGroups.get(message.messageId)) {
        		if (mExpandedGroups.get(message.messageId)) {
        			expanderImageView.setSelected(true);
        		}
        	}
        	else {
        		expanderImageView.setSelected(false);
        	}
        }

        // Clears any row-level click listener left on a recycled view.
        convertView.setOnClickListener(null);
        
        View replyButton = convertView.findViewById(R.id.group_feed_list_item_reply_imageview);
        replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group is expanded without animation before opening the reply screen, so its
				// replies are visible on return.
				mGroupFeedFragment.mListView.expandGroup(groupPosition, false);
				mCallbacks.gotoReply(message);
			}
		});
        
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_feed_list_item_child, parent, false);
        }

        // Given the reply, bind it to the views of the child row.
        @SuppressWarnings("unchecked")
		final MessageReply message = ((Map<String, MessageReply>) getChild(groupPosition, childPosition)).get("CHILD_NAME");
        
        ImageView profileImage = (ImageView) convertView.findViewById(R.id.group_feed_list_item_imageView_profile);
        if (profileImage != null) {
        	ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(message.profileImage, profileImage, App.getDisplayImageOptions(convertView.getContext(), mGroupFeedFragment.getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
        }
        
        TextView author = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_author);
        TextView time = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_time);
        TextView text = (TextView) convertView.findViewById(R.id.group_feed_list_item_textView_message);
        author.setText(message.author);
        time.setText(TimeStampFormatter.getTimeElapsedString(mGroupFeedFragment.getActivity(), message.getCreatedDateTime(), mGroupFeedFragment.mCurrentServerTime));
        text.setText(message.text);

        final View expanderImageView = convertView.findViewById(R.id.group_feed_list_item_expanderview_imageview);
        // Replies have no children, so the expander is always hidden; the null check lets the
        // child layout omit it.
        if (expanderImageView != null) {
        	expanderImageView.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
}
