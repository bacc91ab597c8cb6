/*
 * Lets the user write a message for one group and post it to that group's feed. The group comes
 * from the arguments or saved state, and its name is shown as the recipient. Tapping send disables
 * the item, checks that the trimmed text is not empty, shows progress and starts the post service.
 * The outcome arrives as an event on the app's bus: success pops this screen off the back stack,
 * failure shows a network error, and both refresh the menu so send is enabled again.
 */
package com.bratador.screens.group;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Group;
import com.bratador.services.messaging.OneToOneFeedPostService;
import com.squareup.otto.Subscribe;

public class GroupPostFragment extends PareAppFragment {

    public Group mGroup;

    private GroupCallbacks mCallbacks;
    private EditText mMessage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host activity does not implement GroupCallbacks, so the
        // cast below cannot throw.
        if (!(activity instanceof GroupCallbacks)) {
            throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
        mCallbacks = (GroupCallbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments after recreation; onSaveInstanceState writes the same
        // key, so the group carries over.
        mGroup =
                (Group)
                        (savedInstanceState != null ? savedInstanceState : getArguments())
                                .getSerializable("mGroup");
        // Shows the up arrow and switches the action bar to standard navigation mode, with no tabs
        // or list navigation.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity()
                .getActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus results are delivered only while resumed; a post finishing while paused is kept by
        // the app's bus and delivered here on register.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("mGroup", mGroup);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_post, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_group_post_send: {
                // Disabled to stop repeat posts. The empty-message refusal and both result handlers
                // invalidate the options menu, which rebuilds it and enables the item again.
                item.setEnabled(false);
                onPostButtonClick();
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.onetoone_message_fragment, container, false);
        TextView toName = (TextView)rootView.findViewById(R.id.post_message_textView_name);
        mMessage = (EditText)rootView.findViewById(R.id.post_message_editText_message);
        // Relies on mGroup having been set in onCreate, which runs before onCreateView.
        toName.setText(mGroup.name);

        return rootView;
    }

    /**
     * Trimmed so that a message of only spaces counts as empty in the validation below.
     */
    public String getMessageText() {
        return mMessage.getText().toString().trim();
    }

    public void onPostButtonClick() {
        String error = getFormValidationError();
        if (error == null) {
            startPostMessage();
        } else {
            // Re-enable the send item that was disabled on click
            getActivity().supportInvalidateOptionsMenu();
            SimpleAlertDialog.Show(error, getActivity());
        }
    }

    private void startPostMessage() {
        ((BaseActivity) getActivity()).onProgressStart();
        AndroidUtils.hideKeyboard(getView());
        // The request runs in the service; its result comes back only as one of the two bus events
        // handled below. The text is sent as typed, without the trim used for validation.
        new OneToOneFeedPostService().fetch(SessionState.sessionToken, mGroup.feedId, mMessage.getText().toString());
    }

    /**
     * Returns null when the form is valid, otherwise the text to show; an empty trimmed message is
     * the only check.
     */
    private String getFormValidationError() {
        String error = null;
        if (getMessageText().length() == 0) {
            error = getString(R.string.post_message_emptyMessage);
        }
        return error;
    }

    @Subscribe
    public void getPostedByFeed(OneToOneFeedPostService.ConversationPostByFeed posted) {
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    @Subscribe
    public void getPostedByFeedError(OneToOneFeedPostService.ConversationFeedPostError error) {
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }
}
