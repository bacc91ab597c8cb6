/*
 * Edits a child's name, boy/girl role, date of birth and photo, then hands the updated Child to a
 * save callback supplied by the activity or the parent fragment. The Child, the temp image path
 * and two image flags are restored from arguments or saved state, so editing survives recreation.
 * A picked photo is written to a temp file and shown. On save the form is validated, and if a new
 * photo is still local it is first uploaded through ImageUploadService. The upload result arrives
 * on the app bus, which is only heard while resumed, and the success handler re-runs save, which
 * then completes.
 */
package com.bratador.screens.joining.editchild;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.groupapp.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.app.SelectPhotoManager;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.models.Child;
import com.bratador.models.Role;
import com.bratador.screens.joining.SaveChildCallbacks;
import com.bratador.services.ImageUploadService;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Years;

public class EditChildFragment extends PareAppFragment implements DatePickerFragment.DatePickerCallback, HasTitle {
	
	/**
	 * Age limit in whole years. isChildTooOld rejects an age equal to it, and the validation
	 * message shows this number.
	 */
	public static final int childMaxAge = 100;
	
	/**
	 * Request code given to the photo selection and matched in onActivityResult to recognise its
	 * result.
	 */
	private static final int PHOTO_TAKEN_RESULT_TAG = 0x17;
	public static final String datePickerTag = "DATE_PICKER";

	private SaveChildCallbacks mCallbacks;

	/**
	 * Whether we currently have a network request to upload an image
	 * in progress
	 */
	public boolean mIsUploadImageInProgress = false;
	
	/**
	 * True from the moment a photo is processed into the temp file until its upload succeeds.
	 * While it is set, save uploads instead of finishing.
	 */
	public boolean mIsImageAwaitingUpload = false;

	/**
	 * Path of the temporary file holding the selected image
	 */
	public String mTempImageFilePath;

	// Whether this user has selected an image
	private boolean mHasSelectedImage = false;

    // The child being edited
    public Child mChild;

	private EditText mDobField;
	
    private RadioGroup mBoyGirlRadioGroup;
	private EditText mNameField;
    private ImageView mProfileImageView;
    private ImageView mAddPhotoImageView; 	
	
	private SelectPhotoManager mPhotoManager;	
	
    /**
     * Called before onCreate
     * 
     * First call back from a fragment lifecycle
     * 
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mPhotoManager = new SelectPhotoManager(activity);
        
        // Either on of the following will do
        if (activity instanceof SaveChildCallbacks) {
        	mCallbacks = (SaveChildCallbacks) activity;
        } else { 
        	if (this.getParentFragment() != null && this.getParentFragment() instanceof SaveChildCallbacks){ 
        		mCallbacks = (SaveChildCallbacks) this.getParentFragment();
        	} else {       	
	            throw new RuntimeException(
	            		"Activity / Parent activity needs to implement fragment's callbacks");
        	}
        }
    }

    /**
     * Called after onAttach
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);				
		
		// Saved state is preferred over arguments. Either one must carry the "profile" Child,
		// because onCreateView reads its fields without a null check.
		Bundle bundle = savedInstanceState != null ? savedInstanceState
				: getArguments();				
        
		mChild = bundle.getParcelable("profile");

		mTempImageFilePath = bundle.getString("file");
				
		// On first creation the arguments may lack these keys, so both flags fall back to false.
		mHasSelectedImage = bundle.containsKey("image") ? bundle.getBoolean("image") : false;
		mIsImageAwaitingUpload = bundle.containsKey("url") ? bundle.getBoolean("url") : false;	
    }
    
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("profile", mChild);
		
		bundle.putString("file", mTempImageFilePath);
		bundle.putBoolean("image", mHasSelectedImage);
		bundle.putBoolean("url", mIsImageAwaitingUpload);
	}    
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.child_edit_fragment, container, false);

        // Boy / girl radio group
        mBoyGirlRadioGroup = (RadioGroup) rootView.findViewById(R.id.edit_child_boygirl_radiogroup);
        // A role other than son or daughter leaves no button checked, and getRole then reports
        // son.
        if ( mChild.role == Role.ROLE_SON ){
        	mBoyGirlRadioGroup.check( R.id.edit_child_boy_radiobutton );
        } else if ( mChild.role == Role.ROLE_DAUGHTER ) {
        	mBoyGirlRadioGroup.check( R.id.edit_child_girl_radiobutton );
        }
        
        // Edit fields
		mNameField = (EditText) rootView.findViewById(R.id.edit_child_editText_name);
		mDobField = (EditText) rootView.findViewById(R.id.edit_child_editText_dob);
		setupDatePicker();

        mProfileImageView = (ImageView) rootView.findViewById(R.id.edit_child_imageView_profile);
        mAddPhotoImageView = (ImageView) rootView.findViewById(R.id.edit_child_imageView_addPhoto);
		
		Button addPhotoButton = (Button) rootView
				.findViewById(R.id.edit_child_button_addPhoto);
		
		addPhotoButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onAddPhotoButtonClick();
			}
		});		
		
		// Set fields with existing data
		mNameField.setText(mChild.firstName);
		
		if ( mChild.dateOfBirth != null ){
			setDobField(mChild.dateOfBirth);
		}

		// An existing image also counts as selected for validation, because setImage sets
		// mHasSelectedImage.
		if ( mChild.imageUri != null && mChild.imageUri.length() > 0 ){
			setImage(mChild.imageUri);
		}

		
        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.child_edit, menu);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.child_edit_save) {
			// The item is disabled before the click is handled. It is re-enabled when the menu is
			// rebuilt after a validation error, a failed upload or a direct save.
			item.setEnabled(false); // so that user can't click it multiple times
			onSaveButtonClick();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	public void setupDatePicker(){
		mDobField.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
			    	// Show dialog for editing the birth date
					
					final DialogFragment newFragment ;
					
					// Then we need to extract a year / month / day
					if ( mChild.dateOfBirth != null ) {
						
						DateTime bday = new DateTime( mChild.dateOfBirth );
						
						// Joda months run 1–12, and the picker is given the month minus one. For
						// example, a March birthday is passed as month 2.
						newFragment = DatePickerFragment.newInstance(EditChildFragment.this	, bday.getYear(), bday.getMonthOfYear() - 1, bday.getDayOfMonth() );
					} else {
						newFragment = DatePickerFragment.newInstance(EditChildFragment.this);
					}

				    newFragment.show(getActivity().getSupportFragmentManager(), datePickerTag );
					// Clearing focus lets a later tap give the field focus again, which reopens
					// the picker. While the field keeps focus, the listener would not fire.
					v.clearFocus();
				}
			}
		});		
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
	
	private String getName() {
		return mNameField.getText().toString().trim();
	}
	
	private void setDobField( Date date ) {
		// The date is formatted in the default locale's date style for display only. The Date
		// itself is kept in mChild.
		mDobField.setText(
				DateFormat.getDateInstance().format(date) );	
	}
	
	
	public void onDateSelected(Date date) {
		mChild.dateOfBirth = date;
		setDobField( date );
	}
	
	public void onPhotoSelected( Intent data ){
		
		// The temp file path was set by onAddPhotoButtonClick before the selection started. It is
		// both the fallback source and the destination of processing.
		final Uri tempUri = Uri.parse( "file://" + mTempImageFilePath );
	    Uri selectedImageUriTemp = null;
	    
        if (data != null) {
            selectedImageUriTemp = data.getData();
        }

        // When the result carries no data URI, the image is taken to be in the temp file already,
        // so it is processed in place.
        if (selectedImageUriTemp == null) {        	
        	selectedImageUriTemp = tempUri;
        }		    
		
		try {
	        // Process the image into the temp file
	        mPhotoManager.processImage( selectedImageUriTemp, tempUri );
	        
	        // After saving the photo, show the photo and hide the add photo icon
	        setImage(tempUri.toString());
	        
	        // This is marked only after processing succeeds. A failure leaves the shown image and
	        // the flags untouched and displays an error.
	        mIsImageAwaitingUpload = true;
			
		} catch (Exception e) {
			SimpleAlertDialog.Show( this.getString(R.string.global_couldNotSelectPhoto), this.getActivity());
			e.printStackTrace();
		}	    				
		
	}
	
	// Display the image
	private void setImage( String filepath ) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage( filepath , mProfileImageView, App.getDisplayImageOptions(this.getActivity(), getResources().getDimensionPixelSize(R.dimen.profile_image_large_width) ));
		
		mAddPhotoImageView.setVisibility(View.INVISIBLE);
		// The selected-image flag is set whether the source is an existing URI or a new temp file.
		mHasSelectedImage = true;		
	}
	
	private void onAddPhotoButtonClick(){
		try {
			mTempImageFilePath = mPhotoManager.beginSelection( PHOTO_TAKEN_RESULT_TAG );

		} catch (Exception e) {
			SimpleAlertDialog.Show( this.getString(R.string.global_couldNotSelectPhoto), this.getActivity());
			
			e.printStackTrace();
		}	    		
	}

	private void onSaveButtonClick(){
		// Set the form data
		final String formError = getFormValidationError();

		// If we have no error then we can begin the next phase.
		if (formError == null) {
			
			// There are three outcomes. A local photo not yet uploading starts the upload, and no
			// pending photo saves at once. A pending photo that is already uploading, or that has
			// no temp path, takes neither branch, so the click does nothing.
			if ( mIsImageAwaitingUpload && !mIsUploadImageInProgress && mTempImageFilePath !=null ) {
				// First we need to upload the image.
				populateChildModel();
				
				// Upload image
				mIsUploadImageInProgress = true;
				((BaseActivity) this.getActivity()).onProgressStart();				
			
				// Upload image to server
				new ImageUploadService().fetch("jpg", SessionState.sessionToken, mTempImageFilePath );
			} else if ( !mIsImageAwaitingUpload ) {	
				getActivity().supportInvalidateOptionsMenu();
				// Hand the child over to the callbacks
				populateChildModel();
				// By now mChild.imageUri holds either the original URI or the one returned by the
				// upload, since populateChildModel sets only name and role.
				mCallbacks.onSaveChild(mChild);
			}
		} else {
			getActivity().supportInvalidateOptionsMenu();
			// Display error dialog
		    SimpleAlertDialog.Show( formError, getActivity());
		}		
	}
	
	private void populateChildModel(){
		mChild.firstName = getName();
		mChild.role = getRole();
	}

	
    private Role getRole(){
    	// When no button is checked the id is -1, which falls to the default and yields son.
    	int selection = mBoyGirlRadioGroup.getCheckedRadioButtonId();
    	
    	Role role;
    	switch(selection) {
    	    case R.id.edit_child_boy_radiobutton:
    	    	role = Role.ROLE_SON;
    	    	break;
    	    case R.id.edit_child_girl_radiobutton:    	    	
    	    	role = Role.ROLE_DAUGHTER;
    	    	break;
    	    default:
    	    	role = Role.ROLE_SON;
    	    	break;
    	}
    	
    	return role;
    }    
	
	private String getFormValidationError() {
		String validationError = null;
		
		// Checks run in order and only the first failure is reported. For example, an empty name
		// hides a missing photo.
		if (getName().length() == 0) {
			validationError = getString(R.string.edit_child_nameNotEntered);
		} else if ( !mHasSelectedImage ) {
			validationError = getString(R.string.edit_child_imageNotAdded);
		} else if ( mChild.dateOfBirth == null ) {
			validationError = getString(R.string.edit_child_ageNotEntered);
		} else if ( isChildTooOld( mChild.dateOfBirth )  ) {
			
			validationError = String.format( getString(R.string.edit_child_ageTooOld), EditChildFragment.childMaxAge );
		}
		
		return validationError;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Only a successful result for the photo request is handled. Cancellations and other
	    // request codes go straight to the superclass.
	    if (requestCode == PHOTO_TAKEN_RESULT_TAG && resultCode == Activity.RESULT_OK) {

	    	// Pass the result to the fragment shown in the container
	    	EditChildFragment selectedFragment = (EditChildFragment) getFragmentManager().findFragmentById(R.id.container);
	    	
	    	selectedFragment.onPhotoSelected( data );
	    }
	    
		super.onActivityResult(requestCode, resultCode, data);
	
	}
	
	@Subscribe
	public void imageUploaded(ImageUploadService.ImageUploadedResponse uploaded) {
		((BaseActivity) this.getActivity()).onProgressStop();
				
		mIsUploadImageInProgress = false;
		mIsImageAwaitingUpload = false;
		// The server URI replaces the local one before save runs again. Since
		// mIsImageAwaitingUpload is now false, that call takes the direct-save branch.
		mChild.imageUri = uploaded.imageUri;
		
		// Call this again. This time there would be no image upload. Resume
		onSaveButtonClick();
	}
	
	@Subscribe
	public void imageUploadedError(ImageUploadService.ImageUploadedError error) {
		// mIsImageAwaitingUpload stays true, so the next Save retries the upload. The menu is
		// rebuilt, which enables Save again.
		mIsUploadImageInProgress = false;
		getActivity().supportInvalidateOptionsMenu();
		
		((BaseActivity) this.getActivity()).onProgressStop();
		SimpleAlertDialog.Show( getString(R.string.global_errorMessage), this.getActivity() );			
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.child_add_title);
	}	
	
	/** Returns whether or not the given date is too old
	 */
	private static boolean isChildTooOld(Date birthDay) {
		DateTime bday = new DateTime( birthDay );
		// This counts whole years between the birthday and now, truncated. For example, a birthday
		// 99 years and 11 months ago gives 99 and passes, while exactly 100 years fails.
		return Years.yearsBetween(bday, new DateTime(DateTimeZone.UTC) ).getYears() >= childMaxAge ;
	}	
}
