/*
 * Sends a password change to the auth server's password-change endpoint through a
 * MessageBusService, with the session token as a header and the old and new passwords in the
 * request body. The result callback makes the blocking call and, if it returns without throwing,
 * reports an empty PasswordChangeSuccess; the Child the server returns is ignored.
 * PasswordChangeError is the error type handed to the bus service.
 */
package com.bratador.services.password;

import com.bratador.models.Child;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class PwChangeService {
    private MessageBusService<PasswordChangeSuccess, PasswordChangeInterface> mService =
            new MessageBusService<>();

    public void fetch(final String sessionToken, final String oldPass, final String newPass) {
        String url = String.format(Locale.US, "%s/password-change", HttpDataHelper.getAuthUrl());
        final PasswordChangeInput input = new PasswordChangeInput();
        input.newPassword = newPass;
        input.oldPassword = oldPass;
        mService.fetch(url, PasswordChangeInterface.class, new PasswordChangeError(),
                new MessageBusService.GetResult<PasswordChangeSuccess, PasswordChangeInterface>() {
                    @Override
                    public PasswordChangeSuccess getResult(PasswordChangeInterface service) {
                        // The returned Child is discarded, so success means only that the call did
                        // not throw.
                        service.go(sessionToken, input);
                        return new PasswordChangeSuccess();
                    }
                });
    }

    public interface PasswordChangeInterface {
        @POST("/")
        Child go(@Header("session_token") String sessionToken, @Body PasswordChangeInput input);
    }

    /**
     * The field names newPassword and oldPassword become the keys of the request body.
     */
    private static class PasswordChangeInput {
        public String newPassword;
        public String oldPassword;
    }

    public static class PasswordChangeSuccess {

    }

    public static class PasswordChangeError extends ErrorResponse {

    }
}
