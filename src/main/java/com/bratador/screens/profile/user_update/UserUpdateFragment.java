/*
 * Lets a signed-in user edit their name, phone, postcode, role and profile photo, then sends the
 * changes to the server. The user being edited comes from the "user" argument and fills the form
 * in onCreateView. The save menu item posts a patch through UserUpdateService. A tapped photo goes
 * through SelectPhotoManager, comes back in onActivityResult and is uploaded through
 * ImageUploadService. Both requests report back as event-bus events, handled only between onResume
 * and onPause, and mUploadedImage carries an uploaded image's URI into the next save.
 */
package com.bratador.screens.profile.user_update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.SelectPhotoManager;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Role;
import com.bratador.models.User;
import com.bratador.screens.profile.UserProfileCallbacks;
import com.bratador.services.ImageUploadService;
import com.bratador.services.profile.UserUpdateService;
import com.squareup.otto.Subscribe;

public class UserUpdateFragment extends Fragment implements
        HasTitle {
    /**
     * Request code passed to beginSelection and matched in onActivityResult to recognise the photo
     * result.
     */
    private static final int PHOTO_TAKEN_RESULT = 5;
    /**
     * Arguments key for the temporary photo path; fragment arguments are kept with the fragment,
     * so the path is still there when the result comes back in a later callback.
     */
    private static final String ARG_PHOTOURL = "photourl";

    /**
     * Taken from the host activity, or else from a parent fragment; onAttach throws when neither
     * implements the interface.
     */
    private UserProfileCallbacks mCallbacks;
    private SelectPhotoManager mSelectPhotoManager;
    private EditText mFirstNameTextView;
    private EditText mLastNameTextView;
    private EditText mPhoneTextView;
    private EditText mPostcodeTextView;
    private RadioGroup mRoleGroup;
    private User mUser;
    /**
     * URI of the last successful upload; it stays null until an upload succeeds, so a save without
     * a new photo sends null for the optional image field.
     */
    private String mUploadedImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mSelectPhotoManager = new SelectPhotoManager(getActivity());

        // The activity is checked first, so it wins when both it and a parent fragment implement
        // the callbacks.
        if (activity instanceof UserProfileCallbacks) {
            mCallbacks = (UserProfileCallbacks) activity;
        } else if (getParentFragment() != null && getParentFragment() instanceof UserProfileCallbacks) {
            mCallbacks = (UserProfileCallbacks) getParentFragment();
        } else {
            throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Requires a Serializable User under "user"; onCreateView reads its fields straight away.
        mUser = (User) getArguments().getSerializable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_update_fragment, container, false);

        mFirstNameTextView = (EditText) rootView.findViewById(R.id.join_editText_firstName);
        mLastNameTextView = (EditText) rootView.findViewById(R.id.join_editText_surname);
        mPostcodeTextView = (EditText) rootView.findViewById(R.id.join_editText_postCode);
        mPhoneTextView = (EditText) rootView.findViewById(R.id.join_editText_phone);

        mFirstNameTextView.setText(mUser.firstName);
        mLastNameTextView.setText(mUser.surname);
        mPhoneTextView.setText(mUser.phone);
        mPostcodeTextView.setText(mUser.postCode);

        setupProfileImage(rootView, mUser.profileImage);

        mRoleGroup = (RadioGroup) rootView.findViewById(R.id.profile_update_role_radiogroup);

        // Any role other than ROLE_DAD, including null, shows the mum option checked.
        if (mUser.role == Role.ROLE_DAD) {
            mRoleGroup.check(R.id.add_family_textView_dad);
        } else {
            mRoleGroup.check(R.id.add_family_textView_mum);
        }

        View changePasswordText = rootView.findViewById(R.id.user_profile_change_password);
        changePasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallbacks.gotoChangePassword(mUser);
            }
        });

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile_edit_save:

                // Disabled so a second tap cannot send a duplicate patch while one is in flight;
                // the success and error handlers rebuild the menu afterwards.
                item.setEnabled(false);

                // Fields are sent as typed, with no trimming or validation here; the image is null
                // unless an upload has succeeded on this instance.
                new UserUpdateService().fetch(SessionState.sessionToken, new UserUpdateService.PatchUserInput(
                        mPostcodeTextView.getText().toString(),
                        getRole().toString(),
                        mPhoneTextView.getText().toString(),
                        mUploadedImage, //optional
                        mFirstNameTextView.getText().toString(),
                        mLastNameTextView.getText().toString()));

                ((BaseActivity) getActivity()).onProgressStart();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because of this pairing with onPause, upload and save results reach this fragment only
        // while it is in the foreground.
        App.getEventBus().register(this);
        getActivity().getActionBar().setTitle(R.string.update_profile_title);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        App.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_TAKEN_RESULT && resultCode == Activity.RESULT_OK) {
            // This is the path saved when the selection began; a result intent may instead carry
            // the picked image's URI.
            String tempPhotoPath = getArguments().getString(ARG_PHOTOURL);
            Uri tempUri = Uri.parse("file://" + tempPhotoPath);
            Uri readUri = null;
            if (data != null) {
                readUri = data.getData();
            }

            if (readUri == null) {
                readUri = tempUri;
            }

            try {
                mSelectPhotoManager.processImage(readUri, tempUri);
                ((BaseActivity) getActivity()).onProgressStart();

                // The upload sends the file at tempPhotoPath, not readUri, so processImage must
                // leave its result there.
                new ImageUploadService().fetch("jpg", SessionState.sessionToken, tempPhotoPath);

            } catch (Exception e) {
                ((BaseActivity) getActivity()).onProgressStop();
                // Any failure while processing or starting the upload stops the progress indicator
                // and shows the photo error instead of letting the exception escape.
                SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the photo view's tap to a new selection and loads the given image into it; it runs
     * again after an upload to show the new image, replacing the listener with an equivalent one.
     */
    public void setupProfileImage(View rootView, String profileImage) {
        ImageView iv = (ImageView) rootView.findViewById(R.id.join_imageView_profile);

        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // On failure nothing is stored and no selection starts, and the user is told.
                    String tempPhotoPath = mSelectPhotoManager.beginSelection(PHOTO_TAKEN_RESULT);
                    // Stored in the arguments so onActivityResult can find the temporary file.
                    getArguments().putString(ARG_PHOTOURL, tempPhotoPath);
                } catch (Exception e) {
                    SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
                    e.printStackTrace();
                }
            }
        });

        // The display options are sized to the large profile image width.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(profileImage, iv, App.getDisplayImageOptions(getActivity(), getResources()
                .getDimensionPixelSize(R.dimen.profile_image_large_width)));
    }

    /**
     * Any checked id other than the dad button maps to ROLE_MUM, including no selection (-1).
     */
    private Role getRole() {
        return mRoleGroup.getCheckedRadioButtonId() == R.id.add_family_textView_dad ? Role.ROLE_DAD : Role.ROLE_MUM;
    }

    @Subscribe
    public void onUploadedImage(ImageUploadService.ImageUploadedResponse success) {
        ((BaseActivity) getActivity()).onProgressStop();
        // Remembered for the next save; the profile itself is not submitted here.
        mUploadedImage = success.imageUri;
        setupProfileImage(getView(), mUploadedImage.toString());
    }

    @Subscribe
    public void onUploadedError(ImageUploadService.ImageUploadedError error) {
        ((BaseActivity) getActivity()).onProgressStop();
        SimpleAlertDialog.Show(getString(R.string.update_profile_upload_image_error), getActivity());
    }

    @Subscribe
    public void editSuccess(UserUpdateService.EditUserSuccess success) {
        // Rebuilds the options menu so the save item disabled on submit is offered again.
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        Toast.makeText(getActivity(), "Update successful!", Toast.LENGTH_LONG).show();
        // The host decides what follows a successful edit.
        mCallbacks.onEditUserSuccess();
    }

    @Subscribe
    public void editError(UserUpdateService.EditUserError error) {
        getActivity().supportInvalidateOptionsMenu();
        ((BaseActivity) getActivity()).onProgressStop();
        // Passes the response code to the shared network error popup.
        AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }

    @Override
    public String getFragmentOrActivityTitle() {
        return getString(R.string.update_profile_title);
    }
}
