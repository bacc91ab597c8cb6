/*
 * Hosts the group screens in a single container, and onCreate picks the first screen from the
 * launch intent. If a Group is passed in, the pager opens when a feed message also came in and the
 * dashboard opens otherwise. If only a group id is passed in, the group is fetched and the screen
 * is chosen when getGroup or getGroupError receives the result over the event bus. Fragments then
 * navigate through GroupCallbacks, which replaces the container and mostly pushes a back-stack
 * entry, while Up pops child entries first, then this activity's, and finally finishes. Bus
 * subscriptions exist only between onResume and onPause.
 */
package com.bratador.screens.group;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.models.Message;
import com.bratador.networking.helpers.UserHelper;
import com.bratador.screens.group.dashboard.GroupDashboardFragment;
import com.bratador.screens.group.feed.GroupFeedFragment;
import com.bratador.screens.group.invite.InviteOtherMeansFragment;
import com.bratador.screens.group.reply.GroupPostReplyFragment;
import com.bratador.screens.group.settings.GroupSettingsFragment;
import com.bratador.services.group.GroupService;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class GroupHolderActivity extends BaseActivity implements GroupCallbacks, GroupSettingsFragment.OnLeaveGroup {
    private static String TAG = GroupHolderActivity.class.getSimpleName();
    public static String ARG_GROUP_ID = "groupId";
    public static final String ARG_SHOW_WELCOME_TEXT = "arg_show_welcome_text";
    /**
     * Set by the first shouldShowWelcomeText call and kept across recreation under "dontshow", so
     * the intent's welcome flag is honoured at most once.
     */
    private boolean mDoNotShowWelcomeMessageAgain;
    /**
     * Feed message taken from the intent's "message" extra, or null. When it is set, the first
     * screen is the pager showing it instead of the dashboard.
     */
    private Feed.FeedMessage mMessage;
    private String mShouldUpdateImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.d(TAG, "onCreate()");
        // Window features have to be requested before any content is set, which is why this runs
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgress(Window.PROGRESS_START);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.group_activity);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Read first, because both the Group-extra branch below and the later getGroup result
        // depend on mMessage.
        setFeedMessageIfExists();
        Intent intent = getIntent();
        // With a Group already in the intent, the first screen can be shown without waiting for
        // the network.
        if (intent.hasExtra("mGroup")) {
            Group group = (Group) intent.getSerializableExtra("mGroup");
            // Fragments are added only on a fresh start. After recreation the fragment manager
            // restores the container itself, and adding again would place a second fragment over
            // it.
            if ((savedInstanceState == null) && mMessage != null) {
                gotoPagerFragment(group, mMessage, false, false);
            } else if (savedInstanceState == null) {
                gotoDashboard(group, shouldShowWelcomeText());
            }
        } else if (savedInstanceState == null) {
            onProgressStart();
            // Only the id is known here, and -1 is sent when the extra is absent. The result comes
            // back on the bus as GroupForGotoGroups or GroupError.
            int groupId = intent.getIntExtra(ARG_GROUP_ID, -1);
            new GroupService(new GroupService.GroupForGotoGroups()).fetch(SessionState.sessionToken, groupId);
        }


    }

    private void setFeedMessageIfExists() {
        if (getIntent() != null && getIntent().hasExtra("message")) {
            final Serializable extra = getIntent().getSerializableExtra("message");
            if (extra instanceof Feed.FeedMessage) {
                mMessage = (Feed.FeedMessage) extra;
            }
        }
    }

    /**
     * Replaces the container without a back-stack entry, so the dashboard is the root screen and
     * Back from it leaves the activity.
     */
    private void gotoDashboard(Group group, boolean shouldShowWelcomeText) {
        GroupDashboardFragment dashFrag = new GroupDashboardFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("mGroup", group);
        arguments.putBoolean(ARG_SHOW_WELCOME_TEXT, shouldShowWelcomeText);
        dashFrag.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, dashFrag).commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the @Subscribe methods below receive events only
        // while this activity is resumed.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        android.util.Log.d(TAG, "onPause()");
        // Unregistered before super.onPause to mirror onResume. The model cache is then saved
        // every time the activity leaves the foreground.
        App.getEventBus().unregister(this);
        super.onPause();
        ModelCache.persistInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search delivered to the running activity goes to the pager, which is found by the tag
        // that gotoPagerFragment gives it.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            GroupPagerFragment pagerFrag = (GroupPagerFragment) getSupportFragmentManager().findFragmentByTag(GroupPagerFragment.class.getSimpleName());
            pagerFrag.filterMembersList(query);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity does not offer the welcome text a second time.
        outState.putBoolean("dontshow", mDoNotShowWelcomeMessageAgain);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mDoNotShowWelcomeMessageAgain = savedInstanceState.getBoolean("dontshow");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs whenever the options menu is built, so the action bar title follows whichever
        // fragment is in the container.
        setTitleForCurrentFragment();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up is handled in three tiers: an entry in the shown fragment's child manager is popped
     * first, then one in this activity's manager, and only when both are empty does the activity
     * finish. Every other item returns false and is left to other handlers; the result of the
     * super call is ignored.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                if (frag != null && frag.getChildFragmentManager() != null && frag.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    frag.getChildFragmentManager().popBackStack();
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                break;
            }
            default:
                consumed = false;
        }
        return consumed;
    }


    /**
     * The title changes only if the container's fragment implements HasTitle and returns non-null;
     * otherwise the action bar keeps its current title.
     */
    public void setTitleForCurrentFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof HasTitle) {
            String title = ((HasTitle) current).getFragmentOrActivityTitle();
            if (title != null) {
                getActionBar().setTitle(title);
            }
        }
    }

    /**
     * Pushes the compose screen with a back-stack entry, sliding in from the bottom, so
     * onReplyToMessage can later pop it to return to the previous screen.
     */
    public void gotoPost(Group group) {
        android.util.Log.d(TAG, "gotoPost()");

        GroupPostFragment postFrag = new GroupPostFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("mGroup", group);
        postFrag.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
                .addToBackStack(GroupPostFragment.class.getSimpleName())
                .replace(R.id.container, postFrag)
                .commit();

    }

    /**
     * Opens the reply screen for one message as a back-stack entry, so Back or Up returns to the
     * screen it was opened from.
     */
    public void gotoReply(Message message) {
        android.util.Log.d(TAG, "gotoPost()");

        GroupPostReplyFragment postReplyFrag = new GroupPostReplyFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(GroupPostReplyFragment.ARG_MESSAGE, message);
        postReplyFrag.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
                .addToBackStack(GroupPostReplyFragment.class.getSimpleName())
                .replace(R.id.container, postReplyFrag)
                .commit();
    }


    @Override
    public void onReplyToMessage() {

        // returning from making a post
        getSupportFragmentManager().popBackStack();

        // now in the next runloop, get current GroupFeedFragment, and set selection to zero

        findViewById(R.id.container).post(new Runnable() {
            @Override
            public void run() {
                // The pop above is queued rather than immediate, hence the posted Runnable. The
                // pager is looked up by the tag set in gotoPagerFragment.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(GroupPagerFragment.class.getSimpleName());
                // we might not be viewing the pager fragment at all
                if (fragment != null && fragment instanceof GroupPagerFragment) {
                    GroupPagerFragment pagerFrag = (GroupPagerFragment) fragment;
                    GroupFeedFragment feedFrag = pagerFrag.getFeedFragment();
                    if (feedFrag != null && feedFrag.mListView != null) {
                        // Scrolls the feed list back to its first row.
                        feedFrag.mListView.setSelection(0);
                    }

                }
            }
        });
    }

    /**
     * A Group extra takes precedence over the id extra, and with neither, or with no extras at
     * all, the result is false. For example, an intent carrying only groupId 7 matches
     * isOnGroupId(7) and no other id.
     */
    public boolean isOnGroupId(int groupId) {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return false;
        } else if (getIntent().hasExtra(ARG_GROUP_ID) || getIntent().hasExtra("mGroup")) {
            if (getIntent().hasExtra("mGroup")) {
                Group group = (Group) getIntent().getSerializableExtra("mGroup");
                if (group.groupId == groupId) {
                    return true;
                } else {
                    return false;
                }
            } else if (getIntent().hasExtra(ARG_GROUP_ID)) {
                int intentGroupId = getIntent().getIntExtra(ARG_GROUP_ID, -1);
                if (groupId == intentGroupId) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Does nothing unless the tagged pager is present and already has its feed fragment; otherwise
     * the feed reloads its messages from the server.
     */
    public void refreshFeed() {
        GroupPagerFragment frag = (GroupPagerFragment) getSupportFragmentManager().findFragmentByTag(GroupPagerFragment.class.getSimpleName());
        if (frag != null) {
            GroupFeedFragment feedFragment = frag.getFeedFragment();
            if (feedFragment != null) {
                feedFragment.refreshMessagesFromServer();
            }
        }
    }

    /**
     * Result of the fetch started in onCreate. As on the Group-extra path in onCreate, the pager
     * is the first screen and is not added to the back stack, so Up and Back close the activity.
     */
    @Subscribe
    public void getGroup(GroupService.GroupForGotoGroups result) {
        // Stops the progress indicator started in onCreate before any screen is shown.
        onProgressStop();
        android.util.Log.d(TAG, "getGroup()");
        if (mMessage != null) {
            gotoPagerFragment(result.getGroup(), mMessage, false, false);
        } else {
            gotoDashboard(result.getGroup(), shouldShowWelcomeText());
        }
    }

    /**
     * This call has a side effect. The first call with a non-null intent returns the intent's flag
     * (false if the flag is absent) and sets mDoNotShowWelcomeMessageAgain, so every later call
     * returns false. For example, a true flag gives true once, then false.
     */
    public boolean shouldShowWelcomeText() {
        Intent intent = getIntent();
        boolean showWelcomeText = false;
        if (!mDoNotShowWelcomeMessageAgain && intent != null) {
            showWelcomeText = intent.getBooleanExtra(ARG_SHOW_WELCOME_TEXT, false);
            mDoNotShowWelcomeMessageAgain = true;
        }
        return showWelcomeText;
    }

    @Subscribe
    public void getGroupError(GroupService.GroupError error) {
        onProgressStop();
        android.util.Log.d(TAG, "getGroupError()");
        AlertDialog.Builder builder = new AlertDialog.Builder(GroupHolderActivity.this);
        builder.setTitle(getString(R.string.group_no_connection_title));
        builder.setMessage(getString(R.string.group_no_connection_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.group_no_connection_okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                GroupHolderActivity.this.finish();
                            }
                        }
                ).show();
    }


    /**
     * Pushes the pager as a back-stack entry with showUsersTab false, unlike the root-screen use
     * in onCreate and getGroup.
     */
    public void gotoPagerFragment(Group group, Feed.FeedMessage message) {
        gotoPagerFragment(group, message, false, true);
    }


    public void gotoPagerFragment(Group group, Feed.FeedMessage message, boolean showUsersTab, boolean addToBackStack) {
        android.util.Log.d(TAG, "gotoPagerFragment():");


        GroupPagerFragment pagerFrag = new GroupPagerFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("mGroup", group);
        arguments.putSerializable("message", message);
        arguments.putBoolean(GroupPagerFragment.ARG_SHOW_USERS_TAB, showUsersTab);
        pagerFrag.setArguments(arguments);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Slide animations are set only when the pager is pushed; as a root screen it is placed
        // without them.
        if (addToBackStack) {
            trans.addToBackStack(GroupPagerFragment.class.getSimpleName());
            trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // The tag is set on every path so that onNewIntent, onReplyToMessage and refreshFeed can
        // find the pager with findFragmentByTag.
        trans.replace(R.id.container, pagerFrag, GroupPagerFragment.class.getSimpleName());
        trans.commit();
    }

    @Override
    public void gotoGroupSettings(int groupId, String name, String profileImage, boolean isAdmin) {
        GroupSettingsFragment settingsFragment = new GroupSettingsFragment();
        Bundle args = new Bundle();
        // The plain keys "groupId", "name" and "profile" must match the strings the settings
        // fragment reads its arguments with.
        args.putInt("groupId", groupId);
        args.putString("name", name);
        args.putString("profile", profileImage);
        args.putBoolean(GroupSettingsFragment.ARG_IS_ADMIN, isAdmin);
        settingsFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(GroupSettingsFragment.class.getSimpleName())
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container, settingsFragment)
                .commit();
    }

    @Override
    public void bannedFromGroup() {
        Toast.makeText(this, R.string.join_group_banned, Toast.LENGTH_LONG).show();
        ModelCache.getInstance().clear();

        // The refresh is a network call and so runs in doInBackground; onPostExecute runs back on
        // the main thread, where finish is called.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    UserHelper.tryRefreshCurrentUser();
                } catch (OperationFailedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finish();
            }
        }.execute();


    }


    @Override
    public void gotoInviteByEmail(Group group) {
        // Does nothing when the group or its code is null. Otherwise the subject names the group
        // and the body comes from getSMSString.
        if (group != null && group.groupCode != null) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, "Please join my GroupApp group, " + group.name);
            String body = getSMSString(group);
            email.putExtra(Intent.EXTRA_TEXT, body);
            //need this to prompts email client only
            email.setType("plain/text");
            startActivity(Intent.createChooser(email, "Please choose your email app"));
        }
    }

    @Override
    public void gotoInviteByText(Group group) {
        // From KitKat onward, a plain-text ACTION_SEND is pinned to the default SMS app when one
        // exists. Earlier versions use an sms: view intent that carries the body in the sms_body
        // extra.
        if (group != null && group.groupCode != null) {
            String body = getSMSString(group);
            Intent sendIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);  // Need to change the build to API 19
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose
                // any app that can handle this intent
                {
                    sendIntent.setPackage(defaultSmsPackageName);
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", body);
            }
            // The chooser is shown even when a package is set, so the user always confirms the
            // target app.
            startActivity(Intent.createChooser(sendIntent, "Please choose your SMS app"));
        }
    }


    /**
     * Builds the invite text from the current user's first name and surname plus the group code.
     * The password is added only when it is non-null and not blank, so a password of spaces counts
     * as none. SessionState.currentUser must be set before this is called.
     */
    public String getSMSString(Group group) {
        String body;
        if (group.password != null && group.password.trim().length() != 0) {
            body = SessionState.currentUser.firstName + " "
                    + SessionState.currentUser.surname
                    + " has invited you to join GroupApp." + "\n"
                    + "\n"
                    + "GroupApp is the secure and easy way to connect with people." +
                    " Download the app at http://download.example/download" + "\n"
                    + "\n"
                    + "To join the group you have been invited to, use the group '" + group.groupCode + "' and " +
                    "the password '" + group.password + "'. \n" + "\n"
                    + "Any questions, please contact us:  support@mail.example "
                    + "\n"
                    + "\n"
                    + "The GroupApp Team";
        } else {
            body = SessionState.currentUser.firstName + " "
                    + SessionState.currentUser.surname
                    + " has invited you to join GroupApp." + "\n"
                    + "\n"
                    + "GroupApp is the secure and easy way to connect." +
                    " Download the app at http://download.example/download" + "\n"
                    + "\n"
                    + "To join the group you have been invited to, use the group '" + group.groupCode + "'." + "\n"
                    + "\n"
                    + "Any questions, please contact us:  support@mail.example "
                    + "\n"
                    + "\n"
                    + "The GroupApp Team";
        }
        return body;
    }

    @Override
    public void gotoInviteByOtherMeans(Group group) {
        // Uses the same null guard as the other invites. The password may still be null when it is
        // passed to the invite screen.
        if (group != null && group.groupCode != null) {
            InviteOtherMeansFragment inviteFragment = new InviteOtherMeansFragment();
            Bundle bundle = new Bundle();
            bundle.putString(InviteOtherMeansFragment.ARG_GROUP_CODE, group.groupCode);
            bundle.putString(InviteOtherMeansFragment.ARG_GROUP_PASS, group.password);
            bundle.putString(InviteOtherMeansFragment.ARG_GROUP_NAME, group.name);
            bundle.putString(InviteOtherMeansFragment.ARG_GROUP_IMAGE, group.groupImage);
            inviteFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(InviteOtherMeansFragment.class.getSimpleName())
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.container, inviteFragment)
                    .commit();
        }
    }

    /**
     * Leaving the group from settings ends the whole activity, so none of that group's screens
     * remain on the stack.
     */
    @Override
    public void onLeftGroup() {
        finish();
    }
}
