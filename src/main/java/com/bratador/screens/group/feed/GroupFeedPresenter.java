/*
 * Loads a group's feed for GroupFeedFragment. On resume it registers on the Otto event bus, shows
 * the feed cached in ModelCache and starts a server fetch through OneToOneListService; the result
 * comes back as a Messages event or a ConversationListError event. Every message list is turned
 * into parallel group and child row lists and handed to the fragment, then saved expansion flags
 * are reapplied and the list scrolls to the selected message. Expansion state is a map from
 * message id to expanded flag kept in the fragment's arguments, saved on pause and before each
 * fetch. The fragment's fields are read directly, so its list view must exist when these methods
 * run.
 */
package com.bratador.screens.group.feed;

import android.util.Log;
import android.widget.ExpandableListAdapter;

import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.Presenter;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.models.Message;
import com.bratador.models.MessageReply;
import com.bratador.models.Messages;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.services.messaging.OneToOneListService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GroupFeedPresenter implements Presenter {

    private static final String TAG = GroupFeedPresenter.class.getSimpleName();
    /**
     * The fragment's public mGroup and mListView are read and written through this reference.
     */
    private final GroupFeedFragment mView;
    private GroupCallbacks mCallbacks;

    public GroupFeedPresenter(GroupFeedFragment view, GroupCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
    }

    @Override
    public void onResume() {
        // Otto delivers events only to registered subscribers, so registering comes before the
        // fetch, and unregistering on pause stops updates from reaching a paused fragment.
        App.getEventBus().register(this);
        // Cached content shows at once, and the server result rebuilds the list when it arrives.
        showCachedMessages();
        refreshMessagesFromServer();
        restoreExpandedGroups();
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        saveExpandedGroups();
    }

    public void refreshMessagesFromServer() {
        Log.d(TAG, "refreshMessagesFromServer()");
        // Without a group no fetch starts and no loading indicator is shown.
        if (mView.mGroup != null) {
            mView.onLoadingStart();
            // The current expansion is captured now because the result's new adapter will be
            // restored from this map.
            saveExpandedGroups();
            // Nothing is done with the fetch here; the list only changes in the @Subscribe
            // handlers below.
            new OneToOneListService().fetch(SessionState.sessionToken, mView.mGroup.feedId);
        }
    }

    /**
     * Helper method to transform a list of Message models to a data structure that maps to
     * a expandable list view
     */
    private void addMessagesToGroupData(final List<Message> messageList, ArrayList<HashMap<String, Message>> groupData, ArrayList<ArrayList<HashMap<String, MessageReply>>> childData) {
        // Each message adds exactly one group entry and one child list, keeping the two lists
        // index-aligned. Example: A with replies r1 and r2, then B with none, gives groupData
        // [{ROOT_NAME:A},{ROOT_NAME:B}] and childData [[{CHILD_NAME:r1},{CHILD_NAME:r2}],[]].
        for (final Message m : messageList) {
            HashMap<String, Message> rootNode = new HashMap<String, Message>() {
                {
                    put("ROOT_NAME", m);
                }
            };
            groupData.add(rootNode);
            if (m.replies != null && m.replies.size() > 0) {
                ArrayList<HashMap<String, MessageReply>> childHashMap = new ArrayList<HashMap<String, MessageReply>>() {
                    {
                        for (MessageReply c : m.replies) {
                            final MessageReply message = c;
                            add(new HashMap<String, MessageReply>() {
                                {
                                    put("CHILD_NAME", message);
                                }
                            });
                        }
                    }
                };
                childData.add(childHashMap);
            } else {
                // An empty child list is still added so that the child index keeps matching the
                // group index.
                ArrayList<HashMap<String, MessageReply>> childHashMap = new ArrayList<HashMap<String, MessageReply>>() {
                };
                childData.add(childHashMap);
            }
        }
    }

    private void showCachedMessages() {
        Log.d(TAG, "showCachedMessages()");
        ModelCache cache = ModelCache.getInstance();
        // Requires mView.mGroup to be non-null; a missing cache entry leaves the list as it is.
        Messages messages = cache.getFeed(mView.mGroup.feedId);
        if (messages != null) {
            ArrayList<HashMap<String, Message>> groupData = new ArrayList<HashMap<String, Message>>();
            ArrayList<ArrayList<HashMap<String, MessageReply>>> childData = new ArrayList<ArrayList<HashMap<String, MessageReply>>>();
            addMessagesToGroupData(messages.messages, groupData, childData);
            // The cache holds no server time, so the device's current UTC time is passed instead.
            mView.refreshListView(groupData, childData, new DateTime(DateTimeZone.UTC));
            restoreExpandedGroups();
            mView.scrollToSelectedMessage(messages.messages);
        }
    }


    @Subscribe
    public void getMessages(Messages msg) {
        Log.d(TAG, "getMessages()");
        // The bus is shared, so results for other feeds are ignored and leave this fragment's
        // loading indicator unchanged.
        if (mView.mGroup.feedId != msg.feedId) {
            Log.d(TAG, "This wasn't our feed - is it meant for another fragment? Yeah. Probably");
        } else {
            mView.onLoadingStop();
            ArrayList<HashMap<String, Message>> groupData = new ArrayList<HashMap<String, Message>>();
            ArrayList<ArrayList<HashMap<String, MessageReply>>> childData = new ArrayList<ArrayList<HashMap<String, MessageReply>>>();
            addMessagesToGroupData(msg.messages, groupData, childData);

            // The list is rebuilt with the server's current time taken from the response.
            mView.refreshListView(groupData, childData, msg.getCurrentTime());
            restoreExpandedGroups();
            mView.scrollToSelectedMessage(msg.messages);
        }
    }

    @Subscribe
    public void getMessagesError(OneToOneListService.ConversationListError error) {
        Log.d(TAG, "getMessagesError()");
        mView.onLoadingStop();
        // A 403 response is treated as a ban from the group; any other code shows the generic
        // network error popup.
        if (error.getResponseCode() == 403) {
            mCallbacks.bannedFromGroup();
        } else {
            AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), mView.getActivity());
        }
    }

    public void restoreExpandedGroups() {
        // -1 forces no row open unless some message id equals -1.
        restoreExpandedGroups(-1);
    }

    /**
     * Saved true entries are expanded without animation, and optionMessageId's row is also
     * expanded, with animation. Rows saved as false or not saved are left as the new adapter
     * presents them and are never collapsed here.
     */
    public void restoreExpandedGroups(int optionMessageId) {
        Log.d(TAG, "restoreExpandedGroups()");
        HashMap<Long, Boolean> groupExpandedArray = (HashMap<Long, Boolean>) mView.getArguments().getSerializable(GroupFeedFragment.ARG_EXPANDED_GROUPS);
        // Before the first refreshListView the list has no adapter, and before the first save
        // there is no map; either case does nothing.
        if (mView.mListView.getAdapter() != null && groupExpandedArray != null) {
            // Every row of the list is checked, however many entries were saved.
            for (int i = 0; i < mView.mListView.getExpandableListAdapter().getGroupCount(); i++) {
                ExpandableListAdapter listAdapter = mView.mListView.getExpandableListAdapter();
                if (listAdapter != null && listAdapter.getGroupCount() > i) {
                    Map<String, Message> group = (Map<String, Message>) listAdapter.getGroup(i);
                    Message msg = group.get("ROOT_NAME");
                    // Ids are compared with the plain row message's messageId, so a reply's id
                    // never matches here.
                    if (optionMessageId == msg.messageId) {
                        mView.mListView.expandGroup(i, true);
                    }
                    if (groupExpandedArray.containsKey(msg.messageId)) {
                        if (groupExpandedArray.get(msg.messageId)) {
                            mView.mListView.expandGroup(i, false);
                        }
                    }
                }
            }
        }
    }

    public void saveExpandedGroups() {
        Log.d(TAG, "saveExpandedGroups()");
        // A fresh map is built each time, so flags for messages no longer in the list are dropped.
        HashMap<Long, Boolean> groupExpandedArray = new HashMap<Long, Boolean>();
        ExpandableListAdapter listAdapter = mView.mListView.getExpandableListAdapter();
        if (listAdapter != null) {
            int numGroups = listAdapter.getGroupCount();
            for (int groupIndex = 0; groupIndex < numGroups; groupIndex++) {
                Map<String, Message> group = (Map<String, Message>) listAdapter.getGroup(groupIndex);
                Message msg = group.get("ROOT_NAME");
                // Keyed by message id rather than row position, so if message 42 is expanded at
                // row 0 and a new message pushes it to row 1, it still reopens.
                groupExpandedArray.put(msg.messageId, mView.mListView.isGroupExpanded(groupIndex));
            }
        }
        // Written even when the list has no adapter, in which case an empty map replaces earlier
        // flags.
        mView.getArguments().putSerializable(GroupFeedFragment.ARG_EXPANDED_GROUPS, groupExpandedArray);
    }
}
