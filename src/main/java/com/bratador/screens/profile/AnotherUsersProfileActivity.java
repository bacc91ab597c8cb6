/*
 * Shows another user's profile in one fragment container. onCreate either opens a fragment named
 * by the launching intent, through AndroidUtils.gotoFragmentFromIntent, or shows the profile for
 * the ARG_USER_ID extra. Fragments call back into the activity through the two profile callback
 * interfaces. Here only child and user navigation, reporting and the fetch-error dialog do any
 * work, and the editing callbacks are empty. The home button and the back key unwind back stacks
 * before the activity closes. The event bus registration lasts only from onResume to onPause.
 */
package com.bratador.screens.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.models.Child;
import com.bratador.models.User;
import com.bratador.screens.profile.child.ChildProfileFragment;
import com.bratador.screens.profile.user.UserProfileFragment;

/**
 * gotoChangePassword is declared in both interfaces, so this one method satisfies both.
 */
public class AnotherUsersProfileActivity extends BaseActivity implements
        UserProfileCallbacks, UserProfileMainScreenCallbacks {
    public static final String TAG = AnotherUsersProfileActivity.class
            .getSimpleName();
    /**
     * Intent extra key for the profile's user id. onCreate reads it with a default of -1 when it
     * is absent and passes that -1 on unchanged to gotoUserFragment.
     */
    public static final String ARG_USER_ID = "arg_user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. This one enables the
        // indeterminate progress indicator in the title area.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgress(0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        // Enables the up arrow, so that onOptionsItemSelected receives android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (!AndroidUtils.gotoFragmentFromIntent(
                getSupportFragmentManager(), getIntent())) {
            // The intent named no fragment: show the requested user's profile
            int userId = getIntent().getIntExtra(ARG_USER_ID, -1);
            // false keeps this first profile off the back stack. A later back press or home tap
            // therefore finds an empty stack and closes the activity.
            gotoUserFragment(userId, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean createOptionsMenuWasSuccessful;
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // The title is refreshed each time the menu is built, so it follows whichever fragment is
        // in the container at that moment.
        setFragmentTitle(currentFragment);

        // Only the user profile gets the profile_another_user menu. Any other fragment, or an
        // empty container, falls back to the base class menu.
        if (currentFragment instanceof UserProfileFragment) {
            getMenuInflater().inflate(R.menu.profile_another_user, menu);
            createOptionsMenuWasSuccessful = true;
        } else {
            createOptionsMenuWasSuccessful = super.onCreateOptionsMenu(menu);
        }

        return createOptionsMenuWasSuccessful;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base handler runs for every item, but its return value is ignored; only home is
        // reported as handled here.
        super.onOptionsItemSelected(item);

        boolean optionsSelectionMade;
        switch (item.getItemId()) {

            case android.R.id.home:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                // Home unwinds in this order: first a back stack inside the current fragment's
                // child fragment manager, then the activity's own back stack, and only when both
                // are empty does it finish. For example, a child profile opened from the user
                // profile leaves one activity entry, so home pops back to the user profile.
                if (frag!=null && frag.getChildFragmentManager() != null && frag.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    frag.getChildFragmentManager().popBackStack();
                }else if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                    getSupportFragmentManager().popBackStack();
                }else{
                    finish();
                }
                // All three branches count as handled, including the one that finishes the
                // activity.
                optionsSelectionMade = true;
                break;
            default:
                optionsSelectionMade = false;
        }

        return optionsSelectionMade;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so bus events reach this activity
        // only while it is resumed.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Unlike home, the back key looks only at the activity's back stack and ignores any child
        // fragment back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Sets the action bar title from a HasTitle fragment. A null fragment, a fragment without
     * HasTitle, or a null title leaves the current title as it is.
     */
    public void setFragmentTitle(Fragment currentFragment){
        if (currentFragment != null
                && currentFragment instanceof HasTitle) {
                HasTitle hasTitle = (HasTitle) currentFragment;
                String title = hasTitle.getFragmentOrActivityTitle();

                if (title != null) {
                    getActionBar().setTitle(title);
                }
        }
    }

    /**
     * The callbacks that edit or change the profile are left empty, because this activity only
     * views another user's profile.
     */
    @Override
    public void gotoEditUserFragment(User user) {
        // Do nothing
    }

    @Override
    public void onEditUserSuccess() {
        // Do nothing
    }

    @Override
    public void gotoChildEditFragment(Child child) {
        // Do nothing
    }

    @Override
    public void gotoChangePassword(User user){
        //Do nothing
    }

    @Override
    public void onEditChildSuccess(int childId) {
        // Do nothing
    }

    @Override
    public void gotoChildFragment(int childId) {

        // The child id is boxed and stored under "childId" with putSerializable. The transaction
        // is added to the back stack, so back and home return to the previous fragment.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ChildProfileFragment childProfileFragment = new ChildProfileFragment();

        Bundle args = new Bundle();

        args.putSerializable("childId", childId);

        childProfileFragment.setArguments(args);

        // The four animations are enter, exit, pop-enter and pop-exit. Moving forward slides the
        // new screen in from the right, and popping slides the old one back in from the left.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .addToBackStack(ChildProfileFragment.class.getSimpleName())
                .replace(R.id.container, childProfileFragment).commit();

    }

    @Override
    public void gotoUserFragment(int userId, boolean addToBackStack) {
        // The id is stored under "id". With addToBackStack false, the fragment replaces the
        // container without animation and without a back entry, as the root profile does.
        UserProfileFragment userProfileFragment = new UserProfileFragment();

        Bundle args = new Bundle();
        args.putInt("id", userId);
        userProfileFragment.setArguments(args);

        FragmentTransaction fragmentTrans = getSupportFragmentManager()
                .beginTransaction();

        if (addToBackStack) {
            fragmentTrans.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            fragmentTrans.addToBackStack(UserProfileFragment.class
                    .getSimpleName());
        }

        fragmentTrans.replace(R.id.container, userProfileFragment).commit();
    }

    @Override
    public void onChildDeleted() {
        //Do nothing
    }


    @Override
    public void onProfileImagePress(User user) {
        // Do nothing
    }

    @Override
    public void reportUser(User user) {
        // Builds an ACTION_SEND email to a fixed support recipient and lets the user pick an app
        // through a chooser. A null user does nothing. For example, firstName "First" and surname
        // "Last" give the subject "Reporting First Last".
        if (user != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            String userName = user.firstName + " " + user.surname;
            send.putExtra(Intent.EXTRA_SUBJECT, "Reporting " + userName);
            send.putExtra(Intent.EXTRA_TEXT, "I'd like to report " + userName + ".");
            send.setType("plain/text");
            startActivity(Intent.createChooser(send, "Please choose your email app"));
        }
    }

    @Override
    public void onPasswordChanged() {
        //Do nothing
    }

    @Override
    public void gotoAddChild(){
        //Do nothing
    }

    @Override
    public void onChildFetchError() {
        // The dialog is cancelable, so the back key dismisses it without navigating. Only the
        // positive button pops a back entry, or finishes the activity when the stack is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_no_connection_title));
        builder.setMessage(
                getString(R.string.profile_no_connection_message))
                .setCancelable(true).setPositiveButton(
                getString(R.string.profile_no_connection_okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // With one entry, such as a child profile over the root profile, the pop
                        // returns to the user profile. With none, the whole activity closes.
                        if (getSupportFragmentManager().getBackStackEntryCount()>0){
                            getSupportFragmentManager().popBackStack();
                        }else{
                            finish();
                        }

                    }
                }).show();
    }


}
