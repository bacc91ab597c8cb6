/*
 * Logs in with an email and password and stores the returned session token, and logs out with a
 * given token. Login POSTs the credentials to the auth login path; a 401 becomes
 * InvalidLoginDetailsException, any other status of 400 or above becomes OperationFailedException,
 * and a success without a sessionToken in the body throws a plain Exception. Logout POSTs a null
 * body with the token and turns an IOException or an error status into OperationFailedException.
 */
package com.bratador.networking.helpers;

import com.bratador.cache.SessionState;
import com.bratador.exceptions.InvalidLoginDetailsException;
import com.bratador.exceptions.OperationFailedException;

import java.io.IOException;

public class LoginHelper {
    public static void loginWithEmail(
            String email,
            String password) throws Exception, OperationFailedException, InvalidLoginDetailsException {
        String url = String.format("%s/login", HttpDataHelper.getAuthUrl());

        LoginRequest request = new LoginRequest();
        request.email = email;
        request.password = password;

        ApiResponse<LoginResponse> response;
        try {
            response = HttpDataHelper.makeRequestWithJsonBody(url, "POST", request, null, LoginResponse.class);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }

        // HttpDataHelper has already called Http401Handler for this 401 before this check runs.
        if (response.httpStatusCode == 401) {
            throw new InvalidLoginDetailsException();
        } else if (response.httpStatusCode >= 400) {
            throw new OperationFailedException(response.httpStatusCode);
        }


        // Reached only with a status below 400; an empty body or a body without sessionToken is
        // treated as a parse failure.
        if (response == null || response.value == null || response.value.sessionToken == null) {
            throw new Exception("Couldn't parse json");
        }
        else if (response != null && response.value != null && response.value.sessionToken != null)
        {
            SessionState.persistSessionToken(response.value.sessionToken);
        }
    }

    public static void logout(String sessionToken) throws OperationFailedException {
        String url = String.format("%s/logout", HttpDataHelper.getAuthUrl());

        ApiResponse<Void> response;
        try {
            // Uses the Void overload, so any logout response body is ignored.
            response = HttpDataHelper.makeRequestWithJsonBody(url, "POST", null, sessionToken);
            if (response.httpStatusCode >= 400) {
                throw new OperationFailedException(response.httpStatusCode);
            }
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }
    }

    @SuppressWarnings("unused")
    public static class LoginRequest {
        public String email;
        public String password;
    }

    @SuppressWarnings("unused")
    public static class LoginResponse {
        public String sessionToken;
    }
}
