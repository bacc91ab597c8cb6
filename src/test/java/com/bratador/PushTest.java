/*
 * Drives the app's push handling end to end under Robolectric. Each notification test signs in
 * through the shared test base, feeds a push in as a received broadcast with push, runs the intent
 * service that the receiver starts, and then reads the posted notifications and the intent a tap
 * would fire through touched. One test checks that the registration id reaches StubServer's
 * pushEndpoints and is reused until the stored app version changes. The last test works
 * NotificationIdManager directly, with no push at all.
 */
package com.bratador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bratador.cache.PersistentStoreManager;
import com.bratador.cache.SessionState;
import com.bratador.push.AppEvent;
import com.bratador.push.NotificationIdManager;
import com.bratador.push.gcm.GcmIntentService;
import com.bratador.models.Messages;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.push.gcm.GcmRegistration;
import com.bratador.screens.main.BratadorPagerActivity;
import com.bratador.screens.messaging.onetoone.OneToOneConversationActivity;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.bratador.services.messaging.OneToOneUserPostService;
import com.groupapp.app.R;
import com.groupapp.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as the push service does: a broadcast that the receiver hands to the service. */
    private static void push(String message, String touchUri) {
        // The extras carry what a real push carries: message is the text shown, and t is the touch
        // URI whose host (gm, pm or jg in the tests below) decides which notification is built and
        // where its tap leads.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message).putExtra("t", touchUri);
        app().sendBroadcast(received);
        // Idling the main looper delivers the broadcast to its receiver, which starts the service;
        // without it getNextStartedService would have nothing to return.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails right here if the receiver started anything other than GcmIntentService, before
        // the service is run.
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the intent the receiver sent is
        // replayed into a built GcmIntentService, and handleIntent runs its work on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // A second idle runs anything the service posted to the main looper, so the caller's
        // assertions see its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent touched(Notification notification) {
        // The saved intent inside the notification's PendingIntent is the one a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theRegistrationIdIsSentAndReusedUntilTheVersionChanges() throws Exception {
        signedIn();
        // Read now because pushEndpoints is keyed by the signed-in user's id.
        int userId = SessionState.currentUser.userId;
        GcmRegistration.Register(app());
        // sent is StubServer's own list for this user, and later registrations are appended to
        // that same list, so the waits below can watch its size grow from 1 to 2 to 3.
        List<String> sent = waitFor(() -> server.pushEndpoints.get(userId));
        String id = sent.get(0);
        // The id sent is also the one stored under PROPERTY_REG_ID, which the next Register
        // reuses.
        assertEquals(id, PersistentStoreManager.getInstance().getString(GcmRegistration.PROPERTY_REG_ID));

        // With the stored version unchanged, this call sends the stored id again instead of
        // registering anew.
        GcmRegistration.Register(app());
        waitFor(() -> sent.size() == 2);
        assertEquals(id, sent.get(1));

        // Overwriting the stored appVersion with 0 makes the next Register fetch a new id.
        // GoogleCloudMessaging here appends a random UUID to every id it gives, so the third id
        // cannot equal the first.
        PersistentStoreManager.getInstance().putInt("appVersion", 0);
        GcmRegistration.Register(app());
        waitFor(() -> sent.size() == 3);
        assertNotEquals(id, sent.get(2));
    }

    @Test
    public void groupMessagesAreCountedInOneNotificationThatOpensTheFeedAndTheFeedClearsThem() throws Exception {
        signedIn();
        // Both pushes name group 5 and Choir, so they fold into one notification whose title
        // counts them (2 here) and whose text is the group name.
        push("Lift share?", "app://gm?gi=5&gn=Choir");
        push("Who is driving?", "app://gm?gi=5&gn=Choir");
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(String.format(app().getString(R.string.push_newGroupMessages), 2), shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Choir", shadowOf(shown.get(0)).getContentText());
        // The tap opens BratadorPagerActivity with goto_feed set, not a screen for group 5.
        Intent feed = touched(shown.get(0));
        assertEquals(BratadorPagerActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(feed.getBooleanExtra("goto_feed", false));

        // The landing page shows the feed, and a fresh push refreshes it there instead.
        StubServer.Group group = createGroup("pw");
        // Opening the landing page clears the group-message notifications, and the wait checks
        // that none remain.
        BratadorPagerActivity landing = LandingTest.landing();
        waitFor(() -> shadowOf(notifications()).size() == 0);
        // The message is posted to the server first, so the refresh the push sets off finds it.
        // While the feed is showing, the push adds no notification, and the feed's list view is
        // then checked for that one post.
        post(group.feedId, "Fresh news");
        push("Fresh news", "app://gm?gi=" + group.groupId + "&gn=" + group.name);
        assertEquals(0, shadowOf(notifications()).size());
        list(landing, R.id.bratador_feed_listView, 1);
    }

    @Test
    public void aPrivateMessageOpensItsConversationOrRefreshesTheMessagesTab() throws Exception {
        // Sam creates a password group and Alice joins it, so the two share a group. Sam then
        // signs back in to be the user who gets the pushes.
        String sam = signedIn("Sam");
        int samId = SessionState.currentUser.userId;
        StubServer.Group group = createGroup("pw");
        signedIn("Alice");
        joinGroup(group, "pw");
        // Alice's token is kept so that the service call below can post as her while Sam stays
        // signed in.
        String alice = SessionState.sessionToken;
        signIn(sam);

        // fi is the conversation's feed id (7) and un is the sender's name. The notification reads
        // From Alice, and its tap opens OneToOneConversationActivity with ARG_FEED_ID 7.
        push("Hi", "app://pm?fi=7&un=Alice");
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.push_new_private_message), shadowOf(shown).getContentTitle());
        assertEquals("From Alice", shadowOf(shown).getContentText());
        Intent conversation = touched(shown);
        assertEquals(OneToOneConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(7, conversation.getIntExtra(OneToOneConversationActivity.ARG_FEED_ID, -1));

        // With the messages tab showing, Alice's new message refreshes it instead.
        BratadorPagerActivity landing = LandingTest.landing();
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 is the messages tab; the wait makes sure its conversation list exists before the
        // next push.
        waitFor(() -> landing.findViewById(R.id.conversations_listview));
        // Alice sends Sam a real message. The wait then reads the conversation back from the
        // server as Alice until it holds a message, so the refresh has something to list.
        new OneToOneUserPostService().fetch(alice, samId, "Hello there");
        String url = HttpDataHelper.getPawsUrl() + "/messages/users/" + samId;
        waitFor(() -> !HttpDataHelper.makeGetRequest(url, alice, Messages.class).value.messages.isEmpty());
        // This push names feed 99, not the real conversation, yet the shown messages tab is
        // refreshed instead. The count stays at 1, which is Alice's earlier notification.
        push("Hello there", "app://pm?fi=99&un=Alice");
        assertEquals(1, shadowOf(notifications()).size());
        list(landing, R.id.conversations_listview, 1);
    }

    @Test
    public void aGroupJoinerOpensTheNewMembersProfile() throws Exception {
        signedIn();
        // ui is the new member's user id (3), which the tap passes on as ARG_USER_ID. The push
        // message becomes the notification text unchanged.
        push("Alice joined Choir", "app://jg?ui=3");
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.push_group_joiner), shadowOf(shown).getContentTitle());
        assertEquals("Alice joined Choir", shadowOf(shown).getContentText());
        Intent profile = touched(shown);
        assertEquals(AnotherUsersProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra(AnotherUsersProfileActivity.ARG_USER_ID, -1));
    }

    @Test
    public void anEmptyPushOrOneWhileSignedOutShowsNothing() throws Exception {
        // A push that arrives before anyone is signed in must be dropped. So must a push after
        // sign-in whose message is only spaces, which leaves no notification from either.
        push("Signed out", "app://gm?gi=5&gn=Choir");
        signedIn();
        push("  ", "app://gm?gi=5&gn=Choir");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notificationIdsAreKeptPerEventAndClearedPerEvent() {
        // Both events' id lists are cleared first, so ids left by pushes earlier in the run don't
        // count.
        NotificationIdManager ids = NotificationIdManager.getInstance();
        ids.clearNotifications(AppEvent.groupMessage);
        ids.clearNotifications(AppEvent.groupJoiner);
        // Ids come from one counter shared by all events. If first is 10, the joiner gets 11, and
        // the next group-message id is appended after 10 in that event's list.
        int first = ids.registerNotification(AppEvent.groupMessage);
        int second = ids.registerNotification(AppEvent.groupJoiner);
        int third = ids.registerNotification(AppEvent.groupMessage);
        assertEquals(first + 1, second);
        assertArrayEquals(new int[] {first, third}, ids.getNotificationIds(AppEvent.groupMessage));

        // Clearing one event empties only its own list: the joiner's id stays, and the counter
        // carries on past third instead of starting over.
        ids.clearNotifications(AppEvent.groupMessage);
        assertEquals(0, ids.getNotificationIds(AppEvent.groupMessage).length);
        assertArrayEquals(new int[] {second}, ids.getNotificationIds(AppEvent.groupJoiner));
        assertEquals(third + 1, ids.registerNotification(AppEvent.groupMessage));
    }
}
