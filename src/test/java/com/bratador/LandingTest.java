/*
 * Drives the landing pager activity, its feed and its groups tab under Robolectric against the
 * test server, with one test calling the time formatter directly. landing builds the pager and
 * waits for a paged fragment. groupsTab switches to the groups tab and waits until the screen
 * inside that tab's own container has resumed. join builds on groupsTab to walk through the code
 * and password screens. Most tests sign in and add groups or posts on the server first, then open
 * a screen and read its adapter, its alerts or the activities it started.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratador.app.App;
import com.bratador.cache.SessionState;
import com.bratador.models.Feed;
import com.bratador.screens.group.GroupHolderActivity;
import com.bratador.screens.groups.GroupCreateFragment;
import com.bratador.screens.groups.join.GroupJoinFragment;
import com.bratador.screens.main.BratadorPagerActivity;
import com.bratador.screens.main.MainPagerCallbacks;
import com.bratador.screens.profile.UserProfileHolderActivity;
import com.bratador.services.FeedService;
import com.groupapp.app.R;
import com.squareup.otto.Subscribe;
import com.groupapp.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LandingTest extends AppTestBase {

    /**
     * Package-private and static, so other tests in this package can open the landing screen the
     * same way.
     */
    static BratadorPagerActivity landing() throws Exception {
        BratadorPagerActivity activity = Robolectric.buildActivity(BratadorPagerActivity.class).setup().get();
        // Pages attach after setup, so the helper waits until the pager reports a current
        // fragment.
        waitFor(() -> activity.getCurrentlyPagedFragment());
        return activity;
    }

    /** The fragment that the groups tab shows in its own container. */
    private static Fragment groupsScreen(BratadorPagerActivity activity) {
        // The groups page hosts its screens in its own child fragment manager, so the visible
        // screen is the fragment in that manager's container, not the page itself.
        return activity.getCurrentlyPagedFragment().getChildFragmentManager().findFragmentById(R.id.container);
    }

    private static BratadorPagerActivity groupsTab() throws Exception {
        BratadorPagerActivity activity = landing();
        activity.gotoTab(MainPagerCallbacks.TabNames.GROUP);
        // The null check comes first because the container may still be empty. Waiting for resume
        // ensures that the screen's views are ready before a test touches them.
        waitFor(() -> groupsScreen(activity) != null && groupsScreen(activity).isResumed());
        return activity;
    }

    @Test
    public void theFeedShowsTheGroupsMessagesNewestFirstWithTheirAges() throws Exception {
        signedIn();
        StubServer.Group group = createGroup("pw");
        post(group.feedId, "First");
        post(group.feedId, "Second");

        // Two posts were made, so the feed list is read with two rows.
        ListView list = list(landing(), R.id.bratador_feed_listView, 2);
        // Second was posted after First and sits at position 0, so the newest message comes first.
        assertEquals("Second", ((Feed.FeedMessageHolder) list.getAdapter().getItem(0)).message.text);
        assertEquals("First", ((Feed.FeedMessageHolder) list.getAdapter().getItem(1)).message.text);
        View row = list.getAdapter().getView(0, null, list);
        String author = ((TextView) row.findViewById(R.id.bratador_feed_list_item_textView_author)).getText().toString();
        // The pattern fixes the author and group parts but lets the seconds count and its plural
        // vary with how long the test ran.
        assertTrue(author, author.matches("Sam Parent posted \\d+ seconds? ago in " + group.name));
    }

    @Test
    public void withNoGroupsTheFeedOpensCreateAndJoinOnTheGroupsTab() throws Exception {
        signedIn();
        BratadorPagerActivity activity = landing();
        // With no groups, the feed shows its empty-state buttons, and the create button must be
        // visible before it is clicked.
        View create = waitFor(() -> activity.findViewById(R.id.feed_empty_create_group));
        waitFor(() -> create.isShown());

        create.performClick();
        waitFor(() -> groupsScreen(activity) instanceof GroupCreateFragment);
        // The click also moves the pager to the groups tab, whose position is the ordinal of its
        // enum constant.
        assertEquals(MainPagerCallbacks.TabNames.GROUP.ordinal(), ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        activity.findViewById(R.id.feed_empty_join_group).performClick();
        waitFor(() -> groupsScreen(activity) instanceof GroupJoinFragment);
        // Back returns through the tab's own screens to its list.
        activity.onBackPressed();
        // The first press leaves the join screen and the second leaves the create screen, which
        // ends on the tab's group list.
        activity.onBackPressed();
        waitFor(() -> groupsScreen(activity) instanceof com.bratador.screens.groups.GroupsFragment);
        // Both presses were handled inside the tab, so the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withTheServerDownTheFeedShowsTheCachedOne() throws Exception {
        signedIn();
        post(createGroup("pw").feedId, "Cached");
        // The first landing loads the one-message feed while the server is up, which gives the app
        // something to fall back on.
        list(landing(), R.id.bratador_feed_listView, 1);

        java.util.List<Object> fetched = new java.util.ArrayList<>();
        // Collects every feed or feed-error event posted on the app's event bus, in arrival order.
        Object listener = new Object() {
            @Subscribe
            public void feed(Feed feed) {
                fetched.add(feed);
            }

            @Subscribe
            public void error(FeedService.FeedError error) {
                fetched.add(error);
            }
        };
        // Registered before the server goes down so the event from the failing fetch is not
        // missed.
        App.getEventBus().register(listener);
        server.down = true;
        try {
            // A fresh landing screen still shows the cached message while the server is down.
            ListView list = list(landing(), R.id.bratador_feed_listView, 1);
            assertEquals("Cached", ((Feed.FeedMessageHolder) list.getAdapter().getItem(0)).message.text);
            // The fetch fails on the network and answers with the cached feed, not an error.
            Feed feed = (Feed) waitFor(() -> fetched.isEmpty() ? null : fetched.get(0));
            assertEquals("Cached", feed.getMessages().get(0).message.text);
        } finally {
            server.down = false;
            App.getEventBus().unregister(listener);
        }
    }

    @Test
    public void theGroupsTabListsTheGroupsByNameAndOpensOne() throws Exception {
        signedIn();
        StubServer.Group first = createGroup("pw");
        // Both groups are made by the same signed-in user, the second after the first.
        StubServer.Group second = createGroup("pw");

        BratadorPagerActivity activity = groupsTab();
        ListView list = list(activity, R.id.groups_listView, 2);
        // Position 1 in the adapter holds the second group's row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(second.name, ((TextView) row.findViewById(R.id.groups_list_item_textView_name)).getText().toString());

        row.findViewById(R.id.groups_list_item_textView_name).performClick();
        // Clicking the group's name starts the group screen, and the group id travels as an int
        // extra; -1 marks a missing extra.
        Intent opened = nextStartedActivity();
        assertEquals(GroupHolderActivity.class, started(opened));
        assertEquals(second.groupId, opened.getIntExtra(GroupHolderActivity.ARG_GROUP_ID, -1));
        // Group ids rise in the order the groups were created.
        assertTrue(first.groupId < second.groupId);
    }

    @Test
    public void aGroupIsCreatedWithItsPhotoAndPasswordAndATakenNameConflicts() throws Exception {
        signedIn();
        BratadorPagerActivity activity = groupsTab();
        // The join action is in the menu alongside create on this tab.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_groups_join));
        shadowOf(activity).clickMenuItem(R.id.menu_groups_create);
        waitFor(() -> groupsScreen(activity) instanceof GroupCreateFragment && groupsScreen(activity).isResumed());

        // nanoTime makes the name and code unique, so earlier groups on the same server cannot
        // clash with them.
        String name = "Choir " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.groups_create_groupname_edittext)).setText(name);
        ((EditText) activity.findViewById(R.id.groups_create_groupcode_edittext)).setText("C" + System.nanoTime());
        ((EditText) activity.findViewById(R.id.groups_create_password_edittext)).setText("sing");
        Spinner type = (Spinner) activity.findViewById(R.id.groups_create_type_spinner);
        // The spinner is set to the position of the Club label, which the server then stores as
        // CLUB.
        type.setSelection(((ArrayAdapter<CharSequence>) type.getAdapter()).getPosition("Club"));
        activity.findViewById(R.id.groups_create_addimage_imageview).performClick();
        takePhoto(activity);
        // The placeholder hides once the taken photo is shown in its place.
        waitFor(() -> activity.findViewById(R.id.groups_create_placeholder_imageview).getVisibility() == View.GONE);
        shadowOf(activity).clickMenuItem(R.id.menu_groups_create);

        // The test waits until the server holds a group with this exact name, since creation
        // finishes asynchronously.
        StubServer.Group group = waitFor(() -> server.groups.values().stream().filter(g -> g.name.equals(name)).findFirst().orElse(null));
        // A password was given, and the group is stored as private.
        assertEquals("PRIVATE", group.securityType);
        assertEquals("CLUB", group.type);
        assertNotNull(server.image(group.groupImage));
        waitFor(() -> groupsScreen(activity) instanceof com.bratador.screens.groups.GroupsFragment);
        // After creation the tab returns to its list, which now holds the one group.
        list(activity, R.id.groups_listView, 1);

        shadowOf(activity).clickMenuItem(R.id.menu_groups_create);
        waitFor(() -> groupsScreen(activity) instanceof GroupCreateFragment && groupsScreen(activity).isResumed());
        ((EditText) activity.findViewById(R.id.groups_create_groupname_edittext)).setText(name.toLowerCase());
        ((EditText) activity.findViewById(R.id.groups_create_groupcode_edittext)).setText("other");
        ((EditText) activity.findViewById(R.id.groups_create_password_edittext)).setText("sing");
        shadowOf(activity).clickMenuItem(R.id.menu_groups_create);
        assertEquals(activity.getString(R.string.group_create_conflict), alertText());
    }

    /** Looks the code up and confirms with the password, sharing the phone number. */
    private static BratadorPagerActivity join(String code, String password) throws Exception {
        BratadorPagerActivity activity = groupsTab();
        shadowOf(activity).clickMenuItem(R.id.menu_groups_join);
        waitFor(() -> groupsScreen(activity) instanceof GroupJoinFragment && groupsScreen(activity).isResumed());
        ((EditText) activity.findViewById(R.id.join_group_editText_code)).setText(code);
        // Looks up the code first; the password screen opens only for a code the server knows.
        shadowOf(activity).clickMenuItem(R.id.menu_group_join);
        EditText field = waitFor(() -> (EditText) activity.findViewById(R.id.join_group_confirm_editText_password));
        // The confirm screen must have resumed before the password is typed, or the text may land
        // before the screen is ready.
        waitFor(() -> groupsScreen(activity).isResumed());
        field.setText(password);
        ((CheckBox) activity.findViewById(R.id.join_group_confirm_checkbox_share_phone)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menu_group_join_confirm);
        return activity;
    }

    @Test
    public void joiningByCodeOpensTheGroupWithTheSharingChosen() throws Exception {
        signedIn();
        StubServer.Group group = createGroup("pw");
        // The later sign-in gives a user who is not yet a member, as the membership checks in
        // these tests show.
        signedIn();

        // The code as typed, with spaces around it.
        join(" " + group.groupCode + " ", "pw");
        Intent opened = nextStartedActivity();
        assertEquals(GroupHolderActivity.class, started(opened));
        assertEquals(group.groupId, opened.getIntExtra(GroupHolderActivity.ARG_GROUP_ID, -1));
        // The membership record keeps the sharing choice made on the confirm screen.
        assertTrue(group.members.get(SessionState.currentUser.userId).get("IsSharePhoneEnabled").getAsBoolean());
    }

    @Test
    public void anUnknownCodeAWrongPasswordAndABanEachShowTheirAlert() throws Exception {
        signedIn();
        StubServer.Group group = createGroup("pw");
        signedIn();

        BratadorPagerActivity activity = groupsTab();
        shadowOf(activity).clickMenuItem(R.id.menu_groups_join);
        waitFor(() -> groupsScreen(activity) instanceof GroupJoinFragment && groupsScreen(activity).isResumed());
        ((EditText) activity.findViewById(R.id.join_group_editText_code)).setText("nosuchcode");
        shadowOf(activity).clickMenuItem(R.id.menu_group_join);
        // An unknown code is refused at the lookup, before any password is asked for.
        assertEquals(activity.getString(R.string.join_group_invalid_code), alertText());

        BratadorPagerActivity wrong = join(group.groupCode, "guess");
        assertEquals(wrong.getString(R.string.join_group_confirm_invalid_password), alertText());
        // A wrong password leaves the user out of the group.
        assertFalse(group.members.containsKey(SessionState.currentUser.userId));

        // The ban is put straight into the server's record for the group, so even the right
        // password is refused.
        group.banned.add(SessionState.currentUser.userId);
        BratadorPagerActivity banned = join(group.groupCode, "pw");
        assertEquals(banned.getString(R.string.join_group_banned), alertText());
    }

    @Test
    public void theProfileActionOpensTheUsersOwnProfile() throws Exception {
        signedIn();
        BratadorPagerActivity activity = landing();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // The profile action is the last item in the options menu, which the title check confirms.
        android.view.MenuItem profile = menu.getItem(menu.size() - 1);
        assertEquals(activity.getString(R.string.user_profile_activity_title), profile.getTitle().toString());
        // Runs the item's action as a tap would, with no flags.
        menu.performIdentifierAction(profile.getItemId(), 0);
        assertEquals(UserProfileHolderActivity.class, started(nextStartedActivity()));
    }

    @Test
    public void timeAgoStringsGiveTheLargestWholeUnit() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A fixed instant, so every expected string is the same on each run.
        org.joda.time.DateTime now = new org.joda.time.DateTime(2026, 12, 16, 12, 0);
        assertEquals("1 second ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusSeconds(1), now));
        assertEquals("59 seconds ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusSeconds(59), now));
        // 90 seconds is one whole minute plus a remainder that is dropped, so the result is 1
        // minute.
        assertEquals("1 minute ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusSeconds(90), now));
        assertEquals("23 hours ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusHours(23), now));
        // 49 hours is 2 whole days and 1 hour, so the result is 2 days.
        assertEquals("2 days ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusHours(49), now));
        assertEquals("11 months ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusMonths(11), now));
        // 2 years and 3 months shows only the whole years.
        assertEquals("2 years ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.minusYears(2).minusMonths(3), now));
        // A time in the future counts as 0 seconds ago, not a negative age.
        assertEquals("0 seconds ago", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, now.plusMinutes(5), now));
        // A null time gives the text null instead of an error.
        assertEquals("null", com.bratador.app.TimeStampFormatter.getTimeElapsedString(context, null, now));
    }
}
