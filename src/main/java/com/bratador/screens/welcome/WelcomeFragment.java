/*
 * Shows the first screen with sign-in and join buttons, and signs a returning user in
 * automatically. When a session token is stored, onCreate starts GetCurrentUserTask and
 * onCreateView hides both buttons; the task later either leaves for the landing page or calls
 * showSignInNotInProgressUi to bring them back. Sign-in goes through the host's WelcomeCallbacks,
 * while join opens JoinActivity directly.
 */
package com.bratador.screens.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.groupapp.app.R;
import com.bratador.cache.SessionState;
import com.bratador.screens.joining.JoinActivity;

public class WelcomeFragment extends Fragment {

    private WelcomeCallbacks mActivityCallbacks;
    private Button mJoinButton;
    private Button mSignInButton;

    public WelcomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement WelcomeCallbacks, because the sign-in button calls into it
        // without a null check.
        if (activity instanceof WelcomeCallbacks) {
            mActivityCallbacks = (WelcomeCallbacks) activity;
        } else {
            throw new RuntimeException("Fragment needs to implement base activity's callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If a session token is stored, refresh the current user and go
        // straight to the landing page
        boolean validCurrentSession = SessionState.hasSessionToken();

        if (validCurrentSession) {
            // Started in onCreate rather than onCreateView, so rebuilding the view does not start
            // a second refresh.
            new GetCurrentUserTask(this).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.welcome_fragment, container, false);

        mSignInButton = (Button) rootView.findViewById(R.id.main_button_signin);
        mSignInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivityCallbacks.gotoLogin();
            }
        });

        // Wire up create account button
        mJoinButton = (Button) rootView.findViewById(R.id.main_button_join);
        mJoinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), JoinActivity.class));
            }
        });

        // Checks the same condition as onCreate, so the buttons stay hidden while the refresh
        // started there is running.
        if (SessionState.hasSessionToken()) {
            showSignInInProgressUi();
        } else {
            showSignInNotInProgressUi();
        }

        return rootView;
    }

    private void showSignInInProgressUi() {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        mJoinButton.setVisibility(View.INVISIBLE);
        mSignInButton.setVisibility(View.INVISIBLE);
        Toast.makeText(getActivity(), R.string.main_signinInProgress, Toast.LENGTH_LONG).show();
    }

    /**
     * Public because GetCurrentUserTask calls it when the refresh fails.
     */
    public void showSignInNotInProgressUi() {
        mJoinButton.setVisibility(View.VISIBLE);
        mSignInButton.setVisibility(View.VISIBLE);
    }
}
