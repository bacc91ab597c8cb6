/*
 * Drives the messaging screens in Robolectric against a stub server. Helpers sign users in, put
 * them in one group and post messages through the app's own service. The tests then open the
 * pager's messages tab or a conversation activity and read the list views they fill. The fields
 * sam and samId are set by threeInOneGroup and read by later steps, so each test that uses samId
 * calls it first. The tests cover conversation order, the cached list with the server down, the
 * empty layout, the path from contacts into a conversation, sending and replying, and refusal of
 * another pair's conversation.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratador.cache.SessionState;
import com.bratador.models.ConnectedUser;
import com.bratador.models.Message;
import com.bratador.models.Messages;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.screens.main.BratadorPagerActivity;
import com.bratador.screens.messaging.contacts.ContactsFragment;
import com.bratador.screens.messaging.onetoone.OneToOneConversationActivity;
import com.bratador.screens.messaging.onetoone.OneToOneConversationFragment;
import com.bratador.services.messaging.OneToOneUserPostService;
import com.groupapp.app.R;
import com.groupapp.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessagesTest extends AppTestBase {

    /**
     * Email of the first user signed in by threeInOneGroup; tests sign back in with it after
     * acting as Alice or Bob.
     */
    private String sam;
    /**
     * Sam's user id, captured while Sam is the current user, because write and conversationWith
     * need it after the session has moved to someone else.
     */
    private int samId;

    /** Sam, Alice and Bob share a group; returns Alice's and Bob's emails. */
    private String[] threeInOneGroup() throws Exception {
        // Order matters: Sam must be signed in to create the group, and each later signedIn
        // switches the session so that joinGroup acts for the user just signed in.
        sam = signedIn("Sam");
        // Read straight after signing in, before Alice's sign-in replaces currentUser.
        samId = SessionState.currentUser.userId;
        StubServer.Group group = createGroup("pw");
        String alice = signedIn("Alice");
        joinGroup(group, "pw");
        String bob = signedIn("Bob");
        joinGroup(group, "pw");
        // Bob is left signed in, so callers sign in again as whoever should act next.
        return new String[] {alice, bob};
    }

    /** The signed-in user writes to another through the app's own call; returns the conversation's feed id. */
    private static int write(int userId, String text) throws Exception {
        // Uses the current session token, so the message is sent as whoever is signed in at the
        // time of the call.
        new OneToOneUserPostService().fetch(SessionState.sessionToken, userId, text);
        String url = HttpDataHelper.getPawsUrl() + "/messages/users/" + userId;
        // The poll yields null until a message with exactly this text is in the fetched
        // conversation, so the feed id returned belongs to a conversation that already holds the
        // post.
        Messages conversation = waitFor(() -> {
            Messages messages = HttpDataHelper.makeGetRequest(url, SessionState.sessionToken, Messages.class).value;
            return messages.messages.stream().anyMatch(m -> m.text.equals(text)) ? messages : null;
        });
        return conversation.feedId;
    }

    private static BratadorPagerActivity messagesTab() throws Exception {
        // Starts from the landing screen and moves the pager to index 2, the third page.
        BratadorPagerActivity activity = LandingTest.landing();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Waits for the inner fragment to be resumed, not just the tab, so callers can read its
        // views at once.
        waitFor(() -> screen(activity) != null && screen(activity).isResumed());
        return activity;
    }

    /** What the messages tab shows in its own container. */
    private static Fragment screen(BratadorPagerActivity activity) {
        // The pager's page is found by the tag FragmentPagerAdapter gives it,
        // android:switcher:<pager id>:<position>, so position 2 picks the messages tab.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        // Null while the tab page is not yet attached, which lets waitFor conditions call this
        // before the pager has built the page.
        return tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theMessagesTabListsConversationsNewestFirst() throws Exception {
        String[] others = threeInOneGroup();
        signIn(others[0]);
        int older = write(samId, "From Alice");
        // Alice's message is backdated on the server by 3600000 ms, one hour, so Bob's message is
        // newer and Alice's row reads 1 hour ago.
        server.messages(older).get(0).createdDate = new java.util.Date(System.currentTimeMillis() - 3600000);
        signIn(others[1]);
        write(samId, "From Bob");
        signIn(sam);

        // Sam is signed in again so the tab lists his two incoming conversations, one from each
        // writer.
        ListView list = list(messagesTab(), R.id.conversations_listview, 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Parent", text(first, R.id.messages_list_item_name));
        assertEquals("From Bob", text(first, R.id.messages_list_item_preview_textview));
        // Bob's message was just posted, so only the suffix of its relative time is checked, not
        // an exact value.
        assertTrue(text(first, R.id.messages_list_item_lastupdated).endsWith("ago"));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Alice Parent", text(second, R.id.messages_list_item_name));
        assertEquals("1 hour ago", text(second, R.id.messages_list_item_lastupdated));

        // With the server down, the tab shows the same list from the cache.
        server.down = true;
        // The finally block brings the server back even if the assertion fails, so it is not left
        // down.
        try {
            // A fresh landing activity is built, so with the server down its rows can only come
            // from stored data.
            ListView cached = list(messagesTab(), R.id.conversations_listview, 2);
            assertEquals("Bob Parent", text(cached.getAdapter().getView(0, null, cached), R.id.messages_list_item_name));
        } finally {
            server.down = false;
        }
    }

    @Test
    public void withNoConversationsTheTabShowsItsEmptyLayout() throws Exception {
        // A new user with no messages, so the tab is expected to show the view tagged
        // EMPTY_OR_LOADING_EMPTY.
        signedIn();
        BratadorPagerActivity activity = messagesTab();
        waitFor(() -> screen(activity).getView().findViewWithTag("EMPTY_OR_LOADING_EMPTY").isShown());
    }

    @Test
    public void contactsListThePeopleInTheUsersGroupsAndOpenAConversation() throws Exception {
        // Sam's only group members are Alice and Bob, hence two contact rows, with Alice first.
        threeInOneGroup();
        signIn(sam);
        BratadorPagerActivity activity = messagesTab();
        shadowOf(activity).clickMenuItem(R.id.conversations_list_new);
        waitFor(() -> screen(activity) instanceof ContactsFragment && screen(activity).isResumed());
        ListView contacts = list(activity, R.id.contacts_listview, 2);
        ConnectedUser alice = (ConnectedUser) contacts.getAdapter().getItem(0);
        assertEquals("Alice Parent", alice.name);

        // Tapping Alice's row must swap the container to a conversation fragment whose user-id
        // argument is her id.
        shadowOf(contacts).performItemClick(0);
        waitFor(() -> screen(activity) instanceof OneToOneConversationFragment && screen(activity).isResumed());
        assertEquals(alice.id, screen(activity).getArguments().getInt(OneToOneConversationFragment.ARG_USER_ID));
    }

    private static OneToOneConversationActivity conversationWith(int userId, int feedId) {
        // Opens the conversation screen directly; tests pass -1 for the id they leave out, so it
        // is opened by user id alone or by feed id alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneToOneConversationActivity.class)
                .putExtra(OneToOneConversationActivity.ARG_USER_ID, userId)
                .putExtra(OneToOneConversationActivity.ARG_FEED_ID, feedId)
                .putExtra(OneToOneConversationActivity.ARG_CONVERSATION_NAME, "Chat");
        // setup drives the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(OneToOneConversationActivity.class, intent).setup().get();
    }

    /**
     * Looks views up by id from whichever activity is given, so it serves both the pager tab and
     * the conversation activity.
     */
    private static void send(android.app.Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.messages_onetoone_post_edittext)).setText(text);
        activity.findViewById(R.id.messages_onetoone_post_button).performClick();
    }

    @Test
    public void aConversationIsReadAndWrittenByBothAndTheListRefreshes() throws Exception {
        String alice = threeInOneGroup()[0];
        signIn(sam);
        BratadorPagerActivity tab = messagesTab();
        shadowOf(tab).clickMenuItem(R.id.conversations_list_new);
        ListView contacts = list(tab, R.id.contacts_listview, 2);
        shadowOf(contacts).performItemClick(0);
        waitFor(() -> screen(tab) instanceof OneToOneConversationFragment && screen(tab).isResumed());
        // A conversation with no messages yet shows the empty layout first.
        waitFor(() -> screen(tab).getView().findViewWithTag("EMPTY_OR_LOADING_EMPTY").isShown());

        // Whitespace-only text is refused with the generic error alert instead of being posted.
        send(tab, "  ");
        assertEquals(tab.getString(R.string.global_errorMessage), alertText());
        send(tab, "Are you coming on Friday?");
        ListView sent = list(tab, R.id.messages_onetoone_listview, 1);
        assertEquals("Are you coming on Friday?", ((Message) sent.getAdapter().getItem(0)).text);

        // Back on the list, past the contacts, the new conversation shows.
        tab.onBackPressed();
        // Two back presses lead first to contacts and then to the conversation list, which must
        // now hold the new conversation.
        waitFor(() -> screen(tab) instanceof ContactsFragment && screen(tab).isResumed());
        tab.onBackPressed();
        list(tab, R.id.conversations_listview, 1);

        // Alice opens the conversation by Sam's user id with feed id -1.
        signIn(alice);
        OneToOneConversationActivity reply = conversationWith(samId, -1);
        list(reply, R.id.messages_onetoone_listview, 1);
        // Fetched by user id, the conversation is stored with its server times and feed id.
        Messages stored = ((java.util.Map<Integer, Messages>) com.bratador.cache.PersistentStoreManager.getInstance().getSerializable("feeds")).get(samId);
        // The cached feeds map is read by Sam's id, and the entry's feedId is checked against that
        // same id.
        assertTrue(stored.messages.get(0).getServerTime() != null);
        assertEquals(samId, stored.feedId);
        send(reply, "Yes!");
        ListView both = list(reply, R.id.messages_onetoone_listview, 2);
        // The reply is item 1, after Sam's message, so the list runs oldest first.
        assertEquals("Yes!", ((Message) both.getAdapter().getItem(1)).text);
    }

    @Test
    public void aConversationOfOthersIsRefused() throws Exception {
        String alice = threeInOneGroup()[0];
        signIn(alice);
        // Alice writes to Sam, which gives a feed that Carol, signed in next, is not part of.
        int feedId = write(samId, "Private");
        signedIn("Carol");
        // Carol opens that feed by feed id only, with user id -1, and must get the
        // permission-denied alert.
        OneToOneConversationActivity activity = conversationWith(-1, feedId);
        assertEquals(activity.getString(R.string.global_permissionDenied), alertText());
    }
}
