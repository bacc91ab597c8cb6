package com.bratador.networking;

/**
 * A failed call as MessageBusService posts it; each service names its own subclass so that
 * screens subscribe to the errors of their own calls.
 */
public class ErrorResponse {
    private int mResponseCode;
    private String mReason;
    private String mUrl;
    private boolean mNetworkError;

    public void fill(int responseCode, String reason, String url, boolean networkError) {
        mResponseCode = responseCode;
        mReason = reason;
        mUrl = url;
        mNetworkError = networkError;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
