/*
 * Shows a group found by code, with its description, header, name and background image, all read
 * from the fragment's arguments. Checkboxes let the user share phone, email and children, and a
 * password field is shown unless the group is public. An admin checkbox sends the typed text as an
 * admin password instead. The join menu item sends these choices, with the session token, group id
 * and code, to GroupJoinService, and the outcome arrives on the event bus, registered only between
 * onResume and onPause. On success it opens GroupHolderActivity with a welcome text and pops the
 * parent's child back stack twice; on failure it shows an alert chosen by the response code.
 */
package com.bratador.screens.groups.join.confirm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Group;
import com.bratador.screens.group.GroupHolderActivity;
import com.bratador.services.group.GroupJoinService;
import com.squareup.otto.Subscribe;

public class GroupJoinConfirmFragment extends PareAppFragment implements HasTitle {
    private CheckBox mPhoneCheckbox;
    private CheckBox mEmailCheckbox;
    private CheckBox mChildrenCheckbox;
    private EditText mPasswordEditText;
    private CheckBox mAdminCheckbox;
    /**
     * Filled from the arguments in onResume and used later by onJoinClick and the success handler;
     * null before onResume runs with arguments.
     */
    private Group mGroup;
    private String mGroupCode;
    /**
     * Argument key for the group code; the group itself is stored under the literal key "mGroup".
     */
    public static final String groupCodeKey = "groupCode";

    public GroupJoinConfirmFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_join_confirm_fragment, container, false);

        mPhoneCheckbox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_share_phone);
        mEmailCheckbox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_share_email);
        mChildrenCheckbox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_show_child);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.join_group_confirm_editText_password);
        mAdminCheckbox = (CheckBox) rootView.findViewById(R.id.join_group_as_admin_checkbox);
        // Toggling admin changes only the hint; the same field's text is later sent as the admin
        // password instead of the group password.
        mAdminCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setHint(R.string.join_group_confirm_editText_admin_password);
                } else {
                    mPasswordEditText.setHint(R.string.join_group_confirm_editText_password);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getEventBus().register(this);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getArguments();
        // Without arguments nothing is filled in and the views keep their layout defaults.
        if (bundle != null) {
            mGroup = (Group) bundle.getSerializable("mGroup");
            mGroupCode = bundle.getString(groupCodeKey);
            TextView description = (TextView) getView().findViewById(R.id.join_group_confirm_description_textview);
            // A null, empty or whitespace-only description hides the view instead of showing blank
            // space.
            if (mGroup.description == null || mGroup.description.trim().length() == 0) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(mGroup.description);
            }

            TextView name = (TextView) getView().findViewById(R.id.groups_list_item_textView_name);
            String nameString;
            // With header "Room 3" and name "Math" the title shows two lines, "Room 3" then
            // "Math"; a blank header shows only the name.
            if (mGroup.header == null || mGroup.header.trim().length() == 0) {
                nameString = mGroup.name;
            } else {
                nameString = mGroup.header + "\n" + mGroup.name;
            }
            name.setText(nameString);
            ImageView image = (ImageView) getView().findViewById(R.id.groups_list_item_imageView_bg);
            loadingImageIntoImageView(mGroup.groupImage, image);
            // Public groups hide the password field; onJoinClick never reads it for them.
            if (mGroup.securityType == Group.SecurityType.PUBLIC) {
                getView().findViewById(R.id.join_group_confirm_group_password_container).setVisibility(View.GONE);
            }
        }
    }

    public void loadingImageIntoImageView(String imageUrl, ImageView image) {
        // A null or blank URL skips loading, leaving the image view as the layout defines it.
        if (imageUrl != null && imageUrl.trim().length() != 0) {

            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.displayImage(imageUrl, image, App.getDisplayImageOptionsFromGroup(getActivity()), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    ImageView iv = (ImageView) view;
                    // Switched to center crop only once the bitmap has loaded, so the loaded image
                    // fills the view.
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.group_join_confirm, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_group_join_confirm) {
            item.setEnabled(false);
            onJoinClick();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onJoinClick() {
        String password = null;
        String adminPassword = null;
        // The password is read only for PRIVATE groups; for any other security type it stays null.
        if (mGroup.securityType == Group.SecurityType.PRIVATE) {
            password = mPasswordEditText.getText().toString();
        }
        // An empty password on a private group shows a dialog and sends nothing; pressing OK
        // rebuilds the menu so the disabled join item works again. The text is not trimmed, so a
        // single space passes.
        if (mGroup.securityType == Group.SecurityType.PRIVATE && password.length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.join_group_confirmGroup));
            builder.setMessage(getString(R.string.join_group_confirm_empty_password)).setCancelable(
                    false).setNegativeButton(getString(R.string.global_Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().supportInvalidateOptionsMenu();
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // With admin checked the value read above moves to adminPassword and password becomes
            // null, so only one of them carries text; for a non-private group both stay null.
            if (mAdminCheckbox.isChecked()) {
                adminPassword = password;
                password = null;
            }
            ((BaseActivity) getActivity()).onProgressStart();
            // Arguments in order: token, group id, code, password, share children, share phone,
            // share email, admin password.
            new GroupJoinService().fetch(SessionState.sessionToken, mGroup.groupId, mGroupCode, password, mChildrenCheckbox.isChecked(), mPhoneCheckbox.isChecked(), mEmailCheckbox.isChecked(), adminPassword);
        }
    }

    @Subscribe
    public void getGroupJoined(GroupJoinService.GroupJoined joined) {
        ((BaseActivity) getActivity()).onProgressStop();
        // Rebuilds the menu so the join item disabled on tap is usable again.
        getActivity().supportInvalidateOptionsMenu();
        Intent intent = new Intent(getActivity(), GroupHolderActivity.class);
        intent.putExtra(GroupHolderActivity.ARG_GROUP_ID, mGroup.groupId);
        intent.putExtra(GroupHolderActivity.ARG_SHOW_WELCOME_TEXT, true);
        startActivity(intent);
        // Each call queues removal of the top entry of the parent fragment's child back stack; the
        // two pops undo the two most recent transactions and run after this handler returns.
        getParentFragment().getChildFragmentManager().popBackStack();
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    @Subscribe
    public void getGroupJoinedError(GroupJoinService.GroupJoinedError error) {
        ((BaseActivity) getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        // Maps codes the same way as the lookup screen: 404 invalid code, 403 invalid password,
        // 409 banned, anything else the generic error.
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
        // The title is the app name rather than the group's name.
        return getString(R.string.app_name);
    }
}
