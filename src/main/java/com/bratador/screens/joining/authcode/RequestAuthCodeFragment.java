package com.bratador.screens.joining.authcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.screens.joining.JoinCallbacks;
import com.bratador.services.authcode.AuthCodeRequestService;
import com.squareup.otto.Subscribe;

/**
 * Screen where the user enters a mobile number so a verification code can be sent to it. The menu
 * item opens a confirm dialog, the request runs through AuthCodeRequestService, and the result
 * arrives on the event bus.
 */
public class RequestAuthCodeFragment extends Fragment {

	/**
	 * Whether we currently have a network request in progress
	 */
	public boolean mIsRequestCodeInProgress = false;

	private EditText mPhoneField;

	private JoinCallbacks mCallbacks;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host activity lacks JoinCallbacks, so the cast below cannot
        // fail later.
        if (!(activity instanceof JoinCallbacks)) {
            throw new RuntimeException(
            		"Parent activity needs to implement activity's callbacks");
        }

        mCallbacks = (JoinCallbacks) activity;
    }	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to run, because the request action exists only in the
		// menu.
		setHasOptionsMenu(true);			
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.request_auth_code_fragment, container, false);
        
        // Get a reference to all our fields
        mPhoneField = (EditText) rootView.findViewById(R.id.request_auth_code_editText_phone);
        return rootView;
    }
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.account_request_auth, menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account_request_auth) {
			onRequestAuthCodeButtonClick();
			// The disabled item is re-enabled when supportInvalidateOptionsMenu rebuilds the menu
			// from XML. This happens on No, on error and on success.
			item.setEnabled(false);// so that user can't click it multiple times
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Results are handled only between onResume and onPause. Events posted while paused are
		// kept by the app's bus and delivered here on register.
		App.getEventBus().register(this);
	}

	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}	
	
	private String getPhoneNumber() {
		return mPhoneField.getText().toString().trim();
	}

	private void onRequestAuthCodeButtonClick() {
		// Ignores taps while a request is outstanding. The flag is set in startRequestCodeProcess
		// and cleared by either result handler.
		if (!mIsRequestCodeInProgress){
			// Form validation is not applied here
			final String formError = null;
			
			if (formError == null) {
				showConfirmMobileDialog();
			} else {
				getActivity().supportInvalidateOptionsMenu();
				// Display error dialog
				SimpleAlertDialog.Show(formError, getActivity());
			}
		}
	}

	private String getFormValidationError() {
		String validationError = null;
		
		if (!isValidPhoneNumber(getPhoneNumber())) {
			validationError = getString(R.string.request_auth_code_invalidPhone);
		}
		
		return validationError;
	}

	/**
	 * Whitespace is removed before matching, then an optional leading plus and 11 to 13 digits are
	 * required. For example, "+12 3456 7890 12" becomes "+123456789012" (12 digits) and passes,
	 * while "12345" fails.
	 */
	private boolean isValidPhoneNumber(String phone) {
		return phone != null 
				&& phone.trim().replaceAll("\\s","").matches("^[+]?[0-9]{11,13}$");
	}
	
	/**
	 * Method called up confirm mobile dialog. Uses Yes / No responses.
	 * If Yes, requests the code; if No, re-enables the menu.
	 * Without a number, goes straight to the landing page.
	 */
	private void showConfirmMobileDialog() {	
		if ( getPhoneNumber() == null || getPhoneNumber().trim().length()==0 ) {	
			// No number entered: send user direct to the landing page
			Intent intent = new Intent(getActivity(), App.landingPageActivity);
			// Clearing the task leaves the landing page as the only screen, so Back does not
			// return to the joining flow.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
		} else {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(String.format(getActivity().getString( R.string.request_auth_code_confirmPhone) , 
		    		SessionState.currentUser.firstName));
		    // Not cancelable, so the user must press Yes or No. Only No re-enables the menu.
		    builder.setMessage( getPhoneNumber() ).setCancelable(false)
		           .setPositiveButton(getActivity().getString( R.string.global_Yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   startRequestCodeProcess();
		               }
		           })
		           .setNegativeButton(getActivity().getString( R.string.global_No), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
			  				getActivity().supportInvalidateOptionsMenu();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}	
	
	
	// Request a verification code to be sent
	private void startRequestCodeProcess() {
		((BaseActivity) this.getActivity()).onProgressStart();
		AndroidUtils.hideKeyboard(this.getView());
		// Cleared again only in requestedCode or requestedCodeError.
		mIsRequestCodeInProgress = true;

		// Start service to request code
		new AuthCodeRequestService().fetch(SessionState.sessionToken, getPhoneNumber());
	}	
	

	
	/**
	 * Handler for when the code has been requested.
	 * @param requested
	 */
	@Subscribe
	public void requestedCode(AuthCodeRequestService.AuthCodeRequested requested) {
		((BaseActivity) this.getActivity()).onProgressStop();
		// Rebuilds the menu so the item disabled on tap becomes usable again.
		getActivity().supportInvalidateOptionsMenu();
		
		mIsRequestCodeInProgress = false;
		
		// Go on to the code that was sent to this number
		mCallbacks.gotoVerifyMobile(getPhoneNumber());
		
		
	}	
	
	/**
	 * Handler for if requesting the code fails
	 * @param error
	 */
	@Subscribe
	public void requestedCodeError(AuthCodeRequestService.AuthCodeRequestedError error) {	
		((BaseActivity) this.getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		mIsRequestCodeInProgress = false;
			
		// Trigger a dialog box
		String errorMessage = getString(R.string.global_permissionDenied);
		SimpleAlertDialog.Show(errorMessage , getActivity());
		
	}	
	
}
