package com.bratador.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: shows the window's progress spinner while work is running and
 * tells App which activity is on screen.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setVisibleActivity(this);
        progressRefresh();
    }

    @Override
    protected void onPause() {
        if (App.getInstance().getVisibleActivity() == this) {
            App.getInstance().setVisibleActivity(null);
        }
        super.onPause();
    }

    public void onProgressStart() {
        ProgressSpinnerDelegate.increaseProgress();
        progressRefresh();
    }

    public void onProgressStop() {
        ProgressSpinnerDelegate.decreaseProgress();
        progressRefresh();
    }

    public void progressRefresh() {
        setProgressBarIndeterminateVisibility(ProgressSpinnerDelegate.isInProgress());
    }
}
