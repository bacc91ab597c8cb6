/*
 * Refreshes the signed-in user in the background, then either opens the landing page or returns
 * the welcome screen to its sign-in state. WelcomeFragment starts it when a session token exists;
 * doInBackground records a failure in mError, and onPostExecute, on the main thread, acts on it
 * only if the fragment is still attached.
 */
package com.bratador.screens.welcome;

import android.content.Intent;
import android.os.AsyncTask;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.networking.helpers.UserHelper;

public class GetCurrentUserTask extends AsyncTask<Void, Void, Void> {

    private final WelcomeFragment mWelcomeFragment;
    /**
     * Resolved in the constructor so the background step never needs the fragment's resources.
     */
    private final String mGlobalErrorMessage;

    private String mError;

    public GetCurrentUserTask(WelcomeFragment welcomeFragment) {
        super();
        mWelcomeFragment = welcomeFragment;
        mGlobalErrorMessage = welcomeFragment.getString(R.string.global_errorMessage);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            UserHelper.tryRefreshCurrentUser();
        } catch (OperationFailedException e) {
            // Only OperationFailedException becomes an error message; mError stays null on
            // success.
            mError = mGlobalErrorMessage;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The refresh may finish after the fragment has left its activity, and then the result is
        // dropped.
        if (mWelcomeFragment == null || mWelcomeFragment.getActivity() == null
                || mWelcomeFragment.isDetached() || mWelcomeFragment.isRemoving()) {
            return;
        }

        if (mError == null) {
            Intent intent = new Intent(mWelcomeFragment.getActivity(), App.landingPageActivity);
            // Clearing the task means Back from the landing page does not return to the welcome
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mWelcomeFragment.startActivity(intent);
        } else {
            mWelcomeFragment.showSignInNotInProgressUi();
            SimpleAlertDialog.Show(mError, mWelcomeFragment.getActivity());
        }

    }

}
