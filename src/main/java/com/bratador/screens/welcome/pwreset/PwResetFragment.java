/*
 * Runs the password reset screen. An optional email argument prefills the field. A tap validates
 * that the email is not blank, shows progress, disables the button and sends the request through
 * PwResetService. The result returns over the event bus while the fragment is resumed, and both
 * handlers stop progress and re-enable the button. On success it shows a toast and pops this
 * screen off the back stack. On error it passes the response code to a shared popup helper.
 */
package com.bratador.screens.welcome.pwreset;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.screens.welcome.WelcomeCallbacks;
import com.bratador.services.password.PwResetService;
import com.squareup.otto.Subscribe;

public class PwResetFragment extends Fragment {
	
	/**
	 * This is the Bundle key read in onCreateView to prefill the email field.
	 */
	public static final String ARG_EMAIL = "emailarg";
	
	private TextView mEmailTextView;
	private View mResetButton;
	private WelcomeCallbacks mCallbacks;

    public PwResetFragment() {
    	//empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.pwreset_fragment, container, false);
        
        mEmailTextView = (TextView) rootView.findViewById(R.id.pwreset_editText_email);
        
        // Arguments are optional; without the key the field starts empty.
        if ( (getArguments() != null) && (getArguments().containsKey(ARG_EMAIL)) ) {
        	mEmailTextView.setText( getArguments().getString(ARG_EMAIL) );
        }
        
        mResetButton = rootView.findViewById(R.id.pwreset_button);
        mResetButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if ( ! hasFormValidationError() ) {
					((BaseActivity) getActivity()).onProgressStart();
					// A disabled button is what prevents duplicate submissions here. Both result
					// handlers re-enable it, so a result that never arrives leaves the button
					// disabled.
					mResetButton.setEnabled(false);
					PwResetService service = new PwResetService();
					// The email is sent untrimmed, although validation trimmed it only to test for
					// blankness.
					service.fetch( mEmailTextView.getText().toString() );
				}
			}
		});
        
        return rootView;
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	// This is matched by the unregister in onPause.
    	App.getEventBus().register(this);
    }
	
	@Override
    public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
    }
	
	private boolean hasFormValidationError() {
		String error = null;
		
		// Whitespace-only input counts as empty, e.g. "   " shows the invalid-email alert.
		if ( mEmailTextView.getText().toString().trim().length() == 0 ) {
			error = getString(R.string.login_invalidEmail);
		}
		
		if (error != null) {
			SimpleAlertDialog.Show(error, getActivity());
			return true;
		}
		else {
			return false;
		}
	}
	
	@Subscribe
    public void getResetPassword(PwResetService.PwResetSuccess response) {
    	((BaseActivity) getActivity()).onProgressStop();
    	mResetButton.setEnabled(true);
    	Toast.makeText(getActivity(), "Password reset! Please check your email.", Toast.LENGTH_LONG).show();
    	// This pops the top entry of the activity's support fragment back stack, returning to
    	// whatever screen lies beneath.
    	getActivity().getSupportFragmentManager().popBackStack();
    }
    
    @Subscribe
    public void getResetPwError(PwResetService.PwResetError error) {
    	((BaseActivity) getActivity()).onProgressStop();
    	mResetButton.setEnabled(true);
    	// Choosing the message is left to the shared helper, based on the response code.
    	AndroidUtils.showGenericNetworkErrorPopup(error.getResponseCode(), getActivity());
    }
}
