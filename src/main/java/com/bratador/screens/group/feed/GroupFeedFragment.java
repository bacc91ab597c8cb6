/*
 * Shows a group's feed as an expandable list in which each top-level row is a message and its
 * children are that message's replies. Loading is delegated to GroupFeedPresenter, which is built
 * in onCreate from the GroupCallbacks captured in onAttach, so onAttach must run first. The
 * presenter builds the row data, then calls back into refreshListView and scrollToSelectedMessage
 * and shows progress through the host BaseActivity. State shared with the presenter lives in the
 * arguments bundle: the group, an optional message to scroll to, and the expanded-row map under
 * ARG_EXPANDED_GROUPS.
 */
package com.bratador.screens.group.feed;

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
import android.widget.ExpandableListView;

import com.groupapp.app.R;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.models.Message;
import com.bratador.models.MessageReply;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.screens.profile.AnotherUsersProfileActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class GroupFeedFragment extends PareAppFragment implements HasTitle {
    private static final String TAG = GroupFeedFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach; the presenter and the add-post menu item both act through
     * it.
     */
    private GroupCallbacks mCallbacks;
    private GroupFeedPresenter mPresenter;
    /**
     * Public so the presenter can read the list, its adapter and the group directly.
     */
    public ExpandableListView mListView;
    public Group mGroup;
    /**
     * Read from the "message" argument in onCreate and consumed by scrollToSelectedMessage.
     */
    public Feed.FeedMessage mMessageToScrollTo;
    /**
     * Arguments key for a map from message id to expanded flag; the presenter writes it, and both
     * refreshListView and restoreExpandedGroups read it.
     */
    public final static String ARG_EXPANDED_GROUPS = "ex";

    /**
     * Set on every refresh: the server's time for fetched feeds, the device's UTC time for the
     * cached feed.
     */
    public DateTime mCurrentServerTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement GroupCallbacks fails immediately instead of failing
        // later on a null field.
        if (activity instanceof GroupCallbacks) {
            mCallbacks = (GroupCallbacks) activity;
        } else {
            throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called and the add-post item does not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The presenter captures mCallbacks here, which is why the cast in onAttach must already
        // have happened.
        mPresenter = new GroupFeedPresenter(this, mCallbacks);

        // Arguments must be present and hold the group under "mGroup"; mGroup is used later
        // without a null check, for example in the title below.
        mGroup = (Group) getArguments().getSerializable("mGroup");

        // Optional message to scroll to once the list has been loaded
        mMessageToScrollTo = (Feed.FeedMessage) getArguments().getSerializable("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflated = inflater.inflate(R.layout.group_feed_fragment, container, false);

        // Setup the lists
        mListView = (ExpandableListView) inflated.findViewById(R.id.group_feed_listView);

        getActivity().getActionBar().setTitle(mGroup.name);

        return inflated;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed;
        switch (item.getItemId()) {
            // The add-post item hands the current group to the host; any other item falls through
            // to the default handling.
            case R.id.menu_group_feed_add_post:
                mCallbacks.gotoPost(mGroup);
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return eventConsumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter registers on the event bus, shows cached messages, starts a server fetch
        // and reapplies expanded rows.
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter unregisters and saves the expanded rows into the arguments while the list
        // still holds its adapter.
        mPresenter.onPause();

        // Clear the message to scroll to so it isn't selected again on the next visit
        mMessageToScrollTo = null;
        // Arguments survive fragment recreation, so clearing only the field would let onCreate
        // load the same target again.
        getArguments().putSerializable("message", null);

    }

    /**
     * parentData holds one map per message under "ROOT_NAME", and childData holds, at the same
     * index, that message's replies under "CHILD_NAME". A new adapter is built on every call.
     */
    public void refreshListView(final List<? extends Map<String, Message>> parentData, List<? extends List<? extends Map<String, MessageReply>>> childData, DateTime currentServerTime) {
        Log.d(TAG, "refreshListView()");
        mCurrentServerTime = currentServerTime;


        // With no logged-in user nothing changes, and the list keeps whatever adapter it had.
        if (SessionState.currentUser != null) {

            // The key is absent until the presenter first saves, so a null result becomes an empty
            // map.
            HashMap<Long, Boolean> expandedGroups = (HashMap<Long, Boolean>) getArguments().getSerializable(ARG_EXPANDED_GROUPS);

            if (expandedGroups == null) {
                expandedGroups = new HashMap<Long, Boolean>();
            }

            GroupFeedAdapter adapter = new GroupFeedAdapter(this, parentData, childData, mCallbacks, expandedGroups, mGroup);
            adapter.notifyDataSetChanged();
            // The list's saved position is captured before the adapter swap and restored after it,
            // so a refresh does not jump back to the top.
            Parcelable state = mListView.onSaveInstanceState();

            Log.d(TAG, "Setting list adapter");
            mListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (state != null) {
                mListView.onRestoreInstanceState(state);
            }
            adapter.notifyDataSetChanged();

            // No custom group click handling; the list view's default expand/collapse applies
            mListView.setOnGroupClickListener(null);

            // Tapping a reply opens the profile of the user who wrote it, using the reply's
            // userId.
            mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Map<String, MessageReply> child = (Map<String, MessageReply>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                    MessageReply reply = child.get("CHILD_NAME");
                    Intent intent = new Intent(getActivity(), AnotherUsersProfileActivity.class);
                    intent.putExtra(AnotherUsersProfileActivity.ARG_USER_ID, reply.userId);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Row index i equals the group position because the presenter builds the rows in list order.
     * The first message that is the target, or the target's parent, wins. Example: ids [10, 20,
     * 30] with a target reply whose parentId is 20 expands and selects group 1. With no match
     * nothing moves.
     */
    public void scrollToSelectedMessage(List<Message> list) {
        Log.d(TAG, "scrollToSelectedMessage():");

        if (mMessageToScrollTo != null) {
            Log.d(TAG, "scrollToSelectedMessage(): it's not null!");
            for (int i = 0; i < list.size(); i++) {
                Message m = list.get(i);
                if (m.messageId == mMessageToScrollTo.messageId) {
                    Log.d(TAG, "scrollToSelectedMessage(): found it as a main message");
                    mListView.smoothScrollToPosition(i);
                    mListView.setSelection(i);
                    return;
                }
                if (m.messageId == mMessageToScrollTo.parentId) {
                    Log.d(TAG, "scrollToSelectedMessage(): found it as a parent of the message");
                    mListView.smoothScrollToPosition(i);
                    mListView.expandGroup(i, true);
                    mListView.setSelection(i);
                    return;
                }
            }
        } else {
            Log.d(TAG, "scrollToSelectedMessage(): it is null :( (probably intential?");
        }
    }

    /**
     * The host must be a BaseActivity, otherwise this cast fails.
     */
    public void onLoadingStop() {
        ((BaseActivity) getActivity()).onProgressStop();
    }

    public void onLoadingStart() {
        ((BaseActivity) getActivity()).onProgressStart();
    }

    /**
     * Lets the host trigger a reload outside the onResume cycle.
     */
    public void refreshMessagesFromServer() {
        mPresenter.refreshMessagesFromServer();
    }

    @Override
    public String getFragmentOrActivityTitle() {
        return getString(R.string.app_name);
    }
}
