/*
 * Shows and edits one group's settings, using the group id, name and profile image URL from the
 * fragment arguments. On every resume it registers on the event bus, shows a loading layout and
 * requests the group; the matching GroupForSettings event fills three sharing checkboxes and a
 * display-only admin checkbox. The save item sends the three sharing flags and the leave item
 * starts GroupLeaveService. For admins a photo button starts photo selection; the picked image is
 * processed, uploaded through ImageUploadService, attached to the group through GroupUpdate, and
 * then reloaded into the header. Each success or error event stops progress and invalidates the
 * menu so that disabled items come back. The host must implement OnLeaveGroup and is cast to
 * BaseActivity.
 */
package com.bratador.screens.group.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.SelectPhotoManager;
import com.bratador.cache.SessionState;
import com.bratador.customviews.EmptyOrLoadingLayout;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Group;
import com.bratador.models.GroupUser;
import com.bratador.services.ImageUploadService;
import com.bratador.services.group.GroupLeaveService;
import com.bratador.services.group.GroupService;
import com.bratador.services.group.GroupSettingsService;
import com.bratador.services.group.GroupUpdate;
import com.squareup.otto.Subscribe;

public class GroupSettingsFragment extends PareAppFragment {

    public static final String ARG_IS_ADMIN = "is_admin";
    /**
     * Read from the "groupId" argument. It is sent with every request and used to ignore group
     * results for other ids.
     */
    private int mGroupId;
    private ImageView mHeaderImageView;
    /**
     * Request code passed to beginSelection and matched again in onActivityResult.
     */
    private static final int PHOTO_TAKEN_RESULT = 5;
    /**
     * Key under which the click handler stores the temporary photo path in this fragment's own
     * arguments, so that onActivityResult can read it back.
     */
    private static final String ARG_PHOTO_URL = "photo_url";
    private static final String TAG = GroupSettingsFragment.class.getSimpleName();
    // CHECKBOXES
    private CheckBox mChildCheckBox;
    private CheckBox mPhoneCheckBox;
    private CheckBox mEmailCheckBox;
    /**
     * Shows whether the current user is a group admin. Its state is never sent on save.
     */
    private CheckBox mAdminCheckbox;
    private EmptyOrLoadingLayout mEmptyView;

    /**
     * Implemented by the host and called once a leave request succeeds.
     */
    public interface OnLeaveGroup{
        public void onLeftGroup();
    }

    private OnLeaveGroup mCallbacks;

    private View mImageAdd;
    private SelectPhotoManager mSelectPhotoManager;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSelectPhotoManager = new SelectPhotoManager(this.getActivity());


        // Checks the host when the fragment is attached, so that the cast used after a successful
        // leave cannot fail later.
        if (!(activity instanceof OnLeaveGroup)) {
            throw new RuntimeException(
                    "Fragment needs to implement base activity's callbacks");
        }
        mCallbacks = (OnLeaveGroup) activity;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // If the key is missing, Bundle.getInt returns 0, and that 0 is used as the group id in
        // every request.
        mGroupId = getArguments().getInt("groupId");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_settings_fragment, container, false);

        mHeaderImageView = (ImageView) rootView.findViewById(R.id.groups_list_item_imageView_bg);
        setupAddImageButton(rootView);

        mPhoneCheckBox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_share_phone);
        mChildCheckBox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_show_child);
        mEmailCheckBox = (CheckBox) rootView.findViewById(R.id.join_group_confirm_checkbox_share_email);
        mAdminCheckbox = (CheckBox) rootView.findViewById(R.id.group_settings_admin_right_checkbox);

        String groupName = getArguments().getString("name");
        TextView name = (TextView) rootView.findViewById(R.id.groups_list_item_textView_name);
        name.setText(groupName);

        String imageUrl = getArguments().getString("profile");
        // Same view id as mHeaderImageView, so the initial profile image and any later uploaded
        // image go into the same header view.
        ImageView groupImage = (ImageView) rootView.findViewById(R.id.groups_list_item_imageView_bg);
        loadImageIntoImageView(imageUrl, groupImage);

        // The layout is configured through static builder calls ending in create(). The resulting
        // view is switched on and off with loading(true/false) around the group fetch.
        EmptyOrLoadingLayout.Builder.attachTo(rootView);
        EmptyOrLoadingLayout.Builder.onParent(R.id.group_settings_holder);
        EmptyOrLoadingLayout.Builder.loadingLayout(R.layout.generic_loading);
        mEmptyView = EmptyOrLoadingLayout.Builder.create();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_settings_leave){
            // Disabled until the leave event arrives and invalidates the menu, so a second leave
            // cannot be sent while one is pending.
            item.setEnabled(false);
            ((BaseActivity)getActivity()).onProgressStart();
            new GroupLeaveService().fetch(SessionState.sessionToken, mGroupId);

        }else if(item.getItemId() == R.id.menu_settings_save){
            item.setEnabled(false);
            ((BaseActivity)getActivity()).onProgressStart();
            // Only the three sharing flags are sent; the admin checkbox is not part of the
            // request.
            new GroupSettingsService().fetch(SessionState.sessionToken, mGroupId, mChildCheckBox.isChecked(), mPhoneCheckBox.isChecked(), mEmailCheckBox.isChecked() );
        }

        // Both handled items still fall through to super, so its return value is used rather than
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getEventBus().register(this);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setTitle(R.string.group_settings_title);
        // Refetched on every resume, including the return from photo selection, so the checkboxes
        // are reset from server data each time. Loading stays visible until getGroup or
        // getGroupError runs.
        new GroupService(new GroupService.GroupForSettings()).fetch(SessionState.sessionToken, mGroupId);
        mEmptyView.loading(true);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled selections and other request codes are ignored.
        if (requestCode == PHOTO_TAKEN_RESULT && resultCode == Activity.RESULT_OK) {
            String tempPhotoPath = getArguments().getString(ARG_PHOTO_URL);
            Uri tempUri = Uri.parse("file://" + tempPhotoPath);

            Uri readUri = null;
            // When the result has no intent or no data URI, the temporary file written by the
            // selection is read instead.
            if (data != null) {
                readUri = data.getData();
            }
            if (readUri == null) {
                readUri = tempUri;
            }
            try {
                ((BaseActivity) this.getActivity()).onProgressStart();
                // The upload sends the file at tempPhotoPath, so processImage runs first with that
                // file's URI as its second argument.
                mSelectPhotoManager.processImage(readUri, tempUri);
                new ImageUploadService().fetch("jpg", SessionState.sessionToken, tempPhotoPath);
            } catch (Exception e) {
                ((BaseActivity) this.getActivity()).onProgressStop();
                SimpleAlertDialog.Show(this.getString(R.string.global_couldNotSelectPhoto), this.getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when a load was started and true when the URL is null or blank (for example "
     * "), in which case nothing is loaded. Callers here ignore the result.
     */
    public boolean loadImageIntoImageView(String imageUrl, ImageView image) {
        boolean result = true;

        if (imageUrl != null && imageUrl.trim().length() != 0)
        {
            result = false;
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageUrl, image, App.getDisplayImageOptionsFromGroup(getActivity()),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            ImageView iv = (ImageView) view;
                            // Center-crop is applied only after a successful load; failed or
                            // cancelled loads leave the view unchanged.
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        }
                    });
        }

        return result;
    }

    public void setupAddImageButton(View rootView) {

        mImageAdd = rootView.findViewById(R.id.groups_list_item_addphoto_imageview);

        // The button becomes visible only when ARG_IS_ADMIN is true; otherwise it keeps the
        // visibility set in the layout. The click listener is attached in both cases.
        if (getArguments() != null && getArguments().getBoolean(ARG_IS_ADMIN)) {
            mImageAdd.setVisibility(View.VISIBLE);
        }

        mImageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String tempPhotoPath = mSelectPhotoManager.beginSelection(PHOTO_TAKEN_RESULT);
                    // Written into the arguments bundle so the path is still available when the
                    // selection result returns.
                    getArguments().putString(ARG_PHOTO_URL, tempPhotoPath);
                } catch (Exception e) {
                    SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
                    e.printStackTrace();
                }
            }
        });
    }

    @Subscribe
    public void groupLeft(GroupLeaveService.GroupLeft left){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        mCallbacks.onLeftGroup();
    }

    @Subscribe
    public void groupLeftError(GroupLeaveService.GroupLeftError error){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }

    // IMAGE UPLOAD
    @Subscribe
    public void onUploadedImage(ImageUploadService.ImageUploadedResponse success) {
        getActivity().supportInvalidateOptionsMenu();
        // Progress is not stopped here; it keeps running through GroupUpdate until groupUpdate or
        // groupUpdateError runs.
        new GroupUpdate().fetch(SessionState.sessionToken, success.imageUri, mGroupId);
    }

    @Subscribe
    public void onUploadedError(ImageUploadService.ImageUploadedError error) {
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        SimpleAlertDialog.Show(getString(R.string.update_profile_upload_image_error), getActivity());
    }

    @Subscribe
    public void groupUpdate(GroupUpdate.GroupUpdateSuccess success){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        // The header is reloaded from the URL returned by the update.
        loadImageIntoImageView(success.imageUrl, mHeaderImageView);
    }

    @Subscribe
    public void groupUpdateError(GroupUpdate.GroupUpdateError error){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        SimpleAlertDialog.Show(getString(R.string.update_profile_upload_image_error), getActivity());
    }

    @Subscribe
    public void groupSettingChange(GroupSettingsService.GroupSettingsChanged changed){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        // When nested in a parent fragment, popping the parent's child back stack closes this
        // screen after a successful save.
        if(getParentFragment() != null && getParentFragment().getChildFragmentManager() != null){
            getParentFragment().getChildFragmentManager().popBackStack();
        }

        Toast.makeText(getActivity(), getString(R.string.group_settings_saved), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void  groupSettingsChangeError(GroupSettingsService.GroupSettingChangedError error){
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }

    @Subscribe
    public void getGroup(GroupService.GroupForSettings result) {
        Log.d(TAG, "getGroup()");
        getActivity().supportInvalidateOptionsMenu();

        // A missing result, group or membershipSettings clears the loading layout, stops progress
        // and shows a generic error, leaving the checkboxes unchanged.
        if (result == null || result.getGroup() == null || result.getGroup().membershipSettings == null) {
            mEmptyView.loading(false);
            ((BaseActivity) getActivity()).onProgressStop();
            SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
            return;
        }

        // A group with another id was requested by another screen; its settings are not applied.
        if (result.getGroup().groupId != this.mGroupId) {
            Log.d(TAG, "Got group from different id than requested -- probablby from another fragment");
            // Returning here leaves the loading layout visible until a matching result or an error
            // event arrives.
            return;
        }

        mEmptyView.loading(false);
        Group.MembershipSettings membershipSettings = result.getGroup().membershipSettings;
        mChildCheckBox.setChecked(membershipSettings.isShareChildrensDetailsEnabled);
        mPhoneCheckBox.setChecked(membershipSettings.isSharePhoneEnabled);
        mEmailCheckBox.setChecked(membershipSettings.isShareEmailEnabled);


        // Reset first, then set only if some admin user's id equals the current user's id. For
        // example, users {id 3 admin, id 7} with current user 7 leave it unchecked; with no
        // current user it always stays unchecked.
        mAdminCheckbox.setChecked(false);
        for(GroupUser user : result.getGroup().users){

            if(user.isAdmin &&
                    SessionState.currentUser != null && user.userId == SessionState.currentUser.userId){

                mAdminCheckbox.setChecked(true);
            }
        }
        // The admin checkbox is display-only.
        mAdminCheckbox.setEnabled(false);

    }

    @Subscribe
    public void getGroupError(GroupService.GroupError error) {
        Log.d(TAG, "getGroupError()");
        getActivity().supportInvalidateOptionsMenu();
        // Unlike the null-result path, this error path does not call onProgressStop.
        mEmptyView.loading(false);
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }
}
