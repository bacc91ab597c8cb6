/*
 * Shows one group's dashboard: a header box, the latest message, a row of recent members, and
 * buttons that hand off to other screens through the host activity's GroupCallbacks. The group
 * arrives serialized in the arguments under "mGroup" in onCreate. onCreateView binds the views and
 * calls setupView. onResume first swaps mGroup for the cached copy when there is one, then runs
 * setupView again and may show a one-time welcome dialog. Every click listener reads the mGroup
 * field when it fires, so it acts on whichever copy was loaded most recently.
 */
package com.bratador.screens.group.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.app.HasTitle;
import com.bratador.app.TimeStampFormatter;
import com.bratador.cache.ModelCache;
import com.bratador.customviews.GroupBox;
import com.bratador.customviews.UserBox;
import com.bratador.models.Group;
import com.bratador.models.GroupUser;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.screens.group.GroupHolderActivity;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GroupDashboardFragment extends PareAppFragment implements HasTitle {
	
	/**
	 * Replaced by refreshGroupFromCache on each resume, so it can differ from the serialized copy
	 * passed in the arguments.
	 */
	public Group mGroup;
	
	private GroupBox mGroupBox;
	private View mRecentMessagesView;
	private View mRecentUsersView;
	private View mSettingsView;
	private View mLastMessageHeader;
	private View mLastMessageLayout;
	private LinearLayout mUsersLayout;
	private View mInviteButton;
	/**
	 * Set in onAttach; every navigation button routes through it.
	 */
	private GroupCallbacks mCallbacks;
	
	private ImageView	mProfileImage;
	private TextView	mAuthorTextView;
	private TextView	mMessageTextView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Failing at attach surfaces a wrong host activity at once, rather than as a null callback
        // on the first click.
        if (activity instanceof GroupCallbacks) {
        	mCallbacks = (GroupCallbacks)activity;
        } else {
        	throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Needs arguments with a Group under "mGroup"; without arguments this line throws before
		// any view exists.
		mGroup = (Group)getArguments().getSerializable("mGroup");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.group_dashboard, container, false);
		
		mProfileImage	= (ImageView) rootView.findViewById(R.id.bratador_feed_list_item_imageView_profile);
		mAuthorTextView	= (TextView) rootView.findViewById(R.id.	bratador_feed_list_item_textView_author);
		mMessageTextView= (TextView) rootView.findViewById(R.id.bratador_feed_list_item_textView_message);
		mGroupBox       = (GroupBox) rootView.findViewById(R.id.group_dashboard_header_groupbox);
		mRecentMessagesView	=rootView.findViewById(R.id.group_dashboard_latestmessages_button);
		mRecentUsersView	= rootView.findViewById(R.id.group_dashboard_goto_recentuser_button);
		mSettingsView = rootView.findViewById(R.id.groups_list_item_setting_imagebutton);
		mLastMessageHeader = rootView.findViewById(R.id.group_dashboard_lastmessage_header_textview);
		mLastMessageLayout = rootView.findViewById(R.id.group_dashboard_lastmessage_layout);
		mUsersLayout       = (LinearLayout) rootView.findViewById(R.id.group_dashboard_users_linearlayout);
		mInviteButton      = rootView.findViewById(R.id.group_dashboard_goto_invite_button);
		
		// setupView runs here and again in onResume, so on first display it binds twice; each
		// listener is replaced and the users row is cleared first, so the second pass adds nothing
		// twice.
		setupView();
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refresh must come before setupView so the views show the cached copy rather than the
		// argument copy.
		refreshGroupFromCache();
		setupView();
		showWelcomeText();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Binds every dashboard view to the current mGroup; it can be called repeatedly.
	 */
	public void setupView() {
		
		mInviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is anchored to the tapped invite button; each menu entry forwards the
				// current group to one invite route.
				PopupMenu popup = new PopupMenu(getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
			    inflater.inflate(R.menu.invite, popup.getMenu());
			    popup.show();
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()) {
							case R.id.menu_invite_bytext:
								mCallbacks.gotoInviteByText(mGroup);
								break;
							case R.id.menu_invite_byemail:
								mCallbacks.gotoInviteByEmail(mGroup);
								break;
							case R.id.menu_invite_byothermeans:
								mCallbacks.gotoInviteByOtherMeans(mGroup);
								break;
							default:
								break;
						}
						return false;
					}
				});
			}
		});
		
		String name;
		
		// A null or whitespace-only header yields just the name; header "Weekly" with name "Club"
		// gives "Weekly\nClub" on two lines.
		if (mGroup.header == null || mGroup.header.trim().length() == 0) {
			name = mGroup.name;
		} else {
			name = mGroup.header + "\n" + mGroup.name;
		}
		
		mGroupBox.populate(mGroup.groupImage, name);
		mRecentMessagesView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallbacks.gotoPagerFragment(mGroup, null);
			}
		});
		
		mRecentUsersView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallbacks.gotoPagerFragment(mGroup, null, true, true);
			}
		});
		
		showLastMessage(mProfileImage, mAuthorTextView, mMessageTextView);
		showRecentUsers();
		
		mSettingsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads membershipSettings when tapped, so the group loaded at that moment must
				// carry membership settings.
				mCallbacks.gotoGroupSettings(mGroup.groupId, mGroup.name, mGroup.groupImage, mGroup.membershipSettings.isAdmin);
			}
		});
	}
	
	/**
	 * The three content views come in as parameters, while the header and layout visibility always
	 * use the fields.
	 */
	public void showLastMessage(ImageView profileImage, TextView author, TextView message) {
		if (mGroup.lastMessage != null) {
			// Shown again, in case an earlier copy of the group without a last message hid them.
			mLastMessageLayout.setVisibility(View.VISIBLE);
			mLastMessageHeader.setVisibility(View.VISIBLE);
			setLastMessage(profileImage, author, message);
		}
		else {
			hideLastMessage();
		}
	}
	
	public void showRecentUsers() {
		List<GroupUser> users = mGroup.users;
		
		// Cleared first so repeated calls from onCreateView and onResume don't stack duplicate
		// user boxes.
		mUsersLayout.removeAllViews();
		
		if (users != null && users.size() > 0) {
			// Shown again, in case an earlier copy of the group without users hid it.
			mUsersLayout.setVisibility(View.VISIBLE);
			// One UserBox per member in list order, labelled with the member's first name.
			for (GroupUser user : users) {
				UserBox userBox = new UserBox(getActivity());
				userBox.populateUsingFirstName(user.image, user.name, user.userId);
				mUsersLayout.addView(userBox);
			}
		}
		else {
			if (mUsersLayout != null) {
				mUsersLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Null checks let this run even if the views were never found in the layout.
	 */
	public void hideLastMessage() {
		if (mLastMessageLayout != null) {
			mLastMessageLayout.setVisibility(View.GONE);
		}
		if (mLastMessageHeader != null) {
			mLastMessageHeader.setVisibility(View.GONE);
		}
	}
	
	public void setLastMessage(ImageView profileImage, TextView author, TextView message) {
		message.setText(mGroup.lastMessage.text);
		
		// "Now" is taken in UTC and passed with the message's creation time to TimeStampFormatter,
		// which builds the elapsed-time text.
		DateTime currentServerTime = new DateTime(DateTimeZone.UTC);
		DateTime createdDateTime = new DateTime(mGroup.lastMessage.createdDate);
		
		String dateString = TimeStampFormatter.getTimeElapsedString(getActivity(), createdDateTime, currentServerTime);
		String replyOrPost = "posted";
		// Builds the author in one colour, followed by a smaller, differently coloured " posted
		// <elapsed time>", which Html.fromHtml turns into styled text.
		String messageDescription = "<font color='#D45447'>"
										+ mGroup.lastMessage.author
									+ "</font><small><font color='#808091'> "
										+ replyOrPost
										+ " "
										+ dateString;
		
		author.setText(Html.fromHtml(messageDescription));
		
		ImageLoader imageLoader = ImageLoader.getInstance();
        // The image request is sized to the profile_image_small_width dimension.
        imageLoader.displayImage(mGroup.lastMessage.profileImage, profileImage, App.getDisplayImageOptions(getActivity(),  getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
	}
	
	public void showWelcomeText() {
		// Shows only while the argument flag is true; the flag is removed after showing, so later
		// resumes skip the dialog. When the welcome text is blank the method returns before
		// removing it, so each resume checks again.
		if (getArguments() != null && getArguments().getBoolean(GroupHolderActivity.ARG_SHOW_WELCOME_TEXT)) {
			if (mGroup.welcomeText == null || mGroup.welcomeText.trim().length() == 0) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(mGroup.welcomeText)
			       .setTitle(getString(R.string.join_group_group_message_title))
			       .setCancelable(true)
			       .setPositiveButton(getString(R.string.join_group_gotogroup_button), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
			
			getArguments().remove(GroupHolderActivity.ARG_SHOW_WELCOME_TEXT);
		}
	}
	
	public void refreshGroupFromCache() {
		// Only ids above zero are looked up; on a cache miss the current copy is kept rather than
		// cleared.
		if (mGroup != null && mGroup.groupId > 0) {
			Group group = ModelCache.getInstance().getGroup(mGroup.groupId);
			if (group != null) {
				mGroup = group;
			}
		}
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return (mGroup != null) ? mGroup.name : null;
	}
	
}
