/*
 * Adds the deserialized response body, value, to the status fields.
 */
package com.bratador.networking.helpers;

@SuppressWarnings("unused")
public class ApiResponse<T> extends ApiResponseBase {
    public T value;
}
