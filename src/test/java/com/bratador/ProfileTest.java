/*
 * Drives the profile screens in Robolectric against the stub server: the user's own profile, its
 * edit and password-change forms, child profiles, and another user's profile. Each test checks
 * both the views shown and what the server stored. The helpers screen and showing find the
 * fragment in R.id.container and wait until it has the wanted type and is resumed. The tests call
 * them after each menu click or tap that swaps the fragment. Edits are made by typing into fields
 * and choosing menu items, then read back from the stub's accounts, children and images. The
 * static profileController keeps the controller from the last profileOf call, so a test can pause
 * and resume that activity.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratador.cache.SessionState;
import com.bratador.exceptions.InvalidLoginDetailsException;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.screens.joining.editchild.EditChildFragment;
import com.bratador.screens.messaging.onetoone.OneToOneConversationActivity;
import com.bratador.screens.profile.AnotherUsersProfileActivity;
import com.bratador.screens.profile.UserProfileHolderActivity;
import com.bratador.screens.profile.changepw.PasswordChangeFragment;
import com.bratador.screens.profile.child.ChildProfileFragment;
import com.bratador.screens.profile.child_update.ChildUpdateFragment;
import com.bratador.screens.profile.user.UserProfileFragment;
import com.bratador.screens.profile.user_update.UserUpdateFragment;
import com.groupapp.app.R;
import com.groupapp.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProfileTest extends AppTestBase {

    /**
     * Only the fragment held in R.id.container is returned; it is null before one is added.
     */
    private static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static <T extends Fragment> T showing(FragmentActivity activity, Class<T> type) throws Exception {
        // The poll yields the fragment only once it is of the given type and resumed, and null
        // otherwise; the cast hands callers the typed fragment.
        return type.cast(waitFor(() -> type.isInstance(screen(activity)) && screen(activity).isResumed() ? screen(activity) : null));
    }

    private static UserProfileHolderActivity ownProfile() throws Exception {
        // Built with no intent extras; the helper then waits until UserProfileFragment is showing
        // before returning.
        UserProfileHolderActivity activity = Robolectric.buildActivity(UserProfileHolderActivity.class).setup().get();
        showing(activity, UserProfileFragment.class);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static java.util.Date born(int year, int month, int day) {
        // Months are zero-based as in Calendar, so callers pass constants such as Calendar.MAY.
        return new GregorianCalendar(year, month, day).getTime();
    }

    @Test
    public void theOwnProfileShowsTheDetailsChildrenAndGroups() throws Exception {
        String email = signedIn();
        // The phone is set straight on the stub account after sign-up, so it can only show up
        // through a fetch from the server.
        server.accountByEmail(email).phone = "+447700900123";
        StubServer.Group group = createGroup("pw");
        addChild("Robin", born(2018, Calendar.MAY, 1));

        UserProfileHolderActivity activity = ownProfile();
        // Waiting on the phone line first means the fetched details have arrived before the other
        // fields are read.
        waitFor(() -> text(activity, R.id.user_profile_textView_phone).equals("Phone: +447700900123"));
        assertEquals("Sam Parent", text(activity, R.id.user_profile_textView_name));
        assertEquals("Home: GU1 1AA", text(activity, R.id.user_profile_textView_home));
        assertEquals("Children (1)", text(activity, R.id.child_layout_header_textview));
        ViewGroup children = (ViewGroup) activity.findViewById(R.id.child_layout_children_linearlayout);
        // The list is framed by borders.
        assertEquals("Robin", ((TextView) children.getChildAt(1).findViewById(R.id.list_item_with_image_textView_text)).getText().toString());
        // The groups layout has no border row, so the one group is at index 0.
        ViewGroup groups = (ViewGroup) activity.findViewById(R.id.user_profile_linearLayout_groups);
        assertEquals(group.name, ((TextView) groups.getChildAt(0).findViewById(R.id.list_item_with_image_textView_text)).getText().toString());
    }

    @Test
    public void theProfileIsEditedWithANewPicture() throws Exception {
        String email = signedIn();
        UserProfileHolderActivity activity = ownProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_profile_edit);
        showing(activity, UserUpdateFragment.class);
        type(activity, R.id.join_editText_firstName, "Samuel");
        type(activity, R.id.join_editText_phone, "+447700900456");
        type(activity, R.id.join_editText_postCode, "GU2 7XH");
        // Tapping the dad option sets the role that the server account is later expected to hold
        // as ROLE_DAD.
        tap(activity.findViewById(R.id.add_family_textView_dad));

        // A photo that can't be saved where the upload reads it is refused, not uploaded.
        activity.findViewById(R.id.join_imageView_profile).performClick();
        Intent chooser = nextStartedActivity();
        // The camera intent is the chooser's first initial intent, and its EXTRA_OUTPUT uri is the
        // file the app expects the photo in.
        android.net.Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File picked = java.io.File.createTempFile("picked", ".jpg");
        writePhoto(picked.getPath());
        java.io.File target = new java.io.File(output.getPath());
        // The output file is replaced by a directory of the same name so that the photo cannot be
        // written there; both delete and mkdir must succeed for the setup to count.
        assertTrue(target.delete() && target.mkdir());
        // A gallery result pointing at a real jpeg is delivered, and with the target blocked the
        // could-not-select-photo alert is expected.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        assertEquals(activity.getString(R.string.global_couldNotSelectPhoto), alertText());

        // A second try uses the full take-and-upload helper before saving.
        activity.findViewById(R.id.join_imageView_profile).performClick();
        takePhotoAndUpload(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_profile_edit_save);

        showing(activity, UserProfileFragment.class);
        // Save returns to the profile, and waiting on the new name confirms that the details were
        // refreshed.
        waitFor(() -> text(activity, R.id.user_profile_textView_name).equals("Samuel Parent"));
        StubServer.Account account = server.accountByEmail(email);
        assertEquals("GU2 7XH", account.postCode);
        assertEquals("+447700900456", account.phone);
        assertEquals("ROLE_DAD", account.role);
        // The stub must hold an image under the account's new profile image key.
        assertNotNull(server.image(account.profileImage));
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheRightOldOneAndAMatchingRepeat() throws Exception {
        String email = signedIn();
        UserProfileHolderActivity activity = ownProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_profile_edit);
        showing(activity, UserUpdateFragment.class);
        activity.findViewById(R.id.user_profile_change_password).performClick();
        showing(activity, PasswordChangeFragment.class);

        // Each row holds the old password, new password, repeat, and expected alert: too short
        // against a minimum of 6 characters, a repeat that does not match, and a wrong old
        // password.
        String[][] attempts = {
                {"secret1", "new", "new", String.format(activity.getString(R.string.join_invalidPassword), 6)},
                {"secret1", "newsecret", "other1", activity.getString(R.string.password_change_must_match)},
                {"wrong1", "newsecret", "newsecret", activity.getString(R.string.password_change_invalid_orig_pass)},
        };
        // Fields keep what was typed between attempts, so each row retypes all three.
        for (String[] attempt : attempts) {
            type(activity, R.id.pwchange_editText_original_password, attempt[0]);
            type(activity, R.id.pwchange_editText_password, attempt[1]);
            type(activity, R.id.pwchange_editText_password_verify, attempt[2]);
            shadowOf(activity).clickMenuItem(R.id.menu_password_change);
            assertEquals(attempt[3], alertText());
        }
        // Only the old password is retyped; the new and repeat fields still hold newsecret from
        // the last row, so this submit is valid.
        type(activity, R.id.pwchange_editText_original_password, "secret1");
        shadowOf(activity).clickMenuItem(R.id.menu_password_change);
        // A successful change returns to the update form.
        showing(activity, UserUpdateFragment.class);

        // Neither password was written to the log.
        assertFalse(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("newsecret") || log.msg.contains("wrong1")));

        // The new password must sign in without throwing; the old one must throw
        // InvalidLoginDetailsException, and reaching the AssertionError means it did not.
        LoginHelper.loginWithEmail(email, "newsecret");
        try {
            LoginHelper.loginWithEmail(email, "secret1");
            throw new AssertionError("The old password still signs in");
        } catch (InvalidLoginDetailsException expected) {
            // The old password is refused.
        }
    }

    @Test
    public void aChildsProfileIsShownEditedAndDeleted() throws Exception {
        signedIn();
        // addChild returns the child's server id, which is used later to read and check the stored
        // record.
        int childId = addChild("Robin", born(2018, Calendar.MAY, 1));
        UserProfileHolderActivity activity = ownProfile();
        ViewGroup children = (ViewGroup) activity.findViewById(R.id.child_layout_children_linearlayout);
        // A count above 1 is needed because index 0 is a border row; index 1 is the first child.
        waitFor(() -> children.getChildCount() > 1);
        children.getChildAt(1).performClick();

        showing(activity, ChildProfileFragment.class);
        waitFor(() -> text(activity, R.id.child_profile_textView_name).contains("Robin"));
        // Its parent sees the date of birth, and the age only shows to others.
        assertTrue(text(activity, R.id.child_profile_textView_dob).contains("2018"));
        // The parent's layout has no age view at all, so findViewById returns null.
        assertEquals(null, activity.findViewById(R.id.child_profile_textView_age));
        assertEquals("Family (1)", text(activity, R.id.child_profile_textView_family));

        shadowOf(activity).clickMenuItem(R.id.menu_child_profile_edit);
        showing(activity, ChildUpdateFragment.class);
        type(activity, R.id.child_update_editText_name, "Robyn");
        // Calendar.MARCH is zero-based, and the date is expected to be stored as 2017-03-03.
        pickDate(activity, R.id.child_update_editText_dob, 2017, Calendar.MARCH, 3);
        tap(activity.findViewById(R.id.child_update_girl_radiobutton));
        activity.findViewById(R.id.child_update_imageView_profile).performClick();
        takePhotoAndUpload(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_child_update);
        showing(activity, ChildProfileFragment.class);
        com.google.gson.JsonObject stored = server.children.get(childId);
        // The child's JSON record on the stub is polled until FirstName shows the new name, and
        // then its date, role and image are checked.
        waitFor(() -> "Robyn".equals(stored.get("FirstName").getAsString()));
        // Only the prefix is compared because the stored value may carry more than the date.
        assertTrue(stored.get("DateOfBirth").getAsString().startsWith("2017-03-03"));
        assertEquals("ROLE_DAUGHTER", stored.get("Role").getAsString());
        assertNotNull(server.image(stored.get("ImageUri").getAsString()));

        shadowOf(activity).clickMenuItem(R.id.menu_child_profile_edit);
        showing(activity, ChildUpdateFragment.class);
        shadowOf(activity).clickMenuItem(R.id.menu_child_delete);
        // Delete asks for confirmation; the latest alert dialog is awaited and its positive button
        // confirms.
        AlertDialog confirm = waitFor(() -> (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting finishes the holder activity, and the child's id must then be gone from the
        // server's map.
        waitFor(() -> activity.isFinishing());
        assertFalse(server.children.containsKey(childId));
    }

    @Test
    public void aChildIsAddedFromTheProfile() throws Exception {
        signedIn();
        UserProfileHolderActivity activity = ownProfile();
        shadowOf(activity).clickMenuItem(R.id.menu_profile_add_child);
        showing(activity, EditChildFragment.class);
        type(activity, R.id.edit_child_editText_name, "Kim");
        pickDate(activity, R.id.edit_child_editText_dob, 2019, Calendar.JUNE, 9);
        ((android.widget.RadioGroup) activity.findViewById(R.id.edit_child_boygirl_radiogroup)).check(R.id.edit_child_boy_radiobutton);
        activity.findViewById(R.id.edit_child_button_addPhoto).performClick();
        takePhoto(activity);

        // A failed upload leaves Save enabled, to try again.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        // With dialogs cleared just before, the alert read below comes from this failed save; the
        // finally block restores the server even if the assertion fails.
        server.down = true;
        try {
            android.view.MenuItem save = shadowOf(activity).getOptionsMenu().findItem(R.id.child_edit_save);
            // Save is sent through the activity's menu callback using the item found in its
            // options menu.
            activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, save);
            assertEquals(activity.getString(R.string.global_errorMessage), alertText());
        } finally {
            server.down = false;
        }
        // The menu is read again after the failure, and the Save item found there must be enabled
        // for the retry.
        android.view.MenuItem again = waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.child_edit_save));
        assertTrue(again.isEnabled());
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, again);

        showing(activity, UserProfileFragment.class);
        waitFor(() -> "Children (1)".equals(text(activity, R.id.child_layout_header_textview)));
        // The new child is found by its ParentId matching the current user; Optional.get throws if
        // there is no such child.
        com.google.gson.JsonObject child = server.children.values().stream()
                .filter(c -> c.get("ParentId").getAsInt() == SessionState.currentUser.userId).findFirst().get();
        // The boy option was checked, so the stored role is ROLE_SON.
        assertEquals("ROLE_SON", child.get("Role").getAsString());
        assertNotNull(server.image(child.get("ImageUri").getAsString()));
    }

    /**
     * Set by each profileOf call and used afterwards to pause and resume that same activity;
     * activities built directly in a test leave it untouched.
     */
    private static org.robolectric.android.controller.ActivityController<AnotherUsersProfileActivity> profileController;

    private static AnotherUsersProfileActivity profileOf(int userId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnotherUsersProfileActivity.class)
                .putExtra(AnotherUsersProfileActivity.ARG_USER_ID, userId);
        // setup creates, starts and resumes the activity so that its fragment can load.
        profileController = Robolectric.buildActivity(AnotherUsersProfileActivity.class, intent).setup();
        AnotherUsersProfileActivity activity = profileController.get();
        showing(activity, UserProfileFragment.class);
        return activity;
    }

    @Test
    public void anotherUsersProfileShowsTheirChildrenAndLeadsToMessagesAndReports() throws Exception {
        String sam = signedIn("Sam");
        StubServer.Group group = createGroup("pw");
        signedIn("Alice");
        joinGroup(group, "pw");
        // The child is added while Alice is signed in, so it belongs to her.
        addChild("Robin", born(2018, Calendar.MAY, 1));
        // Alice's id is read before the session switches back to Sam.
        int alice = SessionState.currentUser.userId;
        signIn(sam);

        AnotherUsersProfileActivity activity = profileOf(alice);
        waitFor(() -> "Alice Parent".equals(text(activity, R.id.user_profile_textView_name)));
        waitFor(() -> "Children (1)".equals(text(activity, R.id.child_layout_header_textview)));
        // Here Alice joined without the extra true argument and the call button stays gone; the
        // next test joins with true and sees it.
        assertEquals(View.GONE, activity.findViewById(R.id.user_profile_button_call).getVisibility());
        // Coming back to the profile adds no more space to it.
        ViewGroup body = (ViewGroup) activity.findViewById(R.id.user_profile_linearLayout_body);
        // Counted before a pause and resume and compared after; a resume that added views again
        // would raise the count.
        int parts = body.getChildCount();
        profileController.pause().resume();
        assertEquals(parts, body.getChildCount());

        tap(activity.findViewById(R.id.user_profile_button_message));
        Intent message = nextStartedActivity();
        // The message button starts the conversation screen with Alice's id; -1 is only the
        // default for a missing extra.
        assertEquals(OneToOneConversationActivity.class, started(message));
        assertEquals(alice, message.getIntExtra(OneToOneConversationActivity.ARG_USER_ID, -1));

        shadowOf(activity).clickMenuItem(R.id.menu_profile_report);
        // The report item starts a chooser, and the intent it wraps in EXTRA_INTENT carries a
        // subject naming the user.
        Intent report = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Reporting Alice Parent", report.getStringExtra(Intent.EXTRA_SUBJECT));

        // Her child opens with the name and age, but not the date of birth.
        ((ViewGroup) activity.findViewById(R.id.child_layout_children_linearlayout)).getChildAt(1).performClick();
        showing(activity, ChildProfileFragment.class);
        waitFor(() -> text(activity, R.id.child_profile_textView_name).contains("Robin"));
        // The expected age is the whole years from 1 May 2018 to today, so it follows the run
        // date; LocalDate months count from 1, so 5 is the same May as Calendar.MAY above.
        int age = java.time.Period.between(java.time.LocalDate.of(2018, 5, 1), java.time.LocalDate.now()).getYears();
        assertEquals("Age: " + age, text(activity, R.id.child_profile_textView_age));
        // The other user's layout has no date-of-birth view, so findViewById returns null.
        assertEquals(null, activity.findViewById(R.id.child_profile_textView_dob));
    }

    @Test
    public void anotherUserSeesOnlyWhatIsSharedAndNothingWithoutAGroup() throws Exception {
        String sam = signedIn("Sam");
        StubServer.Group group = createGroup("pw");
        String alice = signedIn("Alice");
        // Alice's phone is set on the stub so that the call button has a number to share.
        server.accountByEmail(alice).phone = "+447700900777";
        int aliceId = SessionState.currentUser.userId;
        // This join passes true as a third argument; afterwards Sam sees Alice's call button,
        // while the email button stays gone.
        joinGroup(group, "pw", true);

        signIn(sam);
        AnotherUsersProfileActivity shared = profileOf(aliceId);
        waitFor(() -> shared.findViewById(R.id.user_profile_button_call).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shared.findViewById(R.id.user_profile_button_email).getVisibility());
        shown(shared.findViewById(R.id.user_profile_button_message));

        signedIn("Carol");
        // Carol shares no group with Alice; the fragment class and its arguments go straight into
        // the intent, with a fallback name under ARG_NAME_FOR_WHEN_403.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnotherUsersProfileActivity.class)
                .putExtra("fragment", UserProfileFragment.class.getName());
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("id", aliceId);
        args.putString(UserProfileFragment.ARG_NAME_FOR_WHEN_403, "Alice P.");
        intent.putExtra("fragment_args", args);
        AnotherUsersProfileActivity blocked = Robolectric.buildActivity(AnotherUsersProfileActivity.class, intent).setup().get();
        showing(blocked, UserProfileFragment.class);
        // The whole button bar is hidden, and the name shown is the supplied fallback, Alice P.,
        // not fetched details.
        waitFor(() -> blocked.findViewById(R.id.user_profile_linearLayout_buttonBar).getVisibility() == View.GONE);
        assertEquals("Alice P.", text(blocked, R.id.user_profile_textView_name));
    }

    @Test
    public void aProfileNamingNoUserWithNoOneSignedInGoesToTheWelcomeScreen() throws Exception {
        // No sign-in step runs in this test and no fragment args are given, so no user id is
        // passed; the first activity started must be WelcomeActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnotherUsersProfileActivity.class)
                .putExtra("fragment", UserProfileFragment.class.getName());
        Robolectric.buildActivity(AnotherUsersProfileActivity.class, intent).setup();
        assertEquals(com.bratador.screens.welcome.WelcomeActivity.class, started(nextStartedActivity()));
    }
}
