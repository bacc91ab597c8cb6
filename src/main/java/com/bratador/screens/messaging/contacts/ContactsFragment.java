/*
 * Shows the user's connections in a list inside a parent fragment that must implement
 * ConversationsCallbacks. Tapping a contact asks that parent to open a one-to-one conversation. On
 * each resume the fragment registers on the app event bus, fills the list from ModelCache and
 * shows a loading state if the list is still empty. It then starts a ContactsService fetch, whose
 * result or error comes back as a @Subscribe event. Bus registration runs from onResume to
 * onPause, so server replies are handled only while the fragment is resumed.
 */
package com.bratador.screens.messaging.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.HasTitle;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.ConnectedUser;
import com.bratador.models.User;
import com.bratador.screens.messaging.ConversationsCallbacks;
import com.bratador.services.messaging.ContactsService;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ContactsFragment extends PareAppFragment implements HasTitle {

  private static String TAG = ContactsFragment.class.getSimpleName();

  private ListView mContactsListView;
  private EmptyOrLoadingLayout mEmptyView;
  private ConversationsCallbacks mCallbacks;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Only the parent fragment is checked, never the activity, so attaching this fragment straight
    // to an activity throws whatever that activity implements.
    if (!(getParentFragment() instanceof ConversationsCallbacks)) {
      throw new RuntimeException("Parent fragment needs to implement activity's callbacks");
    }

    mCallbacks = (ConversationsCallbacks) getParentFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);

    mContactsListView = (ListView) rootView.findViewById(R.id.contacts_listview);
    mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConnectedUser user = (ConnectedUser) parent.getItemAtPosition(position);

        // -1 marks that no feed is known for this user. The OneToOneConversationFragment here
        // treats a feed id that is not above 0 as absent and loads by user id instead.
        int feedId = -1;
        User userFromCache = ModelCache.getInstance().getUser(user.id);

        if (userFromCache != null) {
          feedId = userFromCache.getConversationFeedId();
        }

        mCallbacks.gotoOneToOne(user.name, feedId, user.id);
      }
    });

    // Sets up the overlay on contacts_relativelayout that shows either the generic loading layout
    // or the no-contacts layout.
    EmptyOrLoadingLayout.Builder.attachTo(rootView);
    EmptyOrLoadingLayout.Builder.onParent(R.id.contacts_relativelayout);
    EmptyOrLoadingLayout.Builder.loadingLayout(R.layout.generic_loading);
    EmptyOrLoadingLayout.Builder.emptyLayout(R.layout.contact_no_contacts);
    mEmptyView = EmptyOrLoadingLayout.Builder.create();

    return rootView;
  }

  @Override
  public void onPause() {
    App.getEventBus().unregister(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    App.getEventBus().register(this);

    getActivity().getActionBar().setTitle(getFragmentOrActivityTitle());

    // Feed from cache quickly, but then always overwrite with
    // anything that comes from server
    refreshFromCache();

    // Loading is shown only when the cache left nothing in the list, so cached contacts stay
    // visible while the server fetch runs.
    if (mContactsListView.getAdapter() == null || mContactsListView.getAdapter().getCount() == 0) {
      mEmptyView.loading(true);
    }

    new ContactsService().fetch(SessionState.sessionToken);
  }

  /**
   * A null cache result leaves the list as it is. An empty cached list goes to setListView with
   * the flag false, which skips the empty view for an empty list, so the empty view is switched on
   * here instead.
   */
  private void refreshFromCache() {
    List<ConnectedUser> cacheResult = ModelCache.getInstance().getConnectedUsers();

    if (cacheResult != null) {
      setListView(cacheResult, false);
      if (cacheResult.size() == 0) {
        mEmptyView.empty(true);
      }
    }
  }

  public void setListView(List<ConnectedUser> users) {
    setListView(users, true);
  }

  /**
   * A non-empty list replaces the adapter and restores the ListView's saved scroll state, so a
   * refresh does not jump to the top. A null or empty list leaves the current adapter in place,
   * and the flag only decides whether the empty view is toggled. For example, 3 cached users
   * followed by a server reply of 0 keep the 3 rows in the adapter while the empty layout is
   * turned on.
   */
  public void setListView(List<ConnectedUser> users, boolean activateEmptyViewsIfNeeded) {
    if (users == null || users.size() == 0) {
      if (activateEmptyViewsIfNeeded) {
        mEmptyView.empty(true);
      }
    } else {
      if (activateEmptyViewsIfNeeded) {
        mEmptyView.empty(false);
      }
      Parcelable state = mContactsListView.onSaveInstanceState();
      mContactsListView.setAdapter(new ContactsArrayAdapter(getActivity(), users));
      if (state != null) {
        mContactsListView.onRestoreInstanceState(state);
      }
    }
  }

  @Subscribe
  public void getConnections(ContactsService.ConnectedUsers result) {
    // Both overlay states are cleared first. setListView, called with the flag true, then turns
    // the empty layout back on if the server list is null or empty.
    mEmptyView.loading(false);
    mEmptyView.empty(false);
    setListView(result.users);
  }

  @Subscribe
  public void getConnectionsError(ContactsService.ConnectedUsersError error) {
    mEmptyView.loading(false);
    mEmptyView.empty(false);
    // A 403 shows the permission-denied message, and every other response code shows the generic
    // error message.
    switch (error.getResponseCode()) {
      case 403:
        SimpleAlertDialog.Show(getString(R.string.global_permissionDenied), getActivity());
        break;
      default:
        SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
        break;
    }
  }

  @Override
  public String getFragmentOrActivityTitle() {
    return getString(R.string.contacts_title);
  }
}
