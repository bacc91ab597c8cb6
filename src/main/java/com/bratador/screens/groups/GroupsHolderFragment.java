/*
 * Hosts the groups tab's own stack of screens in a child container: the list first, then the
 * create, join and confirm-join screens that the GroupsCallbacks methods push with a slide and a
 * back stack entry. The options menu and the title follow whichever screen is showing, and
 * activity results are passed down to it.
 */
package com.bratador.screens.groups;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.groupapp.app.R;
import com.bratador.app.HasTitle;
import com.bratador.models.Group;
import com.bratador.screens.groups.join.GroupJoinFragment;
import com.bratador.screens.groups.join.confirm.GroupJoinConfirmFragment;

/**
 * The groups tab: the user's groups, and the screens that create and join one, in its own
 * container.
 */
public class GroupsHolderFragment extends PareAppFragment implements GroupsCallbacks, HasTitle {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    /** The list offers create and join; the create screen's create action sends the form. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.container);
        // Other screens, such as join and confirm-join, add no items.
        if (current instanceof GroupsFragment || current instanceof GroupCreateFragment) {
            inflater.inflate(R.menu.groups, menu);
            menu.findItem(R.id.menu_groups_join).setVisible(current instanceof GroupsFragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; after a restore, the child manager already brings back the
        // screen that was showing.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.container, new GroupsFragment()).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the screen showing in the container, which must hold one; the
        // list is put there in onViewCreated.
        getChildFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void gotoConfirmJoin(Group group, String code) {
        Bundle args = new Bundle();
        args.putSerializable("mGroup", group);
        args.putString(GroupJoinConfirmFragment.groupCodeKey, code);
        GroupJoinConfirmFragment fragment = new GroupJoinConfirmFragment();
        fragment.setArguments(args);
        show(fragment);
    }

    @Override
    public void gotoCreate() {
        GroupCreateFragment fragment = new GroupCreateFragment();
        fragment.setArguments(new Bundle());
        show(fragment);
    }

    @Override
    public void gotoJoin() {
        show(new GroupJoinFragment());
    }

    @Override
    public void groupCreated() {
        // The create screen was pushed with a back stack entry, so popping it returns to the list.
        getChildFragmentManager().popBackStack();
    }

    private void show(Fragment fragment) {
        // Each push can be undone with back, which runs the reverse slide.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public String getFragmentOrActivityTitle() {
        Fragment current = getChildFragmentManager().findFragmentById(R.id.container);
        // Screens without a title of their own fall back to the app's name.
        return current instanceof HasTitle ? ((HasTitle) current).getFragmentOrActivityTitle() : getString(R.string.app_name);
    }
}
