/*
 * Sends a PATCH of profile fields to the users endpoint through a MessageBusService, authorised by
 * a session token header. The user is not named in the URL; only the token and the body go with
 * the request. When the call returns without throwing, UserHelper.tryRefreshCurrentUser runs and
 * an empty EditUserSuccess is reported. EditUserError is the error type the bus service receives.
 */
package com.bratador.services.profile;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PATCH;

public class UserUpdateService {
    private MessageBusService<EditUserSuccess, EditUserInterface> mService =
            new MessageBusService<>();

    public void fetch(final String sessionToken, final PatchUserInput input) {
        // Locale.US keeps the formatted URL independent of the device locale.
        String url = String.format(Locale.US, "%s/users", HttpDataHelper.getPawsUrl());
        mService.fetch(url, EditUserInterface.class, new EditUserError(),
                new MessageBusService.GetResult<EditUserSuccess, EditUserInterface>() {
                    @Override
                    public EditUserSuccess getResult(EditUserInterface service) throws Exception {
                        // The returned Callback is discarded; only whether the call throws decides
                        // what happens next.
                        service.go(sessionToken, input);
                        // Placed after the PATCH so the refresh runs only once the update call has
                        // returned, and never after a throwing call.
                        UserHelper.tryRefreshCurrentUser();
                        return new EditUserSuccess();
                    }
                });
    }

    public interface EditUserInterface {
        @PATCH("/")
        Callback<Void> go(@Header("session_token") String sessionToken,
                          @Body PatchUserInput input);
    }

    /**
     * All six fields are public Strings that may be null; nothing here validates or trims them
     * before they are sent.
     */
    public static class PatchUserInput {
        public String postcode;
        public String role;
        public String phone;
        public String profileImage;
        public String firstName;
        public String surname;

        /**
         * Every argument is a String, so passing them in the wrong order still compiles; the order
         * is postcode, role, phone, profileImage, firstName, surname.
         */
        public PatchUserInput(String postcode,
                              String role,
                              String phone,
                              String profileImage,
                              String firstName,
                              String surname) {
            this.postcode = postcode;
            this.role = role;
            this.phone = phone;
            this.profileImage = profileImage;
            this.firstName = firstName;
            this.surname = surname;
        }
    }

    public static class EditUserSuccess {

    }

    public static class EditUserError extends ErrorResponse {

    }
}
