/*
 * Shows the user's main feed as a list that fills in two passes: networkRefresh first draws any
 * cached feed from ModelCache, then asks FeedService for a fresh one, whose result or error
 * arrives on the app event bus at the @Subscribe methods. The fragment is registered on the bus
 * only between onResume and onPause, so results posted while it is paused are not received here.
 * Scroll state is saved into the fragment arguments on pause and carried through
 * mSavedListStateFromOnPause so the next adapter swap keeps the position. With no messages, an
 * empty layout offers buttons that jump to the groups tab and open its create or join screen, and
 * tapping a row opens that message's group.
 */
package com.bratador.screens.feed;

import android.app.Activity;
import android.content.Intent;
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
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.RefreshFromNetwork;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.push.AppEvent;
import com.bratador.push.handlers.PushNotificationHandler;
import com.bratador.screens.group.GroupHolderActivity;
import com.bratador.screens.groups.GroupsHolderFragment;
import com.bratador.screens.info.AccountActivity;
import com.bratador.screens.main.MainPagerCallbacks;
import com.bratador.services.FeedService;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FeedFragment extends PareAppFragment implements RefreshFromNetwork, HasTitle {

    private String TAG = FeedFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity or the parent fragment; used by the empty-layout
     * buttons to switch tabs.
     */
    private MainPagerCallbacks mPagerCallbacks;

    private FeedAdapter mAdapter;

    private ListView mListView;

    private EmptyOrLoadingLayout mEmptyCustomView;

    /**
     * Scroll state picked up in onResume and held until refreshListView applies it once, after
     * which it is cleared.
     */
    private Parcelable mSavedListStateFromOnPause;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        // Opts into options-menu callbacks; the overrides below only defer to the base class.
        setHasOptionsMenu(true);

        // The host activity is preferred, then a parent fragment; if neither implements the
        // callbacks, attaching fails fast, so mPagerCallbacks is non-null afterwards.
        if ( activity instanceof MainPagerCallbacks ) {
            mPagerCallbacks = (MainPagerCallbacks) activity;
        } else if ( getParentFragment() != null ) {
            if ( !( getParentFragment() instanceof  MainPagerCallbacks ) ) {
                throw new RuntimeException("Fragment needs to implement base activity's callbacks");
            }
            mPagerCallbacks = (MainPagerCallbacks) getParentFragment();
        } else {
            throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.feed_fragment, container, false);

        mListView = (ListView) rootView.findViewById(R.id.bratador_feed_listView);

        // Must follow inflation because the empty-layout builder attaches to this root view.
        setupEmptyListView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        App.getEventBus().register(this);

        // Requires an arguments Bundle; it outlives the view and carries the scroll state saved in
        // onPause.
        Parcelable state = getArguments().getParcelable("listviewstate");
        if ( state != null && mListView != null ) {
            Log.d(TAG, "Restoring list view state from on onResume");
            // Only stashed here; refreshListView applies it once a new adapter is set.
            mSavedListStateFromOnPause = state;
        } else {
            Log.d(TAG, "Couldn't restore list view state from on onResume");

        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        // Unregistering before the pause stops feed events from reaching a hidden fragment.
        App.getEventBus().unregister(this);

        super.onPause();

        Log.d(TAG, "Saving list view state from on onPause");
        // Kept in the arguments Bundle rather than a field so the state survives the view being
        // rebuilt.
        getArguments().putParcelable("listviewstate", mListView.onSaveInstanceState());
    }

    public void setupEmptyListView(View view) {
        // Set up our custom layout to show up when the list view has no items
        EmptyOrLoadingLayout.Builder.attachTo(view);
        // The builder is configured through static calls, so attachTo, onParent and emptyLayout
        // must all precede create.
        EmptyOrLoadingLayout.Builder.onParent(R.id.bratador_feed_listView_holder);
        EmptyOrLoadingLayout.Builder.emptyLayout(R.layout.no_groups_fragment);
        mEmptyCustomView = EmptyOrLoadingLayout.Builder.create();
        // Starts hidden so the placeholder does not flash before cached or fetched data decide
        // what to show.
        mEmptyCustomView.empty(false);

        mEmptyCustomView.findViewById(R.id.feed_empty_create_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tab switch comes first so the groups page exists before it is looked up.
                mPagerCallbacks.gotoTab(MainPagerCallbacks.TabNames.GROUP);
                try {
                    // FragmentPagerAdapter tags its pages "android:switcher:<pager
                    // id>:<position>", so this finds the page at position 1; a failed cast or
                    // lookup lands in the catch below.
                    final GroupsHolderFragment groupsHolder = (GroupsHolderFragment) getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");

                    // Give the "Groups" a little time to kick in, so they can find the GroupsHolderFragment
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup can return null, in which case the tab switch happens but
                            // no create screen opens.
                            if ( groupsHolder != null ) {
                                groupsHolder.gotoCreate();
                            }
                        }
                    }, 200);
                } catch (Exception e) {
                    Log.d(TAG, "Exception while trying to open create group");
                }
            }
        });
        // Same flow as the create button, ending at the join screen instead.
        mEmptyCustomView.findViewById(R.id.feed_empty_join_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mPagerCallbacks.gotoTab(MainPagerCallbacks.TabNames.GROUP);
                try {
                    final GroupsHolderFragment groupsHolder = (GroupsHolderFragment) getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");

                    // Give the "Groups" a little time to kick in, so they can find the GroupsHolderFragment
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ( groupsHolder != null ) {
                               groupsHolder.gotoJoin();
                            }
                        }
                    }, 200);
                } catch (Exception e) {
                    Log.d(TAG, "Exception while trying to open join group");
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void networkRefresh() {
        Log.d(TAG, "networkRefresh()");
        // Pending group-message notifications are cleared because the feed is being brought up to
        // date.
        PushNotificationHandler.getInstance().clearNotifications(AppEvent.groupMessage);

        // Without a session token no fetch can be made, so the user is logged out instead.
        if (SessionState.hasSessionToken()) {
            // Cached messages appear at once; the network result later replaces them through
            // getFeed.
            showCachedMessages();
            refreshMessagesFromService();
        } else {
            AccountActivity.logout(getActivity());
        }
    }

    /**
     * Helper method to display items from the {@link com.bratador.cache.ModelCache} immediately.
     */
    private void showCachedMessages() {
        Log.d(TAG, "Showing cached messages");
        ModelCache cache = ModelCache.getInstance();
        Feed feed = cache.getMainFeed();
        // The cached feed carries no server time, so the device clock in UTC stands in as the
        // reference.
        final DateTime currentServerTime = new DateTime(DateTimeZone.UTC);
        Log.d(TAG, "Got all cached groupThumbnails and feeds");
        // A missing or empty cache leaves the current list and empty layout untouched.
        if (feed != null  && feed.getMessages() != null && feed.getMessages().size() > 0) {
            Log.d(TAG, "Attempting to refresh list view from cache");
            refreshListView(feed.getMessages(), currentServerTime);
        } else {
            Log.d(TAG, "Couldn't refresh list view from cache");
        }

    }

    /**
     * Helper method to request a list of messages from the {@link com.bratador.services.FeedService}.
     */
    private void refreshMessagesFromService() {
        ((BaseActivity) getActivity()).onProgressStart();
        // The fetch completes asynchronously; the progress started here is stopped in getFeed or
        // getFeedError.
        new FeedService().fetch(SessionState.sessionToken);
    }

    /**
     * Each call builds a fresh adapter instead of updating the old one.
     */
    public void refreshListView(List<Feed.FeedMessageHolder> messages, DateTime currentServerTime) {
        Log.d(TAG, "Refreshing list view");

        if (messages != null && messages.size() > 0) {
            mEmptyCustomView.empty(false);

            Log.d(TAG, "Messages not null");
            mAdapter = new FeedAdapter(getActivity(), messages, currentServerTime);

            // State saved at pause wins; otherwise the list's current state is captured so
            // swapping the adapter does not jump back to the top.
            Parcelable state;
            if ( mSavedListStateFromOnPause != null ) {
                state = mSavedListStateFromOnPause;
            } else {
                state = mListView.onSaveInstanceState();
            }


            mListView.setAdapter(mAdapter);

            if ( state != null ) {
                mListView.onRestoreInstanceState(state);
                // Cleared so the paused state is applied only once.
                mSavedListStateFromOnPause = null;
            }

            // selectMessage reads from mAdapter, which is always the adapter just set here, so
            // positions match.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemClick()");
                    selectMessage(position);
                }
            });
        } else {
            // A null or empty list shows the empty layout; any previous adapter stays set behind
            // it.
            mEmptyCustomView.empty(true);

            Log.d(TAG, "Setting listview to gone");
        }

        Log.d(TAG, "Finished refreshing list view");
    }

    public void scrollToTop() {
        if ( mListView != null ) {
            // No-op before the view exists.
            mListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Helper method to allow the user to view all of a particular message.
     * @param position The message that was selected by the user
     */
    private void selectMessage(int position) {
        Log.d(TAG, "selectMessage()");

        // The position indexes the adapter currently shown.
        Feed.FeedMessageHolder feedMessageHolder = mAdapter.getItem(position);
        if (feedMessageHolder != null) {
            Log.d(TAG, "selectMessage(): Grabbed feed message holder object");
            Intent intent = new Intent(getActivity(), GroupHolderActivity.class);

            // The cached group is passed whole when present, otherwise only its id under a
            // different key for the next screen to resolve.
            Group group = ModelCache.getInstance().getGroup(feedMessageHolder.groupId);
            if ( group != null ) {
                intent.putExtra("mGroup", group);
            } else {
                intent.putExtra("groupId", feedMessageHolder.groupId);
            }

            intent.putExtra("message", feedMessageHolder.message);

            startActivity(intent);
        } else {
            Log.d(TAG, "selectMessage(): DIDN'T grab feed message holder object");
        }
    }

    /**
     * Called whenever a feed is retrieved from the {@link com.bratador.services.FeedService}.
     */
    @Subscribe
    public void getFeed(Feed feed) {
        ((BaseActivity) getActivity()).onProgressStop();
        Log.d(TAG, "getFeed()");
        // The response's server time is the reference, so elapsed strings do not depend on the
        // device clock.
        final DateTime currentServerTime = new DateTime(feed.currentTime);
        refreshListView(feed.getMessages(), currentServerTime);
    }

    @Subscribe
    public void getFeedError(FeedService.FeedError error) {
        ((BaseActivity) getActivity()).onProgressStop();
        Log.d(TAG, "getFeedError()");
        // Shows a generic error for the response code; the list keeps whatever was already
        // displayed.
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }

    @Override
    public String getFragmentOrActivityTitle() {
        return getString(R.string.app_name);
    }
}
