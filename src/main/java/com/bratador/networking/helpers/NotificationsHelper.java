/*
 * Registers a device token for push notifications by POSTing it, with the platform "GCM", to the
 * endpoints path under the notifications URL, using the current session token. An IOException or a
 * status of 400 or above becomes OperationFailedException.
 */
package com.bratador.networking.helpers;

import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Locale;

public class NotificationsHelper {
    public static void RegisterForPush(String deviceToken) throws OperationFailedException {
        String url = String.format(Locale.US, "%s/endpoints", HttpDataHelper.getNotificationsUrl());

        RegisterEndpointRequest request = new RegisterEndpointRequest();
        request.deviceToken = deviceToken;

        ApiResponse<Void> response;
        try {
            // Uses the Void overload, so the response body is not parsed.
            response = HttpDataHelper.makeRequestWithJsonBody(url, "POST", request, SessionState.sessionToken);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }

        if (response.httpStatusCode >= 400) {
            throw new OperationFailedException(response.httpStatusCode);
        }
    }

    @SuppressWarnings("unused")
    private static class RegisterEndpointRequest {
        public final String Platform = "GCM";
        public String deviceToken;

    }
}
