/*
 * Refreshes the signed-in user with a GET to the users path using the session token, and persists
 * the returned user. If the request throws IOException while a current user is already held, the
 * error is swallowed and that user is kept.
 */
package com.bratador.networking.helpers;

import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.models.User;

import java.io.IOException;

public class UserHelper {
    public static void tryRefreshCurrentUser() throws OperationFailedException {
        String url = String.format("%s/users", HttpDataHelper.getPawsUrl());

        ApiResponse<User> response = null;
        try {
            response = HttpDataHelper.makeGetRequest(url, SessionState.sessionToken, User.class);
        } catch (IOException e) {
            if (SessionState.currentUser == null) {
                throw new OperationFailedException(e);
            }
        }

        // Null only when the request failed and a current user already exists.
        if (response != null) {
            if (response.httpStatusCode >= 400) {
                throw new OperationFailedException(response.httpStatusCode);
            }

            SessionState.persistCurrentUser(response.value);
        }
    }
}
