package com.bratador.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.groupapp.app.R;

/**
 * Base of the app's activities: shows the window's progress spinner while work is running, tells
 * App which activity is on screen, and hands results on to the screen that asked for them.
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

    /**
     * SelectPhotoManager starts the photo chooser from the activity, so its result is handed on to
     * the screen that asked for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultScreen().onActivityResult(requestCode, resultCode, data);
    }

    /** The screen that the activity shows in its container. */
    protected Fragment resultScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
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
