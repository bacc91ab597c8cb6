/*
 * Shows the user's conversations in a list and hands navigation to its parent fragment through
 * ConversationsCallbacks. Each resume first fills the list from the model cache. When the parent
 * has marked the list dirty, it also starts a network fetch. The fetch reports back on the event
 * bus as a ConversationsHolder or a ConversationsError. The fragment is registered on the bus only
 * between onResume and onPause, so results that arrive while it is paused are not handled here.
 */
package com.bratador.screens.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.RefreshFromNetwork;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Conversation;
import com.bratador.models.ConversationsHolder;
import com.bratador.push.AppEvent;
import com.bratador.push.handlers.PushNotificationHandler;
import com.bratador.services.messaging.ConversationsService;
import com.squareup.otto.Subscribe;

public class ConversationsFragment extends PareAppFragment implements RefreshFromNetwork, HasTitle {

	private static String TAG = ConversationsFragment.class.getSimpleName();
	/**
	 * View elements.
	 */
	private ListView mMessagesListView;
	private EmptyOrLoadingLayout mEmptyView;
	private ConversationsCallbacks mCallbacks;
	
	// -----------------------------------------------------------------------------
	// Lifecycle.
	// -----------------------------------------------------------------------------

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The parent fragment, not the activity, must implement the callbacks. Any other host
		// fails as soon as this fragment is attached.
		if (!(getParentFragment() instanceof ConversationsCallbacks)) {
			throw new RuntimeException("Parent fragment needs to implement activity's callbacks");
		}
		mCallbacks = (ConversationsCallbacks) getParentFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		
		// Inflate View and references.
		View rootView = inflater.inflate(R.layout.conversations_fragment,
				container, false);
		
		mMessagesListView = (ListView) rootView.findViewById(R.id.conversations_listview);
		
		// Set up empty or loading layout.
		EmptyOrLoadingLayout.Builder.attachTo(rootView);
		EmptyOrLoadingLayout.Builder.emptyLayout(R.layout.conversations_empty_layout);
		// The layout built from the root view and the empty layout shows or hides the empty state
		// through empty(boolean).
		mEmptyView = EmptyOrLoadingLayout.Builder.create();
		
		return rootView;
	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		
		// This item opens the contacts screen. The method still returns the superclass result,
		// which may be false even though the item was acted on.
		if (item.getItemId() == R.id.conversations_list_new) {
			mCallbacks.gotoContacts();
		}
		
		return handled;
	}



	@Override
	public void onPause() {
		// Unregister for events.
		App.getEventBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Register for events.
		App.getEventBus().register(this);

		// The cached list appears at once. A fetch runs only when the parent's flag is set, and
		// the flag is cleared so the next resume does not fetch again.
		cacheRefresh();
		
		if (mCallbacks.getConversationsDirty()) {
			networkRefresh();
			mCallbacks.setConversationsDirty(false);
		}
	}

	@Override
	public void networkRefresh() {
		Log.d(TAG, "networkRefresh()");
		// Pending private-message notifications are cleared, since the list is about to be
		// reloaded. Progress starts here and stops in either bus handler.
		PushNotificationHandler.getInstance().clearNotifications(AppEvent.privateMessage);
		((BaseActivity)getActivity()).onProgressStart();
		// The result comes back asynchronously through getConversations or getConversationsError.
		new ConversationsService().fetch(SessionState.sessionToken);
	}
	
	public void cacheRefresh() {
		ConversationsHolder conversations = ModelCache.getInstance().getConversations();
		// A missing or empty cache leaves the current list and empty state as they are, so an
		// empty cache never blanks a list already shown.
		if (conversations != null && conversations.getConversations() != null && conversations.getConversations().size() > 0) {
			setConversations(conversations);
		}
	}

	// -----------------------------------------------------------------------------
	// Events.
	// -----------------------------------------------------------------------------

	/**
	 * After Conversations have loaded, shows all of them
	 * in the ListView.
	 */
	@Subscribe
	public void getConversations(ConversationsHolder result) {
		
		((BaseActivity)getActivity()).onProgressStop();
		
		// A successful result that contains no conversations shows the empty layout.
		setConversations(result);
		
	}
	@Subscribe
	public void getConversationsError(ConversationsService.ConversationsError error) {

		mEmptyView.empty(false);
		
		((BaseActivity)getActivity()).onProgressStop();
		
		// Shows an error message based on the response code.
		switch(error.getResponseCode()) {
	
			// A 403 response gets the permission-denied message. Every other code gets the generic
			// error message.
			case 403: {
				SimpleAlertDialog.Show(getString(R.string.global_permissionDenied), getActivity());
				break;
			}
			
			default:
				SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
				break;
		}
	}
	// -----------------------------------------------------------------------------
	// UI helpers.
	// -----------------------------------------------------------------------------

	/**
	 * Sets Conversations.
	 */
	public void setConversations(ConversationsHolder result) {
		// A null or empty list shows the empty layout instead of replacing the adapter.
		if (result.getConversations() != null && result.getConversations().size() != 0) {
			mEmptyView.empty(false);

			// Setting a new adapter resets the scroll position. Saving the list state first and
			// restoring it afterwards keeps the user's place across refreshes.
			Parcelable instanceState = mMessagesListView.onSaveInstanceState();
			mMessagesListView.setAdapter(new ConversationsArrayAdapter(getActivity(), result.getConversations(), result.getCurrentTime()));
			if (instanceState != null) {
				mMessagesListView.onRestoreInstanceState(instanceState);
			}
			
			// Sets item click listener.
			mMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					Conversation conversation = (Conversation)parent.getItemAtPosition(position);

					// The conversation opens with the first user's name as its title, its feed id
					// and the first user's id as the contact.
					mCallbacks.gotoOneToOne(conversation.getUsers().get(0).getName(), conversation.getFeedId(), conversation.getUsers().get(0).getId());
					
				}
			});
			
		} else {
			mEmptyView.empty(true);
		}
	}

	
	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.app_name);
	}

	
}
