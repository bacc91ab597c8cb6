/*
 * Lets the user edit one child's name, role, date of birth and photo, or delete the child. The
 * child arrives as the serializable "child" argument in onCreate, and onCreateView copies it into
 * the form. The update and delete menu actions start service fetches and show progress. Results
 * come back as Otto events on the app event bus, which this fragment is registered on only between
 * onResume and onPause. Those handlers stop progress, rebuild the menu and report to the host
 * callbacks. A photo tap starts selection and stores a temp path in the arguments;
 * onActivityResult reads it back and uploads it, and the upload response supplies the image URI
 * that a later update sends.
 */
package com.bratador.screens.profile.child_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.PareAppFragment;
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
import com.bratador.models.Child;
import com.bratador.models.Role;
import com.bratador.screens.joining.editchild.DatePickerFragment;
import com.bratador.screens.profile.UserProfileCallbacks;
import com.bratador.services.ImageUploadService;
import com.bratador.services.children.ChildDeleteService;
import com.bratador.services.children.ChildUpdateService;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class ChildUpdateFragment extends PareAppFragment implements
		DatePickerFragment.DatePickerCallback,
		HasTitle {

	/**
	 * Edited in place by onDateSelected; its dateOfBirth is what the update request sends.
	 */
	private Child mChild;
	private SelectPhotoManager mSelectPhotoManager;
	private UserProfileCallbacks mCallbacks;
	private EditText mFirstNameTextView;
	private RadioGroup mRoleGroup;
	private EditText mDobEditText;
	/**
	 * Stays null until an image upload succeeds in this instance, and is passed as is into the
	 * patch input.
	 */
	private String mUploadedImage;

	private static final String ARG_PHOTOURL = "photourl";
	private static final int PHOTO_TAKEN_RESULT = 5;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSelectPhotoManager = new SelectPhotoManager(getActivity());

		// The host activity is checked first, then the parent fragment; if neither implements
		// UserProfileCallbacks, attaching fails at once.
		if (activity instanceof UserProfileCallbacks) {
			mCallbacks = (UserProfileCallbacks) activity;
		} else if (getParentFragment() != null
				&& getParentFragment() instanceof UserProfileCallbacks) {
			mCallbacks = (UserProfileCallbacks) getParentFragment();
		} else {
			throw new RuntimeException(
					"Fragment needs to implement base activity's callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Requires arguments holding a "child" entry; onCreateView dereferences mChild without a
		// null check.
		mChild = (Child) getArguments().getSerializable("child");
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater, 
			final ViewGroup container,
			final Bundle savedInstanceState) {
		final View rootView = 
				inflater.inflate(R.layout.child_update_fragment, container, false);

		mFirstNameTextView = (EditText) rootView.findViewById(R.id.child_update_editText_name);
		mFirstNameTextView.setText(mChild.firstName);

		setupProfileImage(rootView, mChild.imageUri);

		mRoleGroup = (RadioGroup) rootView.findViewById(R.id.child_update_boygirl_radiogroup);

		// Any role other than ROLE_SON checks the girl button.
		if (mChild.role == Role.ROLE_SON) {
			mRoleGroup.check(R.id.child_update_boy_radiobutton);
		} else {
			mRoleGroup.check(R.id.child_update_girl_radiobutton);
		}

		mDobEditText = (EditText) rootView.findViewById(R.id.child_update_editText_dob);
		setupDateEditText();
		setupDatePicker();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_child_update:
				// Disabled to block a second submit while the request runs; the result handlers
				// call supportInvalidateOptionsMenu so the menu is rebuilt.
				item.setEnabled(false);
				ChildUpdateService updateService = new ChildUpdateService();
				updateService.fetch(
						SessionState.sessionToken,
						new ChildUpdateService.PatchChildInput(
								getRole().toString(), mUploadedImage,
								mFirstNameTextView.getText().toString(),
								mChild.dateOfBirth),
						mChild.childId);
				((BaseActivity) getActivity()).onProgressStart();
				break;

			case R.id.menu_child_delete:
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.update_child_sure_delete_title));
				builder.setMessage(getString(R.string.update_child_sure_delete_message)).setCancelable(true)
						.setPositiveButton(getString(R.string.update_child_sure_delete_message_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										((BaseActivity) getActivity()).onProgressStart();
										item.setEnabled(false);
										ChildDeleteService deleteService = new ChildDeleteService();
										deleteService.fetch(SessionState.sessionToken, mChild.childId);
									}
								})
						.setNegativeButton(getString(R.string.update_child_sure_delete_message_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						}).show();
				break;
		}
		// Handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getEventBus().register(this);
	}

	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}

	@Override
	public void 
	onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code passed to beginSelection, with a successful result, is handled.
		if (requestCode == PHOTO_TAKEN_RESULT && resultCode == Activity.RESULT_OK) {
			String tempPhotoPath = getArguments().getString(ARG_PHOTOURL);
			Uri tempUri = Uri.parse("file://" + tempPhotoPath);
			Uri readUri = null;

			// A returned intent URI, as from a picker, is read first; with no intent or no data,
			// the temp file itself is read.
			if (data != null) {
				readUri = data.getData();
			}

			if (readUri == null) {
				readUri = tempUri;
			}

			try {
				mSelectPhotoManager.processImage(readUri, tempUri);
				((BaseActivity) getActivity()).onProgressStart();
				ImageUploadService imageUploadService = new ImageUploadService();
				// The upload always sends the temp path as a "jpg", whichever URI was read.
				imageUploadService.fetch("jpg", SessionState.sessionToken, tempPhotoPath);
			} catch (final Exception e) {
				SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Populates EditText (for date field) if there is a date value
	 */
	public void setupDateEditText() {
		if (mChild.dateOfBirth != null) {
			// Uses the default locale's default date style.
			mDobEditText.setText(DateFormat.getDateInstance().format(mChild.dateOfBirth));
		}
	}

	public void setupDatePicker() {
		/**
		 * Opens up a date picker when the dob text field gains focus
		 */
		mDobEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					DialogFragment newFragment = null;

					if (mChild.dateOfBirth != null) {
						final DateTime bday = new DateTime(mChild.dateOfBirth);
						// Joda months run 1 to 12 but the picker takes a zero-based month, so
						// March (3) is passed as 2.
						newFragment = DatePickerFragment.newInstance(ChildUpdateFragment.this, bday.getYear(),
								bday.getMonthOfYear() - 1, bday.getDayOfMonth());
					} else {
						newFragment = DatePickerFragment.newInstance(ChildUpdateFragment.this);
					}

					newFragment.show(getActivity().getSupportFragmentManager(), "child_update_datepicker");
					// Dropping focus lets a later tap on the field gain focus again and reopen the
					// picker.
					v.clearFocus();
				}
			}
		});
	}

	public void setupProfileImage(View rootView, String profileImage) {
		ImageView iv = (ImageView) rootView.findViewById(R.id.child_update_imageView_profile);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String tempPhotoPath = mSelectPhotoManager.beginSelection(PHOTO_TAKEN_RESULT);
					// Stored in the arguments bundle so onActivityResult can read the same path
					// back after the external picker returns.
					getArguments().putString(ARG_PHOTOURL, tempPhotoPath);

				} catch (Exception e) {
					SimpleAlertDialog.Show(getString(R.string.global_couldNotSelectPhoto), getActivity());
					e.printStackTrace();

				}
			}
		});

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(profileImage, iv, App.getDisplayImageOptions(getActivity(),
				getResources().getDimensionPixelSize(R.dimen.profile_image_large_width)));
	}

	private Role getRole() {
		// Anything other than the boy button, including no selection, maps to ROLE_DAUGHTER.
		return mRoleGroup.getCheckedRadioButtonId() == R.id.child_update_boy_radiobutton ? Role.ROLE_SON : Role.ROLE_DAUGHTER;
	}

	@Override
	public void onDateSelected(Date date) {
		mChild.dateOfBirth = date;
		// The field is refreshed from mChild; the new date reaches the server only with the next
		// update.
		setupDateEditText();
	}

	@Subscribe
	public void onUploadedImage(ImageUploadService.ImageUploadedResponse success) {
		((BaseActivity) getActivity()).onProgressStop();
		mUploadedImage = success.imageUri;
		// Rebuilds the click listener and loads the newly uploaded image in place of the old one.
		setupProfileImage(getView(), mUploadedImage.toString());
	}

	@Subscribe
	public void onUploadedError(ImageUploadService.ImageUploadedError error) {
		((BaseActivity) getActivity()).onProgressStop();
		SimpleAlertDialog.Show(getString(R.string.update_profile_upload_image_error), getActivity());
	}

	@Subscribe
	public void editSuccess(final ChildUpdateService.EditChildSuccess success) {
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		Toast.makeText(getActivity(), "Update successful!", Toast.LENGTH_LONG).show();
		// The host is given the child's id.
		mCallbacks.onEditChildSuccess(mChild.childId);
	}

	@Subscribe
	public void editError(final ChildUpdateService.EditChildError error) {
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
	}

	@Subscribe
	public void deletedChild(final ChildDeleteService.ChildDeleted success) {
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		mCallbacks.onChildDeleted();
	}

	@Subscribe
	public void childDeletedError(final ChildDeleteService.ChildDeletedError error) {
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.update_child_title);
	}
}
