/*
 * Takes a group code typed by the user, rejects it if blank, and asks GroupFetchByCodeService to
 * look it up with the session token, while a busy flag blocks repeat requests. The outcome comes
 * back on the app's event bus, to which this fragment is registered only between onResume and
 * onPause. Both @Subscribe handlers stop the progress indicator, clear the busy flag and rebuild
 * the options menu. On success the group and trimmed code go to the parent fragment's
 * GroupsCallbacks. On failure an alert chosen by the HTTP response code is shown.
 */
package com.bratador.screens.groups.join;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.screens.groups.GroupsCallbacks;
import com.bratador.services.group.GroupFetchByCodeService;
import com.squareup.otto.Subscribe;

/**
 * Looks up a group by its code and, if found, passes it on to the join confirmation.
 */
public class GroupJoinFragment extends PareAppFragment implements HasTitle {
    private EditText mGroupCode;
    private GroupsCallbacks mCallbacks;
    /**
     * Set to true when a lookup is sent and back to false when either result event arrives; while
     * true, join taps do nothing.
     */
    private boolean _isLoadGroupInProgress = false;
    public GroupJoinFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callbacks are taken from the parent fragment, so this fragment only works as a child of
        // a fragment implementing GroupsCallbacks; any other host makes attaching throw.
        if (!(getParentFragment() instanceof GroupsCallbacks)) {
            throw new RuntimeException("Activity needs to implement activity's callbacks");
        }

        mCallbacks = (GroupsCallbacks) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the join item appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_join_fragment, container, false);
        mGroupCode = (EditText) rootView.findViewById(R.id.join_group_editText_code);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.group_join, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_group_join) {
            // Disabled at once so a double tap cannot fire twice; the item becomes usable again
            // only when the menu is rebuilt, on a validation error or on a lookup result.
            item.setEnabled(false);
            onJoinButtonClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A lookup result posted while this fragment is paused is kept by the app's bus and
        // delivered here on register.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    public String getGroupCode() {
        // Trimmed, so " AB12 " is looked up as "AB12" and a whitespace-only entry counts as empty.
        return mGroupCode.getText().toString().trim();
    }

    public void setIsLoadGroupInProgress(boolean isInProgress) {
        _isLoadGroupInProgress = isInProgress;
    }

    private void onJoinButtonClick() {
        // A tap while a lookup is pending is ignored, and the menu item stays disabled until the
        // result rebuilds the menu.
        if (!_isLoadGroupInProgress) {
            String error = getFormValidationError();
            if (error == null) {
                startJoinGroupProcess();
            } else {
                // Rebuilds the menu so the join item disabled on tap is enabled again before the
                // error is shown.
                getActivity().supportInvalidateOptionsMenu();
                SimpleAlertDialog.Show(error, getActivity());
            }
        }
    }

    private String getFormValidationError() {
        String error = null;
        // The only check is that the trimmed code is non-empty; its format is left to the server.
        if (getGroupCode().length() == 0) {
            error = getString(R.string.join_group_invalidFormat);
        }
        return error;
    }

    private void startJoinGroupProcess() {
        ((BaseActivity) getActivity()).onProgressStart();
        setIsLoadGroupInProgress(true);
        AndroidUtils.hideKeyboard(mGroupCode);
        // The outcome is delivered on the event bus and handled by getGroup or getGroupError.
        new GroupFetchByCodeService(new GroupFetchByCodeService.JoinGroupByCode()).fetch(SessionState.sessionToken, getGroupCode());
    }

    @Subscribe
    public void getGroup(GroupFetchByCodeService.JoinGroupByCode group) {
        ((BaseActivity) getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        setIsLoadGroupInProgress(false);
        // The trimmed code, as it was looked up.
        mCallbacks.gotoConfirmJoin(group.getGroup(), getGroupCode());
    }

    @Subscribe
    public void getGroupError(GroupFetchByCodeService.GroupByCodeError error) {
        ((BaseActivity) getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        setIsLoadGroupInProgress(false);
        // 404 shows the invalid-code text, 403 the invalid-password text and 409 the banned text;
        // any other code, such as 500, gets the generic error message.
        switch (error.getResponseCode()) {
            case 404:
                SimpleAlertDialog.Show(getString(R.string.join_group_invalid_code), getActivity());
                break;
            case 403:
                SimpleAlertDialog.Show(getString(R.string.join_group_confirm_invalid_password), getActivity());
                break;
            case 409:
                SimpleAlertDialog.Show(getString(R.string.join_group_banned), getActivity());
                break;
            default:
                SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
                break;
        }
    }

    @Override
    public String getFragmentOrActivityTitle() {
        return getString(R.string.app_name);
    }
}
