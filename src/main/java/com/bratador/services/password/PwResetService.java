/*
 * Posts an email address to the auth server's password-reset request endpoint through a
 * MessageBusService, with no session token, and reports an empty PwResetSuccess once the call
 * returns without throwing.
 */
package com.bratador.services.password;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public class PwResetService {
    private MessageBusService<PwResetSuccess, PwResetInterface> mService =
            new MessageBusService<>();

    public void fetch(String email) {
        String url = String.format("%s/password-reset/request", HttpDataHelper.getAuthUrl());
        final PwResetInput input = new PwResetInput();
        input.email = email;
        // Set on this instance's own bus service before every fetch, so the setting always applies
        // to this request.
        mService.setIntercept401(false);
        mService.fetch(url, PwResetInterface.class, new PwResetError(),
                new MessageBusService.GetResult<PwResetSuccess, PwResetInterface>() {
                    @Override
                    public PwResetSuccess getResult(PwResetInterface service) throws Exception {
                        // Any response content is ignored; only a thrown exception keeps the
                        // success object from being returned.
                        service.go(input);
                        return new PwResetSuccess();
                    }
                });
    }

    public interface PwResetInterface {
        @POST("/")
        Callback<Void> go(@Body PwResetInput input);
    }

    /**
     * Public, unlike the change-password input, and holds the single body field email.
     */
    public static class PwResetInput {
        public String email;
    }

    public static class PwResetSuccess {

    }

    public static class PwResetError extends ErrorResponse {

    }
}
