/*
 * Tests GroupHolderActivity against the test server: the dashboard, the feed with its replies and
 * unfolded messages, posting, replying, searching members and banning one, settings, invites, the
 * admin-only calls and opening from the cache with the server down. Most tests begin with
 * twoInOneGroup, whose instance fields keep both accounts' emails and the server's group. The open
 * helpers keep the latest activity controller in a static field so a test can send that activity a
 * new intent. The other helpers wait until a given fragment is resumed in the container and read
 * rows straight from the list adapters.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.models.Feed;
import com.bratador.models.GroupUser;
import com.bratador.models.Message;
import com.bratador.screens.group.GroupHolderActivity;
import com.bratador.screens.group.GroupPagerFragment;
import com.bratador.screens.group.GroupPostFragment;
import com.bratador.screens.group.dashboard.GroupDashboardFragment;
import com.bratador.screens.group.reply.GroupPostReplyFragment;
import com.bratador.screens.group.settings.GroupSettingsFragment;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.groupapp.app.R;
import com.groupapp.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class GroupTest extends AppTestBase {

    /**
     * Set by twoInOneGroup: the admin's email, the member's email and the group as the server
     * holds it.
     */
    private String admin;
    private String member;
    private StubServer.Group group;

    /** Sam's group with a welcome text and a message, which Alice has joined; Alice is signed in. */
    private void twoInOneGroup() throws Exception {
        // The order matters. The first account creates the group and posts while signed in, so it
        // is the admin and the author. The second signs in afterwards and joins, and stays the
        // signed-in user.
        admin = signedIn("Sam");
        group = createGroup("pw");
        // The welcome text is set on the server's record directly, not through an app call.
        group.welcomeText = "Welcome to the class!";
        post(group.feedId, "Hello everyone");
        member = signedIn("Alice");
        joinGroup(group, "pw");
    }

    /**
     * Each open replaces this, so newIntent reaches whichever activity was opened last.
     */
    private static org.robolectric.android.controller.ActivityController<GroupHolderActivity> controller;

    private static GroupHolderActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(GroupHolderActivity.class, intent).setup();
        GroupHolderActivity activity = controller.get();
        // setup() resumes the activity, but the screen fragment in the container may be added and
        // resumed later, so this waits for it.
        waitFor(() -> screen(activity) != null && screen(activity).isResumed());
        return activity;
    }

    /**
     * Passing true makes the dashboard show the group's welcome text as an alert, which the first
     * test reads.
     */
    private GroupHolderActivity open(boolean welcome) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), GroupHolderActivity.class)
                .putExtra(GroupHolderActivity.ARG_GROUP_ID, group.groupId)
                .putExtra(GroupHolderActivity.ARG_SHOW_WELCOME_TEXT, welcome));
    }

    private static Fragment screen(GroupHolderActivity activity) {
        // The fragment in R.id.container is the screen the activity currently shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends Fragment> T showing(GroupHolderActivity activity, Class<T> type) throws Exception {
        // A screen of the right type counts only once it is resumed, so its views and menu are in
        // place.
        return type.cast(waitFor(() -> type.isInstance(screen(activity)) && screen(activity).isResumed() ? screen(activity) : null));
    }

    /** The group's feed page, with its messages loaded. */
    private static ExpandableListView feed(GroupHolderActivity activity, int messages) throws Exception {
        activity.findViewById(R.id.group_dashboard_latestmessages_button).performClick();
        showing(activity, GroupPagerFragment.class);
        // messages is the exact number of top-level rows expected. The wait ends only when the
        // adapter holds that many, so a list still showing older data is not taken.
        return feedShows(activity, messages);
    }

    private static ExpandableListView feedShows(GroupHolderActivity activity, int messages) throws Exception {
        return waitFor(() -> {
            ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.group_feed_listView);
            return list != null && list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() == messages ? list : null;
        });
    }

    private static Message message(ExpandableListView list, int position) {
        // Each top-level row of the adapter is a map that holds its message under "ROOT_NAME"; the
        // cast is unchecked.
        return ((Map<String, Message>) list.getExpandableListAdapter().getGroup(position)).get("ROOT_NAME");
    }

    private static ListView members(GroupHolderActivity activity, int count) throws Exception {
        // The members button opens the pager, and the list helper waits until the members list
        // holds count rows.
        activity.findViewById(R.id.group_dashboard_goto_recentuser_button).performClick();
        showing(activity, GroupPagerFragment.class);
        return list(activity, R.id.group_members_listView, count);
    }

    /** Picks an item of a list row's context menu, as a long press offers it. */
    private static void contextItem(GroupHolderActivity activity, ListView list, int position, int item) {
        // This builds the menu info that a long press attaches: the row's view, its position and
        // an id of 0. getChildAt takes a visible-child index, which equals the position only while
        // the first row is the first visible one, as it is in these two-row lists.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, 0);
        // FEATURE_CONTEXT_MENU routes the item through onContextItemSelected. The anonymous item
        // returns the built info, as a real context menu item would.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Taps Send in the menu that the screen shows, as a user does: it must be enabled. */
    private static void send(GroupHolderActivity activity) throws Exception {
        // The Send item appears only once the post screen has built its menu, so the lookup is
        // retried until it returns non-null.
        MenuItem send = waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_group_post_send));
        assertTrue(send.isEnabled());
        // FEATURE_OPTIONS_PANEL routes the item through onOptionsItemSelected, as a tap in the
        // action bar does.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);
    }

    @Test
    public void theDashboardShowsTheGroupAndLeadsToItsFeedAndMembers() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(true);
        // The welcome alert shows first when the flag is true; alertText also resets the alert so
        // later checks do not see it.
        assertEquals("Welcome to the class!", alertText());
        assertEquals(group.name, activity.getActionBar().getTitle().toString());
        assertEquals("Hello everyone", ((TextView) activity.findViewById(R.id.bratador_feed_list_item_textView_message)).getText().toString());
        String author = ((TextView) activity.findViewById(R.id.bratador_feed_list_item_textView_author)).getText().toString();
        // The post was made seconds ago, so the author line reads either "1 second ago" or "N
        // seconds ago", and the pattern accepts both.
        assertTrue(author, author.matches("Sam Parent posted \\d+ seconds? ago"));
        // One child view per member: the admin and the member.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.group_dashboard_users_linearlayout)).getChildCount());

        // A group passed without its members and last message shows both once the cache gives them.
        com.bratador.models.Group passed = new com.bratador.models.Group();
        passed.groupId = group.groupId;
        passed.name = group.name;
        // The group passed here carries only its id and name; the members and last message must
        // come from what the first open cached.
        GroupHolderActivity fromList = open(new Intent(RuntimeEnvironment.getApplication(), GroupHolderActivity.class).putExtra("mGroup", passed));
        assertEquals(View.VISIBLE, fromList.findViewById(R.id.group_dashboard_users_linearlayout).getVisibility());
        assertEquals(View.VISIBLE, fromList.findViewById(R.id.group_dashboard_lastmessage_layout).getVisibility());
        assertEquals(View.VISIBLE, fromList.findViewById(R.id.group_dashboard_lastmessage_header_textview).getVisibility());

        // The feed holds the single message posted in twoInOneGroup.
        feed(activity, 1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.group_pager);
        assertEquals(GroupPagerFragment.TAB_POS_FEED, pager.getCurrentItem());
        ((ViewGroup) activity.findViewById(R.id.group_viewpager_pageslidingtabstrip)).getChildAt(1).performClick();
        assertEquals(GroupPagerFragment.TAB_POS_MEMBERS, pager.getCurrentItem());
    }

    @Test
    public void theFeedListsMessagesWithTheirRepliesAndOpensAtTheOneChosen() throws Exception {
        twoInOneGroup();
        // At this point the group has only one message, so index 0 is the first post; the member,
        // who is signed in, replies to it.
        long messageId = server.messages(group.feedId).get(0).messageId;
        new com.bratador.services.group.GroupPostReplyService().fetch(SessionState.sessionToken, messageId, "Hi Sam");
        // The reply service answers in the background, so this waits until the server has stored
        // the reply.
        waitFor(() -> !server.messages(group.feedId).get(0).replies.isEmpty());
        post(group.feedId, "Newer");

        GroupHolderActivity first = open(false);
        ExpandableListView list = feed(first, 2);
        // The newest message is on top, so "Newer" is row 0 and the replied message is row 1, with
        // its one reply.
        assertEquals("Newer", message(list, 0).text);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        // The row view is built straight from the adapter, because the time label is read without
        // the list having laid it out.
        TextView time = (TextView) list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.group_feed_list_item_textView_time);
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("ago"));
        View replyRow = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        // The reply is the member's, and the member is not the admin, so the admin label is
        // hidden.
        assertEquals(View.GONE, replyRow.findViewById(R.id.group_feed_list_item_textview_admin).getVisibility());

        // A message unfolded by its expander stays unfolded when a newer one pushes it down.
        list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.group_feed_list_item_expanderview_imageview).performClick();
        post(group.feedId, "Newest");
        // refreshFeed reloads the list; with three messages the unfolded one is now row 2.
        first.refreshFeed();
        ExpandableListView refreshed = feedShows(first, 3);
        waitFor(() -> refreshed.isGroupExpanded(2));

        // From the landing page's feed, the reply opens its group with its message unfolded.
        Feed.FeedMessage reply = new Feed.FeedMessage();
        // The server lists newest first, so with three messages index 2 is the oldest, the message
        // that was replied to.
        reply.messageId = server.messages(group.feedId).get(2).replies.get(0).messageId;
        // parentId is set to the root message's id, narrowed to int, so the activity can find the
        // message the reply belongs to.
        reply.parentId = (int) messageId;
        reply.text = "Hi Sam";
        reply.createdDate = new java.util.Date();
        GroupHolderActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), GroupHolderActivity.class)
                .putExtra(GroupHolderActivity.ARG_GROUP_ID, group.groupId).putExtra("message", reply));
        // A reply passed as "message" opens the feed page directly, not the dashboard.
        showing(activity, GroupPagerFragment.class);
        ExpandableListView opened = feedShows(activity, 3);
        // Row 2 is the reply's root message, which must be unfolded on arrival.
        waitFor(() -> opened.isGroupExpanded(2));
        // The pager is this screen's first, so Up closes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPostIsRefusedWhenEmptyAndOtherwiseShowsInBothFeeds() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(false);
        feed(activity, 1);
        // The add-post item replaces the feed with the post screen.
        shadowOf(activity).clickMenuItem(R.id.menu_group_feed_add_post);
        showing(activity, GroupPostFragment.class);
        // Sending with no text is refused with an alert, and the screen stays open.
        send(activity);
        assertEquals(activity.getString(R.string.post_message_emptyMessage), alertText());

        ((EditText) activity.findViewById(R.id.post_message_editText_message)).setText("Lift share on Friday?");
        // With text, the post is sent and the activity goes back to the feed.
        send(activity);
        showing(activity, GroupPagerFragment.class);
        // The new post is on top of the two messages.
        assertEquals("Lift share on Friday?", message(feedShows(activity, 2), 0).text);

        // The same post also heads the landing page's feed list, whose rows are FeedMessageHolder
        // items.
        ListView landing = list(LandingTest.landing(), R.id.bratador_feed_listView, 2);
        assertEquals("Lift share on Friday?", ((Feed.FeedMessageHolder) landing.getAdapter().getItem(0)).message.text);
    }

    @Test
    public void aReplyShowsUnderItsMessage() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(false);
        ExpandableListView list = feed(activity, 1);
        // The reply icon on row 0 opens the reply screen for that message.
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.group_feed_list_item_reply_imageview).performClick();
        showing(activity, GroupPostReplyFragment.class);
        // shown() fails unless the view is on screen, so both the quoted message and the reply
        // field must be visible.
        assertEquals("Hello everyone", shown((TextView) activity.findViewById(R.id.group_feed_list_item_textView_message)).getText().toString());
        shown((EditText) activity.findViewById(R.id.post_message_editText_message)).setText("See you there");
        // Unlike send(), this taps Send without checking that it is enabled.
        shadowOf(activity).clickMenuItem(R.id.menu_group_post_send);

        showing(activity, GroupPagerFragment.class);
        // The feed may redraw with one row before the new reply arrives, so the outer wait repeats
        // until row 0 holds one reply.
        ExpandableListView after = waitFor(() -> {
            ExpandableListView shown = feedShows(activity, 1);
            return shown.getExpandableListAdapter().getChildrenCount(0) == 1 ? shown : null;
        });
        // Each child row is a map that holds its reply under "CHILD_NAME".
        Object reply = ((Map<?, ?>) after.getExpandableListAdapter().getChild(0, 0)).get("CHILD_NAME");
        assertEquals("See you there", ((com.bratador.models.MessageReply) reply).text);
    }

    @Test
    public void membersAreSearchedAndOpenedAndTheAdminBansOne() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(false);
        ListView list = members(activity, 2);
        // A group fetched for another screen leaves this list as it is.
        StubServer.Group other = createGroup("pw");
        java.util.List<com.bratador.models.Group> fetched = new java.util.ArrayList<>();
        // The listener collects every Group posted on the app's bus, so the test can tell when the
        // other group's fetch has been answered.
        Object listener = new Object() {
            @com.squareup.otto.Subscribe
            public void group(com.bratador.models.Group g) {
                fetched.add(g);
            }
        };
        com.bratador.app.App.getEventBus().register(listener);
        // The other group's result goes on the same bus that the open members list may be
        // listening to.
        new com.bratador.services.group.GroupService().fetch(SessionState.sessionToken, other.groupId);
        waitFor(() -> fetched.stream().anyMatch(g -> g.groupId == other.groupId));
        com.bratador.app.App.getEventBus().unregister(listener);
        // Still two rows: the other group's answer did not replace this group's members.
        assertEquals(2, ((ListView) activity.findViewById(R.id.group_members_listView)).getAdapter().getCount());
        // The activity is searchable, and the platform hands the action bar's query back to it.
        assertNotNull(activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                android.content.pm.PackageManager.GET_META_DATA).metaData.get("android.app.searchable"));
        // The ACTION_SEARCH intent reaches the activity opened last, which is this one, because no
        // other open has happened since.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ali"));
        // Only the member's name matches "ali", so one row remains.
        waitFor(() -> list.getAdapter().getCount() == 1);
        GroupUser alice = (GroupUser) list.getAdapter().getItem(0);
        assertEquals(SessionState.currentUser.userId, alice.userId);
        // Tapping the row starts that user's profile. The -1 default below makes a missing user id
        // extra fail the comparison.
        shadowOf(list).performItemClick(0);
        Intent profile = nextStartedActivity();
        assertEquals(AnotherUsersProfileActivity.class, started(profile));
        assertEquals(alice.userId, profile.getIntExtra("arg_user_id", -1));

        // Alice has the group cached from this visit; Sam bans her.
        com.bratador.models.Group seen = ModelCache.getInstance().getGroup(group.groupId);
        // signIn clears the session and the cache, so the admin's view starts without the member's
        // cached group.
        signIn(admin);
        GroupHolderActivity adminsView = open(false);
        ListView adminsList = members(adminsView, 2);
        // The order of member rows is not fixed, so the member's row is looked up by user id.
        int row = ((GroupUser) adminsList.getAdapter().getItem(0)).userId == alice.userId ? 0 : 1;
        contextItem(adminsView, adminsList, row, R.id.menu_ban_user);
        android.app.AlertDialog confirm = waitFor(() -> (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        // The ban asks for confirmation first; the positive button sends it.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.members_list_banned_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server's record of the group now lists the member as banned.
        assertTrue(group.banned.contains(alice.userId));

        // Her next call to the group's feed gets the banned handling.
        signIn(member);
        // The dashboard opens from the group object the member cached before the ban. The ban
        // shows up on the feed call that the button makes.
        GroupHolderActivity bannedView = open(new Intent(RuntimeEnvironment.getApplication(), GroupHolderActivity.class)
                .putExtra("mGroup", seen));
        bannedView.findViewById(R.id.group_dashboard_latestmessages_button).performClick();
        // The banned handling closes the activity and leaves a toast with the banned text.
        waitFor(() -> bannedView.isFinishing());
        assertEquals(activity.getString(R.string.join_group_banned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSaveTheSharingChangeThePictureAndLeave() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(false);
        // The settings button opens the settings screen for the signed-in member.
        activity.findViewById(R.id.groups_list_item_setting_imagebutton).performClick();
        showing(activity, GroupSettingsFragment.class);
        // The add-photo view is hidden for the member, who is not the admin.
        assertEquals(View.GONE, activity.findViewById(R.id.groups_list_item_addphoto_imageview).getVisibility());
        CheckBox phone = (CheckBox) activity.findViewById(R.id.join_group_confirm_checkbox_share_phone);
        phone.setChecked(true);
        // Saving sends the sharing change; the toast shows once the server has answered.
        shadowOf(activity).clickMenuItem(R.id.menu_settings_save);
        waitFor(() -> activity.getString(R.string.group_settings_saved).equals(ShadowToast.getTextOfLatestToast()));
        int alice = SessionState.currentUser.userId;
        // The member's entry in the server's group records phone sharing as enabled.
        assertTrue(group.members.get(alice).get("IsSharePhoneEnabled").getAsBoolean());

        // Leaving removes the membership on the server and closes the activity.
        shadowOf(activity).clickMenuItem(R.id.menu_settings_leave);
        waitFor(() -> activity.isFinishing());
        assertFalse(group.members.containsKey(alice));
        // The cached user is refreshed from the server, so its group list reflects the leave; it
        // is empty because this was the member's only group.
        com.bratador.networking.helpers.UserHelper.tryRefreshCurrentUser();
        assertTrue(SessionState.currentUser.groups.isEmpty());

        signIn(admin);
        GroupHolderActivity adminsView = open(false);
        adminsView.findViewById(R.id.groups_list_item_setting_imagebutton).performClick();
        showing(adminsView, GroupSettingsFragment.class);
        View addPhoto = adminsView.findViewById(R.id.groups_list_item_addphoto_imageview);
        // The admin does see the add-photo view on the same screen.
        assertEquals(View.VISIBLE, addPhoto.getVisibility());
        addPhoto.performClick();
        // takePhoto answers the chooser that the tap opened with a photo written to the camera's
        // file.
        takePhoto(adminsView);
        waitFor(() -> group.groupImage != null);
        // The group's new image is stored on the server under the name the group now carries.
        assertNotNull(server.image(group.groupImage));
    }

    @Test
    public void invitesCarryTheGroupsCode() throws Exception {
        twoInOneGroup();
        GroupHolderActivity activity = open(false);
        // Both sharing routes are checked in the same way in the loop below.
        int[] items = {R.id.menu_invite_bytext, R.id.menu_invite_byemail};
        for (int item : items) {
            // Each tap opens a new popup, and the latest one is the one just shown.
            activity.findViewById(R.id.group_dashboard_goto_invite_button).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
            Intent chooser = nextStartedActivity();
            Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, invite.getAction());
            // The message text carries the group code in single quotes.
            assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("'" + group.groupCode + "'"));
        }
        activity.findViewById(R.id.group_dashboard_goto_invite_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The third route shows the code on a screen of the app rather than starting another
        // activity.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_invite_byothermeans));
        TextView code = waitFor(() -> (TextView) activity.findViewById(R.id.invite_byother_means_groupcodetext_textview));
        assertTrue(code.getText().toString(), code.getText().toString().contains(group.groupCode));
    }

    @Test
    public void onlyTheAdminMayBanOrChangeTheGroup() throws Exception {
        twoInOneGroup();
        java.util.List<Object> answers = new java.util.ArrayList<>();
        // One listener collects both error types and the update success, in arrival order, so the
        // answers can be counted and checked.
        Object listener = new Object() {
            @com.squareup.otto.Subscribe
            public void banError(com.bratador.services.group.GroupBanUserService.GroupBanError error) {
                answers.add(error);
            }

            @com.squareup.otto.Subscribe
            public void updateError(com.bratador.services.group.GroupUpdate.GroupUpdateError error) {
                answers.add(error);
            }

            @com.squareup.otto.Subscribe
            public void updated(com.bratador.services.group.GroupUpdate.GroupUpdateSuccess success) {
                answers.add(success);
            }
        };
        com.bratador.app.App.getEventBus().register(listener);
        try {
            // Of the group's two members, the one that is not the signed-in member is the admin.
            int sam = group.members.keySet().stream().filter(id -> id != SessionState.currentUser.userId).findFirst().get();
            // The member, who is not the admin, tries to ban the admin and then to change the
            // group's picture.
            new com.bratador.services.group.GroupBanUserService().fetch(SessionState.sessionToken, group.groupId, sam);
            new com.bratador.services.group.GroupUpdate().fetch(SessionState.sessionToken, "http://elsewhere/x.jpg", group.groupId);
            waitFor(() -> answers.size() == 2);
            for (Object error : answers) {
                // Both answers must be errors with response code 403; a success in the list would
                // fail the cast, which is part of the check.
                assertEquals(403, ((com.bratador.networking.ErrorResponse) error).getResponseCode());
            }
            // Neither call took effect: the admin is still a member and the group has no image.
            assertTrue(group.members.containsKey(sam));
            assertEquals(null, group.groupImage);

            // The admin's change succeeds, though this session has not cached the group yet.
            signIn(admin);
            // After signIn cleared the cache, this session has no cached copy of the group.
            assertEquals(null, ModelCache.getInstance().getGroup(group.groupId));
            new com.bratador.services.group.GroupUpdate().fetch(SessionState.sessionToken, "http://elsewhere/x.jpg", group.groupId);
            waitFor(() -> answers.size() == 3);
            // The third answer is the admin's update, and it succeeds.
            assertTrue(answers.get(2) instanceof com.bratador.services.group.GroupUpdate.GroupUpdateSuccess);
            assertEquals("http://elsewhere/x.jpg", group.groupImage);
        } finally {
            com.bratador.app.App.getEventBus().unregister(listener);
        }
    }

    @Test
    public void withTheServerDownAGroupOpensFromTheCache() throws Exception {
        twoInOneGroup();
        // The first open, while the server is up, fills the cache for the open below.
        open(false);
        // While the flag is set, the server cannot answer the app's calls, so the dashboard and
        // its last message can come only from the cache.
        server.down = true;
        try {
            GroupHolderActivity activity = open(false);
            assertTrue(screen(activity) instanceof GroupDashboardFragment);
            waitFor(() -> "Hello everyone".equals(((TextView) activity.findViewById(R.id.bratador_feed_list_item_textView_message)).getText().toString()));
        } finally {
            // The server is shared by every test in the run, so the flag is reset even when the
            // test fails.
            server.down = false;
        }
    }
}
