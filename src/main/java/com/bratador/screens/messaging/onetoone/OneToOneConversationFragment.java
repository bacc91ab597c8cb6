/*
 * Runs one conversation screen: a message list, a text box and a post button, keyed by a feed id
 * or, when no feed exists yet, by a user id, both kept in the fragment arguments. Each resume
 * registers on the event bus, shows cached messages for the feed, then asks the server for the
 * list by feed id or by user id. The replies arrive as @Subscribe events and rebuild the list
 * adapter. Each post reply, success or error, starts another server refresh, and a successful post
 * by user writes the returned feed id into the arguments, so later loads use the feed path.
 */
package com.bratador.screens.messaging.onetoone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.models.Message;
import com.bratador.models.Messages;
import com.bratador.models.OneToOneMessage;
import com.bratador.screens.messaging.ConversationsCallbacks;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.bratador.screens.profile.user.UserProfileFragment;
import com.bratador.services.messaging.OneToOneFeedPostService;
import com.bratador.services.messaging.OneToOneListByUserIdService;
import com.bratador.services.messaging.OneToOneListService;
import com.bratador.services.messaging.OneToOneUserPostService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This will show an older one to one message conversation from the past.
 * Given a feed id, this will show a scrollable list of all the messages.
 * <p>
 * Will attempt to get feed id from getArguments().getInt(ARG_FEED_ID);
 */
public class OneToOneConversationFragment extends PareAppFragment {

  private static final String TAG = OneToOneConversationFragment.class.getSimpleName();

  public static final String ARG_FEED_ID = "feedId";
  public static final String ARG_USER_ID = "id";
  public static final String ARG_CONVERSATION_NAME = "conversationName";

  private ArrayList<OneToOneMessage> mMessages;
  private EditText mPostEditText;
  private ListView mMessagesListView;
  private Button mPostButton;
  private EmptyOrLoadingLayout mEmptyView;

  private ConversationsCallbacks mCallbacks;
  /**
   * True from each resume until the first matching server list arrives. That first list jumps to
   * the bottom without animation, and later ones scroll smoothly.
   */
  private boolean mFirstRun;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The hosting activity is checked first, so under OneToOneConversationActivity that activity
    // gets the callbacks. Otherwise a parent fragment must implement them, or attaching throws.
    if (activity instanceof ConversationsCallbacks) {
      mCallbacks = (ConversationsCallbacks) activity;
    } else if (getParentFragment() instanceof ConversationsCallbacks) {
      mCallbacks = (ConversationsCallbacks) getParentFragment();
    } else {
      throw new RuntimeException("Parent fragment needs to implement activity's callbacks");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View rootView = inflater.inflate(R.layout.onetoone_conversations_fragment, container, false);

    mMessagesListView = (ListView) rootView.findViewById(R.id.messages_onetoone_listview);
    mPostEditText = (EditText) rootView.findViewById(R.id.messages_onetoone_post_edittext);
    mPostButton = (Button) rootView.findViewById(R.id.messages_onetoone_post_button);
    mPostButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String text = mPostEditText.getText().toString();
        mPostEditText.getText().clear();
        // Any user id other than -1 selects posting by user, which works before a feed exists.
        // Otherwise the text goes to the stored feed id, which getInt reads as 0 if it was never
        // set.
        int userId = getArguments().getInt(ARG_USER_ID, -1);

        BaseActivity activity = (BaseActivity) getActivity();
        // The progress started here is stopped by whichever post success or error event arrives.
        activity.onProgressStart();

        if (userId != -1) {
          new OneToOneUserPostService().fetch(SessionState.sessionToken, userId, text);
        } else {
          int feedId = getArguments().getInt(ARG_FEED_ID);
          OneToOneFeedPostService service = new OneToOneFeedPostService();
          service.fetch(SessionState.sessionToken, feedId, text);
        }

        // Hide the keyboard.
        AndroidUtils.hideKeyboard(mPostButton);

        // Send a signal back that the conversations list needs to be downloaded again
        mCallbacks.setConversationsDirty(true);
      }
    });

    // This overlay has no loading layout, unlike the contacts one, so only the empty layout is
    // toggled for this screen.
    EmptyOrLoadingLayout.Builder.attachTo(rootView);
    EmptyOrLoadingLayout.Builder.onParent(R.id.onetoone_conversations_listview_holder);
    EmptyOrLoadingLayout.Builder.emptyLayout(R.layout.onetoone_conversations_empty_layout);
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

    String conversationName = getArguments().getString(ARG_CONVERSATION_NAME);
    if (conversationName != null) {
      getActivity().getActionBar().setTitle(conversationName);
    }

    // Reset on every resume, so the first list loaded after returning appears at the bottom
    // without scroll animation.
    mFirstRun = true;

    // Feed from cache quickly, but then always overwrite with
    // anything that comes from server
    refreshFromCache();
    refreshFromServer();
  }

  private void updateListView(OneToOneListService.MessagesWithFeedId msg, boolean animate) {
    updateListView(msg.getMessages(), animate);
  }

  /**
   * Builds a fresh adapter on every update, restores the ListView's saved state onto it, rebuilds
   * the click listener so it reads from that adapter, and then scrolls to the newest message.
   */
  private void updateListView(Messages msg, final boolean animate) {
    Log.d(TAG, "updateListView()");
    // Assume reverse sorted. No message list gives an empty one.
    final ArrayList<Message> messages = msg.messages == null ? new ArrayList<Message>() : new ArrayList<>(msg.messages);
    // The list is a copy, so reversing it leaves msg.messages untouched while putting the oldest
    // message at the top and the newest at the bottom.
    Collections.reverse(messages);

    final OneToOneConversationArrayAdapter adapter = new OneToOneConversationArrayAdapter(getActivity(), messages, msg.getCurrentTime());

    Parcelable savedState = mMessagesListView.onSaveInstanceState();
    mMessagesListView.setAdapter(adapter);
    if (savedState != null) {
      mMessagesListView.onRestoreInstanceState(savedState);
    }

    // Tapping a message opens that author's profile. The author name and image are passed along to
    // be shown if the profile request answers 403. Any exception while building or starting the
    // intent is only logged.
    mMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          Message item = adapter.getItem(position);
          Bundle bundle = new Bundle();
          bundle.putInt("id", item.userId);
          bundle.putString(UserProfileFragment.ARG_PROFILE_IMAGE_FOR_WHEN_403, item.profileImage);
          bundle.putString(UserProfileFragment.ARG_NAME_FOR_WHEN_403, item.author);

          Intent intent = AndroidUtils.createIntentThatGoesToFragment(view.getContext(), AnotherUsersProfileActivity.class, UserProfileFragment.class, bundle);
          view.getContext().startActivity(intent);
        } catch (Exception e) {
          Log.d(OneToOneConversationFragment.TAG, "Couldn't goto profile from conversation", e);
        }
      }
    });

    // The scroll is posted to the list's queue so it runs after the new adapter is set. For
    // example, 12 messages give count 12 and select index 11, the newest.
    mMessagesListView.post(new Runnable() {
      @Override
      public void run() {
        int count = mMessagesListView.getAdapter().getCount();
        Log.d(TAG, "Scrolling to position: " + count);
        if (animate) {
          mMessagesListView.smoothScrollToPosition(count - 1);
        } else {
          mMessagesListView.setSelection(count - 1);
        }
      }
    });
  }

  public void refreshFromCache() {
    Log.d(TAG, "refreshFromCache()");

    // getInt without a default reads 0 when no feed id was passed.
    int id = getArguments().getInt(ARG_FEED_ID);
    Log.d(TAG, "refreshFromCache(): Using feed id: " + id);

    Messages result = ModelCache.getInstance().getFeed(id);

    // Only a cached feed with at least one message replaces the list; otherwise the list keeps
    // whatever it already shows.
    if (result != null && result.messages != null && result.messages.size() > 0) {
      Log.d(TAG, "refreshFromCache(): Found cache");
      updateListView(result, false);
    }
  }

  public void refreshFromServer() {
    Log.d(TAG, "refreshFromServer()");
    int feedId = getArguments().getInt(ARG_FEED_ID);
    int userId = getArguments().getInt(ARG_USER_ID);

    Log.d(TAG, "refreshFromServer(): Using feed id: " + feedId);

    // A positive feed id wins, and the user id is used only when there is no feed yet. A missing
    // argument reads as 0 and fails the > 0 test just as -1 does. For example, feedId -1 with
    // userId 42 loads by user, while feedId 7 with userId 42 loads by feed.
    if (feedId > 0) { // default is -1
      BaseActivity activity = (BaseActivity) getActivity();
      activity.onProgressStart();

      OneToOneListService service = new OneToOneListService(new OneToOneListService.MessagesWithFeedId(feedId));
      service.fetch(SessionState.sessionToken, feedId);
    } else if (userId > 0) {
      BaseActivity activity = (BaseActivity) getActivity();
      activity.onProgressStart();

      OneToOneListByUserIdService service = new OneToOneListByUserIdService(new OneToOneListByUserIdService.MessagesWithUserId(userId));
      service.fetch(SessionState.sessionToken, userId);
    } else {
      // With neither id positive, no request is sent and no progress is started; only the empty
      // layout is shown.
      mEmptyView.empty(true);
      Log.d(TAG, "Feed id was < 0, not loading messages");
    }
  }

  @Subscribe
  public void getPostedByUser(OneToOneUserPostService.ConversationPostByUser msg) {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    int feedId = msg.getFeedId();
    // Storing the returned feed id makes this refresh, every later one, and the feed-id check in
    // getMessages all use the feed path instead of the user id.
    getArguments().putInt(ARG_FEED_ID, feedId);
    refreshFromServer();
  }

  @Subscribe
  public void getPostedByUserError(OneToOneUserPostService.ConversationPostError error) {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    // The list is reloaded even after a failed post, so the screen shows what the server actually
    // holds.
    refreshFromServer();
    AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
  }

  @Subscribe
  public void getPostedByFeed(OneToOneFeedPostService.ConversationPostByFeed msg) {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    refreshFromServer();
  }

  @Subscribe
  public void getPostedByFeedError(OneToOneFeedPostService.ConversationFeedPostError error) {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    refreshFromServer();
    AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
  }

  @Subscribe
  public void getMessages(OneToOneListService.MessagesWithFeedId msg) {
    // The bus delivers to every registered subscriber, so a list for another feed id is only
    // logged here and this screen's progress is not stopped.
    if (msg.getFeedId() != getArguments().getInt(ARG_FEED_ID)) {
      Log.d(TAG, "The messages with of a different feed id -- assuming from another fragment");
    } else {
      BaseActivity activity = (BaseActivity) getActivity();
      activity.onProgressStop();

      // The empty view is cleared first and turned back on only when the reply has no messages;
      // the list is rebuilt either way.
      mEmptyView.empty(false);
      if (msg.getMessages().messages == null || msg.getMessages().messages.size() == 0) {
        mEmptyView.empty(true);
      }
      if (mFirstRun) {
        updateListView(msg, false);
        mFirstRun = false;
      } else {
        updateListView(msg, true);
      }
    }
  }

  @Subscribe
  public void getMessagesError(OneToOneListService.ConversationListError error) {
    // The error is not matched against this fragment's feed id, so any list error received while
    // resumed stops progress and shows the popup.
    mEmptyView.empty(false);
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
  }

  @Subscribe
  public void getMessagesByUserId(OneToOneListByUserIdService.MessagesWithUserId msg) {
    // Matching is on the user id argument, and a reply for a different user is only logged.
    if (msg.getUserId() != getArguments().getInt(ARG_USER_ID)) {
      Log.d(TAG, "The messages with of a different feed id -- assuming from another fragment");
    } else {
      BaseActivity activity = (BaseActivity) getActivity();
      activity.onProgressStop();

      mEmptyView.empty(false);
      if (msg.getMessages().messages == null || msg.getMessages().messages.size() == 0) {
        mEmptyView.empty(true);
      }
      if (mFirstRun) {
        updateListView(msg.getMessages(), false);
        mFirstRun = false;
      } else {
        updateListView(msg.getMessages(), true);
      }
    }
  }

  @Subscribe
  public void getMessagesByUserIdError(OneToOneListByUserIdService.ConversationListByUserIdError error) {
    // As with the feed-list error, no user id check is made before stopping progress and showing
    // the popup.
    mEmptyView.empty(false);
    BaseActivity activity = (BaseActivity) getActivity();
    activity.onProgressStop();

    AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
  }
}
