/*
 * Collects a new group's name, code, password, type and optional photo, and submits them to the
 * group creation service. A photo choice starts from the add-image view, comes back through
 * onActivityResult, is processed into a temp file and uploaded. The returned image URI is kept in
 * mUploadedImage and sent with the later create request. Both services answer through Otto events
 * handled by the @Subscribe methods, which receive them only while the fragment is registered on
 * the bus, between onResume and onPause. A successful create is reported to the parent fragment
 * through GroupsCallbacks.groupCreated.
 */
package com.bratador.screens.groups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.SelectPhotoManager;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.services.ImageUploadService;
import com.bratador.services.group.GroupCreateService;
import com.squareup.otto.Subscribe;

public class GroupCreateFragment extends PareAppFragment implements HasTitle {

    private static final String TAG = GroupCreateFragment.class.getSimpleName();

    private static final String ARG_PHOTOURL= "photourl";
    /**
     * Request code passed to the photo selection and matched in onActivityResult; only results
     * carrying this code are treated as a chosen photo.
     */
    private static final int PHOTO_TAKEN_RESULT = 5;

    private EditText mNameEditText;
    private EditText mGroupCodeEditText;
    private EditText mPasswordEditText;
    private Spinner mTypeSpinner;
    private ImageView mGroupImageView;
    private ImageView mGroupPlaceholderImageView;
    private ImageView mImageAdd;
    /**
     * Remote URI of the uploaded photo, set by onUploadedImage; it stays null when no photo has
     * been uploaded and is sent as is with the create request.
     */
    private String mUploadedImage;
    private SelectPhotoManager mSelectPhotoManager;
    private GroupsCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the parent fragment has implemented
        // the callback interface. If not, it throws an exception
        if (!(getParentFragment() instanceof GroupsCallbacks)) {
            throw new RuntimeException("Activity needs to implement fragment's callbacks");
        }
        // Created at attach time so it exists before the add-image click listener and
        // onActivityResult use it.
        mSelectPhotoManager = new SelectPhotoManager(getActivity());
        mCallbacks = (GroupsCallbacks) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.groups_create, container, false);

        mNameEditText = (EditText) rootView.findViewById(R.id.groups_create_groupname_edittext);
        mGroupCodeEditText = (EditText) rootView.findViewById(R.id.groups_create_groupcode_edittext);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.groups_create_password_edittext);
        mTypeSpinner = (Spinner) rootView.findViewById(R.id.groups_create_type_spinner);
        mGroupImageView = (ImageView) rootView.findViewById(R.id.groups_create_imageview);
        mGroupPlaceholderImageView = (ImageView) rootView.findViewById(R.id.groups_create_placeholder_imageview);
        mImageAdd = (ImageView) rootView.findViewById(R.id.groups_create_addimage_imageview);
        mImageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The temp path goes into the fragment arguments rather than a field so
                    // onActivityResult can still read it, since the arguments bundle is kept if
                    // the fragment is recreated while the selection screen is showing; the
                    // fragment must therefore have been given an arguments bundle.
                    String tempPhotoPath = mSelectPhotoManager.beginSelection(PHOTO_TAKEN_RESULT);
                    GroupCreateFragment.this.getArguments().putString(ARG_PHOTOURL, tempPhotoPath);
                } catch (Exception e) {
                    SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_groups_create:
                // On failure validate shows its own dialog, so nothing more is done here.
                if (validate()) {
                    ((BaseActivity)getActivity()).onProgressStart();
                    // Disabled to block a second submit while the request runs; onCreateSuccess
                    // and onCreateError ask for the options menu to be rebuilt afterwards.
                    item.setEnabled(false);
                    // Field values are sent untrimmed, because trimming only happens in validate's
                    // emptiness checks, and mUploadedImage may be null when no photo was added.
                    new GroupCreateService().fetch(
                            SessionState.sessionToken,
                            mNameEditText.getText().toString(),
                            getGroupType(),
                            mUploadedImage,
                            mGroupCodeEditText.getText().toString(),
                            mPasswordEditText.getText().toString());
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Must be undone in onPause; upload and create results reach this fragment only while it
        // is registered.
        App.getEventBus().register(this);
    }

    @Override
    public void onPause()
    {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and RESULT_OK must match; a cancelled selection changes nothing.
        if (requestCode == PHOTO_TAKEN_RESULT && resultCode == Activity.RESULT_OK) {
            String tempPhotoPath = this.getArguments().getString(ARG_PHOTOURL);
            Uri tempUri = Uri.parse("file://" + tempPhotoPath);

            // fetch bitmap from intent if possible, and save to temp file
            Uri readUri = null;
            // When the result intent carries a Uri, the image is read from it; with no intent or
            // no Uri the image is read from the temp file itself, so readUri and tempUri are then
            // the same.
            if(data != null) readUri = data.getData();
            if (readUri == null) readUri = tempUri;
            // Progress started here is stopped by onUploadedImage or onUploadedError, or in the
            // catch block if processing or starting the upload throws.
            try {
                ((BaseActivity)getActivity()).onProgressStart();

                mSelectPhotoManager.processImage(readUri, tempUri);

                // upload the image to service
                new ImageUploadService().fetch("jpg", SessionState.sessionToken, tempPhotoPath);

            } catch (Exception e) {
                ((BaseActivity)getActivity()).onProgressStop();
                SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Each position from 0 to 13 maps to one type string; for example, position 4 gives "EVENT".
     * Any other position, such as -1 when nothing is selected, falls back to "SOCIAL", the same
     * value as position 3.
     */
    private String getGroupType() {
        int selectedPosition = mTypeSpinner.getSelectedItemPosition();
        String groupType = "SOCIAL";

        switch (selectedPosition) {
            case 0:
                groupType = "FAMILY";
                break;
            case 1:
                groupType = "FRIENDS";
                break;
            case 2:
                groupType = "WORK";
                break;
            case 3:
                groupType = "SOCIAL";
                break;
            case 4:
                groupType = "EVENT";
                break;
            case 5:
                groupType = "CLASS";
                break;
            case 6:
                groupType = "CLUB";
                break;
            case 7:
                groupType = "TEAM";
                break;
            case 8:
                groupType = "PROJECT";
                break;
            case 9:
                groupType = "INTEREST";
                break;
            case 10:
                groupType = "RELIGIOUS";
                break;
            case 11:
                groupType = "POLITICAL";
                break;
            case 12:
                groupType = "CULTURAL";
                break;
            case 13:
                groupType = "CHARITY";
                break;
            default:
                groupType = "SOCIAL";
                break;
        }
        return groupType;
    }

    /**
     * Checks name, then password, then group code, and reports only the first empty one; text made
     * only of spaces counts as empty because of trim. Returns true only when all three have
     * content.
     */
    private boolean validate() {
        boolean validated = false;

        if (mNameEditText.getText().toString().trim().length() == 0) {
            SimpleAlertDialog.Show(getString(R.string.group_create_needs_name), getActivity());
            getActivity().supportInvalidateOptionsMenu();
        } else if (mPasswordEditText.getText().toString().trim().length() == 0) {
            SimpleAlertDialog.Show(getString(R.string.group_create_needs_password), getActivity());
            getActivity().supportInvalidateOptionsMenu();
        } else if (mGroupCodeEditText.getText().toString().trim().length() == 0) {
            SimpleAlertDialog.Show(getString(R.string.group_create_needs_code), getActivity());
            getActivity().supportInvalidateOptionsMenu();
        } else {
            validated = true;
        }
        return validated;
    }

    @Subscribe
    public void onUploadedImage(ImageUploadService.ImageUploadedResponse success) {
        ((BaseActivity)getActivity()).onProgressStop();

        // The placeholder is hidden so the loaded photo in mGroupImageView shows in its place.
        mGroupPlaceholderImageView.setVisibility(View.GONE);
        mUploadedImage = success.imageUri;
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(mUploadedImage, mGroupImageView, App.getDisplayImageOptions(getActivity(), 0));
    }

    @Subscribe
    public void onUploadedError(ImageUploadService.ImageUploadedError error) {
        ((BaseActivity)getActivity()).onProgressStop();
        // mUploadedImage is left unchanged here, so a photo uploaded earlier is still the one sent
        // on create.
        SimpleAlertDialog.Show(getString(R.string.update_profile_upload_image_error), getActivity());
    }

    @Subscribe
    public void onCreateSuccess(GroupCreateService.GroupCreated success) {
        ((BaseActivity)getActivity()).onProgressStop();
        // Rebuilds the options menu, whose create item was disabled when the request was sent.
        getActivity().supportInvalidateOptionsMenu();

        mCallbacks.groupCreated();
    }

    @Subscribe
    public void onCreateError(GroupCreateService.GroupCreatedError error) {
        ((BaseActivity)getActivity()).onProgressStop();
        getActivity().supportInvalidateOptionsMenu();
        // 403 and 409 get their own messages; any other response code shows the generic error.
        switch (error.getResponseCode()) {
            case 403:
                SimpleAlertDialog.Show(getString(R.string.global_permissionDenied), getActivity());
                break;
            case 409:
                SimpleAlertDialog.Show(getString(R.string.group_create_conflict), getActivity());
                break;
            default:
                SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
                break;
        }
    }

    @Override
    public String getFragmentOrActivityTitle() {
        return getString(R.string.group_create_title);
    }
}
