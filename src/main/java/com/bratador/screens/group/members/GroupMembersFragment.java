/*
 * Lists a group's members, sorted by name and narrowed by an optional filter, and lets a group
 * admin ban other members through a long-press menu and a confirmation dialog. updateMembers shows
 * the group already held, starts the progress indicator and asks GroupService and
 * GroupMembersProfileCacherService to fetch. The @Subscribe methods receive results from the app
 * event bus, stop the progress indicator, and rebuild the list or show an error. They run only
 * between onResume and onPause, while the fragment is registered. The group and the filter survive
 * recreation through the saved-state bundle.
 */
package com.bratador.screens.group.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.models.ChildThumbnail;
import com.bratador.models.Group;
import com.bratador.models.GroupUser;
import com.bratador.models.User;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.bratador.services.group.GroupBanUserService;
import com.bratador.services.group.GroupMembersProfileCacherService;
import com.bratador.services.group.GroupService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupMembersFragment extends PareAppFragment
{
	private static final String TAG = GroupMembersFragment.class.getSimpleName();
	
	private ListView mListView;
	
	private Group mGroup;
	private String mFilter;
	private GroupMembersArrayAdapter mAdapter;
	private GroupCallbacks mCallbacks;
	
	/**
	 * Set to true in onResume when the logged-in user is among the group's users with isAdmin set;
	 * it gates the ban context menu.
	 */
	private boolean mWeAreAdmin;
	
	public static GroupMembersFragment newInstance(Group group)
	{
		GroupMembersFragment fragment = new GroupMembersFragment();
		Bundle bundle = new Bundle();
		// The key "mGroup" must match the one onCreate and onSaveInstanceState use.
		bundle.putSerializable("mGroup", group);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof GroupCallbacks)
		{
			mCallbacks = (GroupCallbacks) activity;
		}
		else
		{
			throw new RuntimeException("Fragment needs to implement base activity's callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, so a recreated fragment keeps the group
		// and filter it last had; newInstance puts no filter in the arguments, so a fresh fragment
		// starts with a null filter and shows every member.
		Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
        mGroup = (Group) b.getSerializable("mGroup");
        mFilter = b.getString("filter");
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("mGroup", mGroup);
		bundle.putSerializable("filter", mFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.group_members_fragment, container, false);
		mListView = (ListView) rootView.findViewById(R.id.group_members_listView);
		// mListView must be assigned before this call, because refreshTable sets its adapter right
		// away.
		updateMembers();
		
		return rootView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		GroupUser user = mAdapter.getItem(info.position);
		
		//Add extra-security to prevent showing the admin menu incorrectly 
		//If we are an admin, we aren't this user and we have logged in
		if(mWeAreAdmin && user != null && SessionState.currentUser != null && user.userId != SessionState.currentUser.userId)
		{
			getActivity().getMenuInflater().inflate(R.menu.members_list_context, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Only the ban item is handled here, and it opens a confirmation dialog rather than
		// banning at once; a position with no user is only logged and reported as unhandled.
		if (item.getItemId() == R.id.menu_ban_user)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			GroupUser user = mAdapter.getItem(info.position);
			if (user == null)
			{
				Log.d(TAG, "Context item didn't get any group user");
			}
			else 
			{
				showConfirmBanUserDialogue(user);
				handled = true;
			}
		}
		else 
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Otto delivers events only to registered objects, so results that arrive while the
		// fragment is paused do not reach it; the admin scan below reads the current mGroup and
		// only ever sets the flag to true.
		App.getEventBus().register(this);
		
		//Figure out if we are on a list of admins
		for(GroupUser user : mGroup.users)
			if(SessionState.currentUser != null && user.userId == SessionState.currentUser.userId && user.isAdmin)
				mWeAreAdmin = true;
	}

	@Override
	public void onPause()
	{
		App.getEventBus().unregister(this);
		super.onPause();
	}

	public void updateMembers()
	{
		// Without a group, nothing is shown or fetched.
		if(mGroup != null)
		{
			refreshTable();
			
			((BaseActivity)getActivity()).onProgressStart();
			// Neither fetch returns anything here; progress is stopped in the subscriber methods
			// below, which take Group and GroupService.GroupError.
			new GroupService().fetch(SessionState.sessionToken, mGroup.groupId);
			new GroupMembersProfileCacherService().fetch(SessionState.sessionToken, mGroup.groupId);
		}
	}
	
	public void setFilter(String filter)
	{
		// Only stores the filter; the list changes on the next refreshTable call.
		mFilter = filter;
	}
	
	public void refreshTable(Group group)
	{
		mGroup = group;
		refreshTable();
	}
	
	public void refreshTable()
	{
		// Builds a fresh list from mGroup.users on each call, keeping only users that pass
		// shouldIncludeUser.
		List<GroupUser> displayUsers = new ArrayList<GroupUser>();
		
		for(GroupUser user : mGroup.users)
		{
			if (shouldIncludeUser(user))
			{
				displayUsers.add(user);
			}
		}
		
		Collections.sort(displayUsers, new Comparator<GroupUser>()
		{
			@Override
			public int compare(GroupUser lhs, GroupUser rhs)
			{
				// Case is ignored, so "anna" sorts before "Bob"; a plain compareTo would put it
				// after, since lowercase letters follow uppercase.
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
		});
		
		mAdapter = new GroupMembersArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, displayUsers);
		// The list view's state, including its scroll position, is saved before the new adapter
		// goes in and restored after, so a refresh does not jump back to the top.
		Parcelable state = mListView.onSaveInstanceState();
        mListView.setAdapter(mAdapter);
        mListView.onRestoreInstanceState(state);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectUser((GroupUser) mListView.getItemAtPosition(position));
			}
		});
		// Long presses on rows now reach onCreateContextMenu.
		registerForContextMenu(mListView);
	}
	
	public void showConfirmBanUserDialogue(final GroupUser user)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.members_list_sure_ban_title));
		builder.setMessage(getString(R.string.members_list_sure_ban))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.members_list_sure_ban_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					((BaseActivity)getActivity()).onProgressStart();
					// Progress started here is stopped by bannedSuccess or bannedError, which take
					// GroupBanUserService's success and error types.
					new GroupBanUserService().fetch(SessionState.sessionToken, mGroup.groupId, user.userId);
				}
			})
			.setNegativeButton(getString(R.string.members_list_sure_ban_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			}).show();
	}
	
	private boolean shouldIncludeUser(GroupUser user)
	{
		boolean include = false;
		
		// A null or empty filter includes every user; otherwise the lower-cased filter must appear
		// in the cached profile's first name, surname or any child's name, so filter "Ann" becomes
		// "ann" and matches surname "Hanna".
		if(mFilter != null && mFilter.length() != 0)
		{
			// Every string is lower-cased with Locale.US, so matching does not depend on the
			// device locale.
			String lowerCaseFilter = mFilter.toLowerCase(Locale.US);
			
			// user is in group, is the filter expression in the user/child/parent name?
			User fullUserProfile = ModelCache.getInstance().getUser(user.userId);
			
			//If we don't have a userprofile cached, don't bother
			if (fullUserProfile == null)
			{
				// While a filter is set, a member whose full profile is not in ModelCache is
				// hidden.
				return false;
			}
			else 
			{
				// Does the child name match
				boolean isMatchChild = false;
				for (ChildThumbnail child : fullUserProfile.children)
				{
					if (child.name.toLowerCase(Locale.US).contains(lowerCaseFilter))
					{
						isMatchChild = true;
						break;
					}
				}
				
				if (fullUserProfile.firstName.toLowerCase(Locale.US).contains(lowerCaseFilter) ||
						fullUserProfile.surname.toLowerCase(Locale.US).contains(lowerCaseFilter) ||
						isMatchChild)
				{
					include = true;
				}
			}
		}
		else
			include = true;
		
		return include;
	}
	
	private void selectUser(GroupUser user)
	{
		Intent intent = new Intent(getActivity(), AnotherUsersProfileActivity.class);
		intent.putExtra(AnotherUsersProfileActivity.ARG_USER_ID, user.userId);
		startActivity(intent);
	}
	
	@Subscribe
	public void getGroupMembers(Group group)
	{
		// A group with another id is meant for another screen, and is left to it.
		if (group.groupId != mGroup.groupId)
		{
			Log.d(TAG, "This wasn't our group - is it meant for another group? Yeah. Probably");
			return;
		}
		
		((BaseActivity)getActivity()).onProgressStop();
		// refreshTable(group) replaces mGroup, so later filtering and the admin scan in onResume
		// use the fetched members.
		refreshTable(group);
	}
	
	@Subscribe
	public void getGroupMembersError(GroupService.GroupError error)
	{
		((BaseActivity)getActivity()).onProgressStop();
		// A 403 tells the host through bannedFromGroup; the generic error popup below is still
		// shown for every code, 403 included.
		if (error.getResponseCode() == 403)
		{
			mCallbacks.bannedFromGroup();
		}
		
		AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
	}
	
	@Subscribe
	public void bannedSuccess(GroupBanUserService.GroupBanSuccess success)
	{
		((BaseActivity)getActivity()).onProgressStop();
		Toast.makeText(getActivity(), getString(R.string.members_list_banned_success), Toast.LENGTH_LONG).show();
		// Re-fetches the group after a successful ban, which starts the progress indicator again.
		updateMembers();
	}
	
	@Subscribe
	public void bannedError(GroupBanUserService.GroupBanError error)
	{
		((BaseActivity)getActivity()).onProgressStop();
		AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
	}
}
