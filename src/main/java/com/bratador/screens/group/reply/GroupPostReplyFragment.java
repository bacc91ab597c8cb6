/*
 * Shows the message being replied to (author, profile image, elapsed time and text) above an edit
 * box, and sends the reply from the send menu item. A send first checks that the trimmed text is
 * not empty, then starts GroupPostReplyService with the session token and the message's id. The
 * outcome comes back as bus events, which this fragment receives only while it is registered
 * between onResume and onPause. On success the host's onReplyToMessage is called; on failure a
 * network error popup is shown. The host activity must implement GroupCallbacks and is also cast
 * to BaseActivity for the progress indicator.
 */
package com.bratador.screens.group.reply;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.TimeStampFormatter;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Message;
import com.bratador.screens.group.GroupCallbacks;
import com.bratador.services.group.GroupPostReplyService;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GroupPostReplyFragment extends Fragment {

    /**
     * Key for the Serializable Message that onCreate reads into mMessageObject.
     */
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_MESSAGE_ID = "message_id";
    private Message mMessageObject;
    private GroupCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checks the host when the fragment is attached, so a host without GroupCallbacks fails
        // here rather than at the cast used on reply success.
        if (!(activity instanceof GroupCallbacks)) {
            throw new RuntimeException(
                    "Fragment needs to implement base activity's callbacks");
        }
        mCallbacks = (GroupCallbacks) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        // If no Message is stored under ARG_MESSAGE, this is null and setPreviewImage fails when
        // it dereferences it.
        mMessageObject = (Message) this.getArguments().getSerializable(ARG_MESSAGE);
    }

    private EditText mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_reply_fragment, container, false);
        mMessage = (EditText) rootView.findViewById(R.id.post_message_editText_message);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setPreviewImage();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_post, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_group_post_send: {
                // Disabled so a second tap cannot start another send while this one is pending;
                // supportInvalidateOptionsMenu later rebuilds the menu with the item enabled.
                item.setEnabled(false);
                onPostButtonClick();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only registered between onResume and onPause. A reply event posted while the fragment is
        // paused is kept by the app's bus and delivered here on register.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    void setPreviewImage() {
        // Only the profile image view is null-checked; the author, time and text views are assumed
        // to exist in the layout.
        ImageView profileImage = (ImageView) getView().findViewById(R.id.group_feed_list_item_imageView_profile);
        if (profileImage != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(mMessageObject.profileImage, profileImage, App.getDisplayImageOptions(getActivity(), getResources().getDimensionPixelSize(R.dimen.profile_image_small_width)));
        }
        TextView author = (TextView) getView().findViewById(R.id.group_feed_list_item_textView_author);
        TextView time = (TextView) getView().findViewById(R.id.group_feed_list_item_textView_time);
        TextView text = (TextView) getView().findViewById(R.id.group_feed_list_item_textView_message);
        author.setText(mMessageObject.author);

        DateTime serverTime = mMessageObject.getServerTime();
        // With no server time on the message, the elapsed time is measured against the current UTC
        // time instead.
        if (serverTime == null) {
            serverTime = new DateTime(DateTimeZone.UTC);
        }

        time.setText(TimeStampFormatter.getTimeElapsedString(getActivity(), mMessageObject.getCreatedDateTime(), serverTime));
        text.setText(mMessageObject.text);
    }

    public String getMessageText() {
        // Trimmed, so input such as "   " reads as an empty string.
        return mMessage.getText().toString().trim();
    }


    public void onPostButtonClick() {
        AndroidUtils.hideKeyboard(getView());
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
        // The raw, untrimmed text is sent, while validation uses getMessageText, so leading and
        // trailing spaces reach the service.
        new GroupPostReplyService().fetch(SessionState.sessionToken, mMessageObject.messageId, mMessage.getText().toString());
    }

    private String getFormValidationError() {
        String error = null;


        // For example, "  " trims to length 0, so the empty-message string is returned and no
        // request is made.
        if (getMessageText().length() == 0) {
            error = getString(R.string.post_message_emptyMessage);
        }


        return error;
    }

    @Subscribe
    public void getPost(GroupPostReplyService.GroupReplySuccess msg) {
        // Rebuilds the menu so the send item is enabled again, stops the progress indicator, and
        // then hands control to the host.
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        mCallbacks.onReplyToMessage();
    }

    @Subscribe
    public void getPostError(GroupPostReplyService.GroupReplyError error) {
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        // The service's response code is passed on so the popup can depend on the failure.
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }
}
