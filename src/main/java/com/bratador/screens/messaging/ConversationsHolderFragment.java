/*
 * Hosts one child fragment at a time in R.id.container: the conversations list, a one-to-one
 * conversation, or contacts. The children navigate through this fragment's ConversationsCallbacks
 * methods. Each jump to a conversation or to contacts replaces the current child with an animation
 * and adds it to the back stack. The options menu and the title depend on which child is current.
 * A network refresh is forwarded to that child. The dirty flag kept here lets the list know on its
 * next resume that it should fetch again.
 */
package com.bratador.screens.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.groupapp.app.R;
import com.bratador.app.HasTitle;
import com.bratador.app.RefreshFromNetwork;
import com.bratador.screens.messaging.contacts.ContactsFragment;
import com.bratador.screens.messaging.onetoone.OneToOneConversationFragment;

public class ConversationsHolderFragment extends PareAppFragment implements ConversationsCallbacks, RefreshFromNetwork, HasTitle {
	
	public static final String ARG_FEED_ID = "feedId";
	
	/**
	 * Starts false. It is set through setConversationsDirty and is read and cleared by
	 * ConversationsFragment in onResume.
	 */
	private boolean mShouldRefreshConversations;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.messages_activity, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onViewCreated(view, savedInstanceState);

		// A feed id argument opens that conversation directly, with an empty name and contact id
		// -1, once: when the view is made again the child manager still holds it.
		if (getArguments() != null && getArguments().containsKey(ARG_FEED_ID)) {
			if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
				gotoOneToOne("", getArguments().getInt(ARG_FEED_ID), -1);
			}
		} else {
			
			// A null saved state means the fragment is newly created. After recreation, the
			// restored child manager already holds the list, so adding it again would duplicate
			// it.
			if (savedInstanceState == null) {
				getChildFragmentManager().beginTransaction()
				.replace(R.id.container, new ConversationsFragment(), ConversationsFragment.class.getSimpleName()).commit();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		Fragment baseFrag = getChildFragmentManager().findFragmentById(R.id.container);
		// The list's menu, which includes the new-conversation item, is shown only while the list
		// is the current child.
		if (baseFrag instanceof ConversationsFragment) {
			inflater.inflate(R.menu.conversations_list, menu);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public String getFragmentOrActivityTitle() {
		// A one-to-one child gives its name argument as the title, which is the empty string when
		// it was opened by feed id. Other HasTitle children supply their own title. Anything else,
		// including no child, gives null.
		String result = null;

		Fragment frag = getChildFragmentManager().findFragmentById(R.id.container);
		if (frag instanceof OneToOneConversationFragment) {
			if (frag.getArguments() != null) {
				result = ((OneToOneConversationFragment)frag).getArguments().getString(OneToOneConversationFragment.ARG_CONVERSATION_NAME);
			}
		} else if (frag instanceof HasTitle) {
			result = ((HasTitle)frag).getFragmentOrActivityTitle();
		}

		return result;
        
	}
	
	@Override
	public void gotoOneToOne(String conversationName, int feedId, int contactId) {
		// Prep fragment and arguments.
		OneToOneConversationFragment fragment = new OneToOneConversationFragment();
		Bundle args = new Bundle();
		args.putInt(OneToOneConversationFragment.ARG_FEED_ID, feedId);
		args.putInt(OneToOneConversationFragment.ARG_USER_ID, contactId);
		args.putString(OneToOneConversationFragment.ARG_CONVERSATION_NAME, conversationName);
		fragment.setArguments(args);

		// Because the transaction is on the back stack, Back returns to the previous child. The
		// four animations are for enter, exit, pop-enter and pop-exit, in that order.
		getChildFragmentManager()
		.beginTransaction()
		.addToBackStack(OneToOneConversationFragment.class.getSimpleName())
		.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left,
				R.anim.slide_in_left,
				R.anim.slide_out_right)
		.replace(R.id.container, fragment, OneToOneConversationFragment.class.getSimpleName())
		.commit();
		
	}
	
	@Override
	public void gotoContacts() {
		// Prep fragment and arguments.
		ContactsFragment fragment = new ContactsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		getChildFragmentManager()
		.beginTransaction()
		.addToBackStack(OneToOneConversationFragment.class.getSimpleName())
		.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left,
				R.anim.slide_in_left,
				R.anim.slide_out_right)
		.replace(R.id.container, fragment, ContactsFragment.class.getSimpleName())
		.commit();
		
	}

	@Override
	public void setConversationsDirty(boolean shouldRefresh) {
		mShouldRefreshConversations = shouldRefresh;
	}

	@Override
	public boolean getConversationsDirty() {
		return mShouldRefreshConversations;
	}
	
	
	/**
	 * Only the list or a one-to-one child is refreshed. A contacts child, or no child at all, is
	 * left as it is.
	 */
	public void refreshConversations() {

		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			if (fragment instanceof ConversationsFragment) {
				((ConversationsFragment)fragment).networkRefresh();
			} else if (fragment instanceof OneToOneConversationFragment) {
				((OneToOneConversationFragment)fragment).refreshFromServer();
			}
		}
	}
	@Override
	public void networkRefresh() {
		// A refresh requested from outside reaches whichever child is current.
		refreshConversations();
	}
	
}
