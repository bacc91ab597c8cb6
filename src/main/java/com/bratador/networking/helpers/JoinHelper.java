/*
 * Registers a new user by POSTing the profile fields as JSON to the users path under the paws URL,
 * with no session token. An IOException becomes OperationFailedException, status 409 becomes
 * EmailAlreadyExistsException, and any other status of 400 or above becomes
 * OperationFailedException carrying that status.
 */
package com.bratador.networking.helpers;

import com.bratador.exceptions.EmailAlreadyExistsException;
import com.bratador.exceptions.OperationFailedException;

import java.io.IOException;

public class JoinHelper {
    public static void joinAsNewUser(
            String firstName,
            String surname,
            String email,
            String password,
            String postCode,
            String imageUri) throws OperationFailedException, EmailAlreadyExistsException {
        String url = String.format("%s/users", HttpDataHelper.getPawsUrl());

        JoinRequest request = new JoinRequest();
        request.firstName = firstName;
        request.surname = surname;
        request.email = email;
        request.password = password;
        request.postCode = postCode;
        request.profileImage = imageUri;

        ApiResponse<Void> response;
        try {
            // The cast selects the Class overload with T as Void.
            response = HttpDataHelper.makeRequestWithJsonBody(url, "POST", request, null, (Class<Void>) null);
        } catch (IOException e) {
            throw new OperationFailedException(e);
        }

        if (response.httpStatusCode == 409) {
            throw new EmailAlreadyExistsException();
        } else if (response.httpStatusCode >= 400) {
            throw new OperationFailedException(response.httpStatusCode);
        }
    }

    @SuppressWarnings("unused")
    private static class JoinRequest {
        public String firstName;
        public String surname;
        public String email;
        public String password;
        public String postCode;
        public String profileImage;
    }
}
