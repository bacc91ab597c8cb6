/*
 * Runs the login screen. It reads an email and password, checks that neither is blank, and then
 * shows progress on the hosting BaseActivity while LoginService sends the request. The result
 * arrives later over the app event bus at the two @Subscribe methods, which can only receive
 * events while the fragment is registered between onResume and onPause. The _isLoginInProgress
 * flag blocks a second submit until one of those handlers clears it. On success the app registers
 * for push and opens the landing activity in a fresh task. On error it shows an alert, and a 401
 * gets its own message.
 */
package com.bratador.screens.welcome.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.push.gcm.GcmRegistration;
import com.bratador.screens.welcome.WelcomeCallbacks;
import com.bratador.services.LoginService;
import com.squareup.otto.Subscribe;

public class LoginFragment extends Fragment {

	/**
	 * This flag is set by startLoginProcess and cleared only by getLogin or getLoginError, so a
	 * tap that comes while a request is running is ignored.
	 */
	public boolean _isLoginInProgress = false;
	
	private EditText mLoginEditText;
	private EditText mPasswordEditText;
	private WelcomeCallbacks mCallbacks;
	
    public LoginFragment() {
    	//required empty constructor
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host activity is tried first, then a parent fragment when this one is nested. If
    	// neither implements WelcomeCallbacks, attaching fails at once rather than crashing later
    	// on a click.
    	if (activity instanceof WelcomeCallbacks) {
    		mCallbacks = (WelcomeCallbacks) activity;
    	} else if ( (getParentFragment() != null) && (getParentFragment() instanceof WelcomeCallbacks) ) {
    		//nested fragment: the parent fragment provides the callbacks
    		mCallbacks = (WelcomeCallbacks) getParentFragment();
    	} else {
    		throw new RuntimeException("Fragment needs to implement base activity's callbacks");
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        
        mLoginEditText = (EditText) rootView.findViewById(R.id.login_editText_email);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.login_editText_password);
        
        rootView.findViewById(R.id.login_button_signin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The in-progress check runs first, so a tap during a running login never shows
				// validation alerts. hasFormValidationError returns true after it has already
				// shown its own alert.
				if ( ( ! _isLoginInProgress ) && ( ! hasFormValidationError() ) ) {
					startLoginProcess();
				}
			}
		});
        
        rootView.findViewById(R.id.login_forgot_pw_textview).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The raw typed email, untrimmed and possibly empty, is handed on so the reset
				// screen can prefill its field.
				mCallbacks.gotoPwReset(mLoginEditText.getText().toString());
			}
		});
        
        return rootView;
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	// Each onResume registration is matched by the unregister in onPause.
    	App.getEventBus().register(this);
    }
	
	@Override
    public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
    }
	
	private void startLoginProcess() {
    	((BaseActivity) getActivity()).onProgressStart();
    	_isLoginInProgress = true;
    	
    	// The email is trimmed but the password is sent exactly as typed, so a password with
    	// leading or trailing spaces keeps them.
    	String login = mLoginEditText.getText().toString().trim();
    	String pass = mPasswordEditText.getText().toString();
    	
    	LoginService service = new LoginService();
    	service.fetch(login, pass);
	}
	
	private boolean hasFormValidationError() {
		String error = null;
		
		// Only the first failing check is reported. If both fields are blank, only the
		// invalid-email message appears. A password of only spaces counts as blank because it is
		// trimmed here.
		if ( mLoginEditText.getText().toString().trim().length() == 0 ) {
			error = getString(R.string.login_invalidEmail);
		}
		else if ( mPasswordEditText.getText().toString().trim().length() == 0 ) {
			error = getString(R.string.login_invalidPassword);
		}
		
		if (error != null) {
			SimpleAlertDialog.Show(error, getActivity());
			return true;
		}
		else {
			return false;
		}
	}
    
    /**
     * This receives LoginService's success event. By then LoginService has already stored the
     * session token and asked for a user refresh.
     */
    @Subscribe
    public void getLogin(LoginHelper.LoginResponse response) {
    	((BaseActivity) getActivity()).onProgressStop();
    	_isLoginInProgress = false;

        GcmRegistration.Register(App.getContext());
    	Intent intent = new Intent(getActivity(), App.landingPageActivity);
    	// NEW_TASK together with CLEAR_TASK discards the existing task, welcome screens included,
    	// so Back from the landing page does not return here.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    			| Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(intent);
    }
    
    @Subscribe
    public void getLoginError(LoginService.LoginError error) {
    	((BaseActivity) getActivity()).onProgressStop();
    	_isLoginInProgress = false;
    	
    	switch ( error.getResponseCode() ) {
    	// A 401 from the login endpoint is reported as invalid credentials. Every other code,
    	// including server errors, gets the generic error message.
    	case 401: {
    		SimpleAlertDialog.Show(getString(R.string.global_invalidLogin), getActivity());
    		break;
    	}
    	default: {
        	SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
    		break;
    	}
    	}
    }
}
