package com.bratador.app;

/**
 * Follows the lifecycle of the view it presents.
 */
public interface Presenter {
    public void onResume();

    public void onPause();
}
