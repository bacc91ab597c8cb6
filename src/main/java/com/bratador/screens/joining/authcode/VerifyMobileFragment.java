/*
 * Lets a joining user confirm a phone number by entering the code sent to it, or ask for the code
 * to be sent again. The number arrives in the arguments under "number" and is kept across
 * recreation through saved state. Each menu action disables its item, starts the progress
 * indicator and calls a service. The outcome comes back as an event on the app bus, which this
 * fragment only receives while resumed. Two in-progress flags keep verify and resend from
 * overlapping, and each result handler clears its flag and rebuilds the menu.
 */
package com.bratador.screens.joining.authcode;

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

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.screens.joining.JoinCallbacks;
import com.bratador.services.authcode.AuthCodeRequestService;
import com.bratador.services.authcode.AuthCodeVerifyService;
import com.squareup.otto.Subscribe;

public class VerifyMobileFragment extends Fragment {

	private String mPhoneNumber;

	/**
	 * Whether we currently have a network request in progress
	 */
	public boolean mIsVerifyMobileInProgress = false;
	/**
	 * Set while a resend is pending. Both actions check both flags, so at most one request runs at
	 * a time.
	 */
	public boolean mIsRequestCodeInProgress = false;

	private EditText mCodeEditText;

	private JoinCallbacks mCallbacks;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must supply the join navigation that the success handler uses, so any other
        // host fails here at attach time.
        if (!(activity instanceof JoinCallbacks)) {
            throw new RuntimeException(
            		"Parent activity needs to implement activity's callbacks");
        }

        mCallbacks = (JoinCallbacks) activity;
    }    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Saved state wins over arguments, so a recreated fragment keeps its number. One of the
		// two must be present, because the bundle is read without a null check.
		Bundle bundle = savedInstanceState != null ? savedInstanceState
				: getArguments();
				
		mPhoneNumber = bundle.getString("number");
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A String is Serializable, so getString in onCreate reads this value back under the same
		// key.
		bundle.putSerializable("number", mPhoneNumber);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.verify_mobile_fragment, container, false);
        
        // Get a reference to all our fields
        mCodeEditText = (EditText) rootView.findViewById(R.id.verify_mobile_editText_code);

        return rootView;
    }
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.account_verify_number, menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_account_verify) {
			onVerifyButtonClick();
			// The item stays disabled until a result handler or a validation error rebuilds the
			// menu. If the click is ignored because a request is pending, the handler for that
			// request re-enables it later.
			item.setEnabled(false);// so that user can't click it multiple times
		}
		
		if (item.getItemId() == R.id.menu_account_rerequest) {
			onResendButtonClick();
			item.setEnabled(false);// so that user can't click it multiple times
		}		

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

	public String getCode() {
		return mCodeEditText.getText().toString().trim();
	}
	
	
	private void onResendButtonClick() {
		if (!mIsRequestCodeInProgress && !mIsVerifyMobileInProgress ){
			// Start process
			startResendVerifyMobileProcess();
		}		
	}
	
	private void startResendVerifyMobileProcess() {
		((BaseActivity) this.getActivity()).onProgressStart();

		// Only the resend flag is set, which also blocks verify until requestedCode or
		// requestedCodeError clears it. The stored number is reused, not any field input.
		mIsRequestCodeInProgress = true;
		
		// Start service to request code
		new AuthCodeRequestService().fetch(SessionState.sessionToken, mPhoneNumber );
	
	}	
	
	
	private void onVerifyButtonClick() {
		if (!mIsVerifyMobileInProgress && !mIsRequestCodeInProgress){
			final String formError = getFormValidationError();
			
			if (formError == null) {
				// Verify the code
				startVerifyMobileProcess();
			} else {
				// Rebuilding the menu re-enables the verify item that was disabled on click, so
				// the user can correct the code and try again.
				getActivity().supportInvalidateOptionsMenu();
				// Display error dialog
				SimpleAlertDialog.Show(formError, getActivity());
			}
		}
	}

	private String getFormValidationError() {
		String validationError = null;
		
		// The trimmed input must be exactly four characters. For example, " 1234 " passes, while
		// "123" and "12345" fail. Only the length is checked.
		if (getCode().length() != 4) {
			validationError = getString(R.string.verify_mobile_invalidFormat);
		}
		
		return validationError;
	}

	private void startVerifyMobileProcess() {
		((BaseActivity) this.getActivity()).onProgressStart();

		mIsVerifyMobileInProgress = true;
			
		AndroidUtils.hideKeyboard(this.getView());
		
		// Send the code for verification
		new AuthCodeVerifyService().fetch(SessionState.sessionToken, getCode() );
	
	}

	/**
	 * Handler for if code successfully requested
	 * @param code
	 */
	@Subscribe
	public void requestedCode(AuthCodeRequestService.AuthCodeRequested code) {
		((BaseActivity) this.getActivity()).onProgressStop();
		// supportInvalidateOptionsMenu makes the menu be created again, which undoes the
		// setEnabled(false) done on click.
		getActivity().supportInvalidateOptionsMenu();
		
		mIsRequestCodeInProgress = false;
		
		// Trigger a dialog box
		String successMsg = getString(R.string.verify_mobile_resent_code , mPhoneNumber );
		SimpleAlertDialog.Show(successMsg , getActivity());
	}	
	
	/**
	 * Handler for if something fails with resend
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
	
	/**
	 * Handler for when we verify the number.
	 * @param code
	 */
	@Subscribe
	public void codeVerified(AuthCodeVerifyService.VerifiedNumber code) {
		((BaseActivity) this.getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
		
		mIsVerifyMobileInProgress = false;
		
		// Move on to adding family
		mCallbacks.gotoAddFamily();
	}
	
	
	/**
	 * Handler for if verifying the number fails
	 * @param error
	 */
	@Subscribe
	public void codeVerifiedError(AuthCodeVerifyService.VerifiedNumberError error) {	
		((BaseActivity) this.getActivity()).onProgressStop();
		getActivity().supportInvalidateOptionsMenu();
			
		mIsVerifyMobileInProgress = false;
		
		// A 403 response means the server rejected the entered code, so the user is asked to
		// retry. Every other response code gets the generic error message.
		switch ( error.getResponseCode() ){
			case 403: {
				// invalid code
				String tryAgain = getString(R.string.verify_mobile_invalid_code);
				SimpleAlertDialog.Show( tryAgain, getActivity());
				break;
			}
			default:{
				String errorMessage = getString(R.string.global_errorMessage);
				SimpleAlertDialog.Show( errorMessage, getActivity());
			}
		}
		
		
	}

}
