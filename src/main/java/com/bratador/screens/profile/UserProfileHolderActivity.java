/*
 * Hosts the signed-in user's own profile and its edit screens in one fragment container. Most
 * navigation callbacks push a new fragment onto the back stack with slide animations, and the
 * success callbacks pop it again. Saving a new child starts ChildrenAddService, and the result
 * comes back as Otto events to the @Subscribe methods. Those events are delivered only while the
 * activity is registered, between onResume and onPause. The action bar title and the menu follow
 * whichever fragment fills the container.
 */
package com.bratador.screens.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.models.Child;
import com.bratador.models.User;
import com.bratador.screens.joining.SaveChildCallbacks;
import com.bratador.screens.joining.editchild.EditChildFragment;
import com.bratador.screens.profile.changepw.PasswordChangeFragment;
import com.bratador.screens.profile.child.ChildProfileFragment;
import com.bratador.screens.profile.child_update.ChildUpdateFragment;
import com.bratador.screens.profile.user.UserProfileFragment;
import com.bratador.screens.profile.user_update.UserUpdateFragment;
import com.bratador.services.children.ChildrenAddService;
import com.squareup.otto.Subscribe;

public class UserProfileHolderActivity extends BaseActivity implements
        UserProfileCallbacks, UserProfileMainScreenCallbacks, SaveChildCallbacks {
    public static final String TAG = UserProfileHolderActivity.class
            .getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.profile_activity);
        // On a restore, the || short-circuits and the intent is not consulted, and the inner check
        // adds nothing because the fragment manager brings back its own fragments. On a fresh
        // start, the own profile is shown only when the intent named no fragment.
        if (savedInstanceState != null
                || !AndroidUtils.gotoFragmentFromIntent(
                getSupportFragmentManager(), getIntent())) {

            if (savedInstanceState == null) {
                // SessionState.currentUser must already be set when this activity starts fresh, or
                // this line throws.
                gotoUserFragment(SessionState.currentUser.userId, false);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean createOptionsMenuWasSuccessful;
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // The title rule is the same as in setTitleForCurrentFragment, applied again each time the
        // menu is rebuilt.
        if (currentFragment != null
                && currentFragment instanceof HasTitle) {
            HasTitle hasTitle = (HasTitle) currentFragment;
            String title = hasTitle.getFragmentOrActivityTitle();

            if (title != null) {
                getActionBar().setTitle(title);
            }
        }

        // Each fragment type picks its own menu resource. A null or unlisted fragment, such as the
        // EditChildFragment from gotoAddChild, gets the base class menu.
        if (currentFragment instanceof UserProfileFragment) {
            createOptionsMenuWasSuccessful = true;
            getMenuInflater().inflate(R.menu.profile, menu);
        } else if (currentFragment instanceof UserUpdateFragment) {
            getMenuInflater().inflate(R.menu.profile_edit, menu);
            createOptionsMenuWasSuccessful = true;
        } else if (currentFragment instanceof ChildProfileFragment) {
            getMenuInflater().inflate(R.menu.child_profile, menu);
            createOptionsMenuWasSuccessful = true;
        } else if (currentFragment instanceof PasswordChangeFragment) {
            getMenuInflater().inflate(R.menu.password_change, menu);
            createOptionsMenuWasSuccessful = true;
        } else if (currentFragment instanceof ChildUpdateFragment) {
            getMenuInflater().inflate(R.menu.child_update, menu);
            createOptionsMenuWasSuccessful = true;
        } else {
            createOptionsMenuWasSuccessful = super.onCreateOptionsMenu(menu);
        }

        return createOptionsMenuWasSuccessful;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean topBarItemMenuSelectionWasSuccessful;
        switch (item.getItemId()) {

            case android.R.id.home:
                // With a back entry, home pops one fragment and reports the item as handled
                // without calling the base class.
                if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                    getSupportFragmentManager().popBackStack();
                    topBarItemMenuSelectionWasSuccessful = true;
                    break;
                }
                finish();
                // falls through to the default handling
            default:
                // Both a finished home tap and every other item take their result from the base
                // class.
                topBarItemMenuSelectionWasSuccessful = super.onOptionsItemSelected(item);
                break;
        }

        return topBarItemMenuSelectionWasSuccessful;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getEventBus().register(this);
        // The listener re-applies the title after every push or pop, because onCreateOptionsMenu
        // sets it only when the menu is built.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){

            @Override
            public void onBackStackChanged() {
                setTitleForCurrentFragment();
            }
        });
    }

    /**
     * Same null handling as the title code in onCreateOptionsMenu: a non-HasTitle fragment or a
     * null title leaves the title unchanged.
     */
    public void setTitleForCurrentFragment(){
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.container);
        if (currentFragment instanceof HasTitle) {
            HasTitle hasTitle = (HasTitle) currentFragment;
            String title = hasTitle.getFragmentOrActivityTitle();

            if (title != null) {
                getActionBar().setTitle(title);
            }
        }
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void gotoChildFragment(int childId) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ChildProfileFragment childProfileFragment = new ChildProfileFragment();
        Bundle args = new Bundle();

        // Unlike the other profile activity, the id is stored with putInt under the same "childId"
        // key.
        args.putInt("childId", childId);
        childProfileFragment.setArguments(args);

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
        UserProfileFragment userProfileFragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putInt("id", userId);
        userProfileFragment.setArguments(args);
        FragmentTransaction fragmentTrans = getSupportFragmentManager()
                .beginTransaction();
        // Only a pushed profile is animated and given a back entry. The root profile, or one
        // replacing an edited screen, is swapped in silently.
        if (addToBackStack) {
            fragmentTrans
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_out_left, R.anim.slide_in_left,
                            R.anim.slide_out_right).addToBackStack(
                            UserProfileFragment.class.getSimpleName());
        }

        fragmentTrans.replace(R.id.container, userProfileFragment).commit();
    }

    @Override
    public void gotoEditUserFragment(User user) {
        UserUpdateFragment userUpdateFragment = new UserUpdateFragment();

        Bundle args = new Bundle();
        // putSerializable requires User to be Serializable. The edit fragment reads the user back
        // under the key "user".
        args.putSerializable("user", user);
        userUpdateFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .addToBackStack(UserUpdateFragment.class.getSimpleName())
                .replace(R.id.container, userUpdateFragment).commit();
    }

    @Override
    public void gotoAddChild(){
        EditChildFragment fragment = new EditChildFragment();
        Bundle args = new Bundle();
        // A new, empty Child is passed as "profile". Saving it arrives back here through
        // onSaveChild.
        args.putSerializable("profile", new Child());
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .addToBackStack(EditChildFragment.class.getSimpleName())
                .replace(R.id.container, fragment).commit();
    }

    @Override
    public void onEditUserSuccess() {
        // The pop and the replace are both queued on the fragment manager and run in that order.
        // The edit screen is removed first, and then a newly created profile fragment, with no
        // back entry, replaces the current profile.
        getSupportFragmentManager().popBackStack();
        gotoUserFragment(SessionState.currentUser.userId, false);
    }

    @Override
    public void onChildDeleted() {
        // Deleting a child closes the whole activity rather than popping back to a profile of a
        // child that no longer exists.
        finish();
    }

    @Override
    public void onSaveChild(Child child) {
        // Progress starts here and is stopped by either result event. The child is sent as a
        // one-element array with the current session token.
        onProgressStart();
        ChildrenAddService service = new ChildrenAddService();
        service.fetch(SessionState.sessionToken, new Child[]{child});
    }

    @Override
    public void onProfileImagePress(User user) {
        if (user != null) {
            gotoEditUserFragment(user);
        }
    }

    @Override
    public void reportUser(User user) {

    }

    @Subscribe
    public void onChildrenAdded(ChildrenAddService.ChildrenAdded success) {
        // Handles a successful save: when the add screen sits on the back stack, it pops it and
        // shows a fresh own profile. When the add screen is the root, with an empty stack, the
        // activity finishes instead.
        onProgressStop();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            gotoUserFragment(SessionState.currentUser.userId, false);
        }else{
            finish();
        }

    }

    @Subscribe
    public void onChildrenAddedError(ChildrenAddService.ChildrenAddedError error) {
        // On failure, the add screen stays in place, and the generic popup is given the response
        // code.
        onProgressStop();
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), this);
    }

    @Override
    public void gotoChildEditFragment(Child child) {
        ChildUpdateFragment childUpdateFragment = new ChildUpdateFragment();

        Bundle args = new Bundle();
        // The child is serialized under "child" for the update fragment, and onEditChildSuccess
        // later pops back to the previous screen.
        args.putSerializable("child", child);

        childUpdateFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .addToBackStack(ChildUpdateFragment.class.getSimpleName())
                .replace(R.id.container, childUpdateFragment).commit();
    }

    @Override
    public void gotoChangePassword(User user) {
        PasswordChangeFragment passwordChangeFragment = new PasswordChangeFragment();

        Bundle args = new Bundle();

        // The password screen gets an empty argument bundle, and onPasswordChanged pops it off the
        // back stack.
        passwordChangeFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .addToBackStack(PasswordChangeFragment.class.getSimpleName())
                .replace(R.id.container, passwordChangeFragment).commit();
    }

    @Override
    public void onEditChildSuccess(int childId) {
        // Pops one entry, returning from ChildUpdateFragment to the screen beneath it, usually the
        // child profile.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPasswordChanged(){
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onChildFetchError() {
        // Same dialog as in the other profile activity. The button pops one back entry, or
        // finishes the activity when there is none.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile_no_connection_title));
        builder.setMessage(
                getString(R.string.profile_no_connection_message))
                .setCancelable(true).setPositiveButton(
                getString(R.string.profile_no_connection_okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (getSupportFragmentManager().getBackStackEntryCount()>0){
                            getSupportFragmentManager().popBackStack();
                        }else{
                            finish();
                        }
                    }
                }).show();
    }
}
