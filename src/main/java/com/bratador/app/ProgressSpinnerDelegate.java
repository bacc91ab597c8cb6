package com.bratador.app;

/**
 * Counts the work that is running. A screen's stop and its service's completion may both count
 * one piece of work down, so the count never goes below zero.
 */
public class ProgressSpinnerDelegate {
    private static int mRunning = 0;

    public static synchronized void increaseProgress() {
        mRunning++;
    }

    public static synchronized void decreaseProgress() {
        if (mRunning > 0) {
            mRunning--;
        }
    }

    public static synchronized boolean isInProgress() {
        return mRunning > 0;
    }
}
