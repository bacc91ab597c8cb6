/*
 * Starts on WelcomeFragment in the container and, when asked through the callbacks, swaps in the
 * sign-in or password-reset screen. Each swap goes on the back stack with slide animations, so
 * Back returns to the previous screen.
 */
package com.bratador.screens.welcome;

import android.os.Bundle;
import android.view.Window;

import com.groupapp.app.R;
import com.bratador.app.BaseActivity;
import com.bratador.screens.welcome.login.LoginFragment;
import com.bratador.screens.welcome.pwreset.PwResetFragment;

/**
 * The start: sign in or join, and the password reset.
 */
public class WelcomeActivity extends BaseActivity implements WelcomeCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        // On recreation the fragment manager restores the screen that was shown, so the welcome
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new WelcomeFragment()).commit();
        }
    }

    @Override
    public void gotoLogin() {
        show(new LoginFragment());
    }

    @Override
    public void gotoPwReset(String email) {
        PwResetFragment fragment = new PwResetFragment();
        Bundle args = new Bundle();
        // The email reaches the reset screen under PwResetFragment's own argument key.
        args.putString(PwResetFragment.ARG_EMAIL, email);
        fragment.setArguments(args);
        show(fragment);
    }

    private void show(android.support.v4.app.Fragment fragment) {
        // The four animations are enter, exit, pop-enter and pop-exit. A new screen slides in from
        // the right, and popping the back stack slides it back out to the right.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
