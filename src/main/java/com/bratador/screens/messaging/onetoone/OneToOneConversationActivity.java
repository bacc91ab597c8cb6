/*
 * Hosts one OneToOneConversationFragment for a conversation opened by intent. It reads the feed
 * id, user id and conversation name from the extras, with ids defaulting to -1, and passes them on
 * as fragment arguments. Of the ConversationsCallbacks it implements only opening a conversation;
 * the contacts and dirty-flag callbacks do nothing. Resuming clears private-message notifications,
 * and pausing persists ModelCache.
 */
package com.bratador.screens.messaging.onetoone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.groupapp.app.R;
import com.bratador.app.BaseActivity;
import com.bratador.cache.ModelCache;
import com.bratador.push.AppEvent;
import com.bratador.push.handlers.PushNotificationHandler;
import com.bratador.screens.messaging.ConversationsCallbacks;

public class OneToOneConversationActivity extends BaseActivity implements ConversationsCallbacks {

  public static final String ARG_FEED_ID = "feedId";
  public static final String ARG_USER_ID = "id";
  public static final String ARG_CONVERSATION_NAME = "conversationName";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must happen first
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setProgress(0);

    // requestWindowFeature must come before any content is added, which is why super.onCreate and
    // setContentView follow it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.messages_activity);

    int feedId = getIntent().getIntExtra(ARG_FEED_ID, -1);
    int userId = getIntent().getIntExtra(ARG_USER_ID, -1);
    final String conversationName = getIntent().getStringExtra(ARG_CONVERSATION_NAME);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    // Each creation replaces whatever fragment sits in R.id.container, including one restored from
    // saved state, with a fresh fragment built from the intent extras.
    gotoOneToOne(conversationName, feedId, userId);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up in the action bar just closes this activity.
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void gotoOneToOne(String title, int feedId, int userId) {
    OneToOneConversationFragment oneToOneFragment = new OneToOneConversationFragment();
    Bundle args = new Bundle();
    args.putInt(OneToOneConversationFragment.ARG_FEED_ID, feedId);
    args.putInt(OneToOneConversationFragment.ARG_USER_ID, userId);
    args.putString(OneToOneConversationFragment.ARG_CONVERSATION_NAME, title);
    oneToOneFragment.setArguments(args);

    getSupportFragmentManager().beginTransaction().replace(R.id.container, oneToOneFragment, OneToOneConversationFragment.class.getSimpleName()).commit();
  }

  @Override
  public void gotoContacts() {
    // do nothing
  }

  @Override
  public void setConversationsDirty(boolean dirty) {
    // do nothing
  }

  @Override
  public boolean getConversationsDirty() {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    PushNotificationHandler.getInstance().clearNotifications(AppEvent.privateMessage);
  }

  @Override
  public void onPause() {
    super.onPause();

    ModelCache.persistInstance();
  }
}
