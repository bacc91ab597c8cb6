/*
 * Lets a signed-in user change their password from an options-menu action. The new password must
 * be at least six characters and match its confirmation before PwChangeService is called with the
 * session token and both passwords. The result comes back on the app event bus, which this
 * fragment listens to only between onResume and onPause. Success hands control to the host through
 * onPasswordChanged; failure shows an alert and leaves the form as it was.
 */
package com.bratador.screens.profile.changepw;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.PareAppFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.groupapp.app.R;
import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.HasTitle;
import com.bratador.cache.SessionState;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.screens.profile.UserProfileCallbacks;
import com.bratador.services.password.PwChangeService;
import com.squareup.otto.Subscribe;

public class PasswordChangeFragment extends PareAppFragment implements HasTitle {

	private EditText mOriginalPassword, mNewPassword, mVerifyPassword;

	/**
	 * Taken from the activity if it implements the callbacks, otherwise from the parent fragment;
	 * onAttach throws if neither does, so later code can use it without a null check.
	 */
	private UserProfileCallbacks mCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof UserProfileCallbacks) {
			mCallbacks = (UserProfileCallbacks) activity;
		}
		else {
			if (getParentFragment() != null && getParentFragment() instanceof UserProfileCallbacks) {
				mCallbacks = (UserProfileCallbacks) getParentFragment();
			}
			else {
				// Throw exception
				throw new RuntimeException("Fragment needs to implement base activity's callbacks");
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pwchange_fragment, container, false);

		mOriginalPassword = (EditText) rootView.findViewById(R.id.pwchange_editText_original_password);
		mNewPassword = (EditText) rootView.findViewById(R.id.pwchange_editText_password);
		mVerifyPassword = (EditText) rootView.findViewById(R.id.pwchange_editText_password_verify);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_password_change:
				AndroidUtils.hideKeyboard(getView());
				// A failed check has already shown its own alert, so returning false here just
				// ends handling without sending anything.
				if (verifyPasswordInput()) {
					// Disabling the item blocks a second request while this one is in flight; both
					// result handlers rebuild the options menu, which is what brings the item
					// back.
					item.setEnabled(false);
					((BaseActivity) getActivity()).onProgressStart();
					new PwChangeService().fetch(SessionState.sessionToken, mOriginalPassword.getText()
							.toString(), mNewPassword.getText().toString());
				}
				else {
					return false;
				}
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only the new password is checked; for example "abc" fails the length rule with 6 filled into
	 * the message, and "abcdef" against "abcdeg" fails the match rule.
	 */
	public boolean verifyPasswordInput() {
		if (mNewPassword.getText().length() < 6) {
			String error = String.format(getString(R.string.join_invalidPassword), 6);
			SimpleAlertDialog.Show(error, getActivity());
		}
		else if (!mNewPassword.getText().toString().equals(mVerifyPassword.getText().toString())) {
			SimpleAlertDialog.Show(getString(R.string.password_change_must_match), getActivity());
		}
		else {
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed. A result posted while paused is kept by the app's bus and
		// delivered here on register.
		App.getEventBus().register(this);
		getActivity().getActionBar().setTitle(R.string.password_change_title);
	}

	@Override
	public void onPause() {
		App.getEventBus().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void passwordChange(PwChangeService.PasswordChangeSuccess success) {
		// Rebuild the menu and stop the progress indicator before reporting, so the action can be
		// used again once the result is shown.
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		Toast.makeText(getActivity(), getString(R.string.password_change_successful), Toast.LENGTH_LONG).show();
		mCallbacks.onPasswordChanged();
	}

	@Subscribe
	public void passwordChangeError(PwChangeService.PasswordChangeError error) {
		getActivity().supportInvalidateOptionsMenu();
		((BaseActivity) getActivity()).onProgressStop();
		// A 403 is read as a wrong original password; every other code gets the generic error
		// message.
		switch (error.getResponseCode()) {
			case 403:
				SimpleAlertDialog.Show(getString(R.string.password_change_invalid_orig_pass), getActivity());
				break;
			default:
				SimpleAlertDialog.Show(getString(R.string.global_errorMessage), getActivity());
				break;
		}
	}

	@Override
	public String getFragmentOrActivityTitle() {
		return getString(R.string.password_change_title);
	}
}
