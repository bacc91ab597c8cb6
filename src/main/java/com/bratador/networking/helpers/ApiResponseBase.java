/*
 * Holds a response's error code and HTTP status; the default of -1 marks a response built locally,
 * not received.
 */
package com.bratador.networking.helpers;

@SuppressWarnings("unused")
public class ApiResponseBase {
    public static final int HTTP_CACHED = -1;
    public String errorCode;
    public int httpStatusCode = HTTP_CACHED;

    public boolean isCachedResponse() {
        return httpStatusCode == HTTP_CACHED;
    }
}
