/*
 * Sends a phone verification code to the auth server for checking. It POSTs the code in the body
 * with the session token in a header. Success yields a new, empty VerifiedNumber, since no reply
 * data is read, and failures use a VerifiedNumberError. It pairs with AuthCodeRequestService,
 * which asks for the code to be sent.
 */
package com.bratador.services.authcode;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class AuthCodeVerifyService {

    public static class VerifiedNumberError extends ErrorResponse {
    }

    /**
     * This empty marker type lets subscribers recognize the success event by its class alone.
     */
    public static class VerifiedNumber {
        public VerifiedNumber() {
        }
    }

    /**
     * This is serialized as the request body, with the field name used as the JSON key.
     */
    private static class VerifyNumberRequest {
        public String authCode;

        public VerifyNumberRequest() {
        }
    }

    public interface VerifyNumberInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body VerifyNumberRequest request);
    }

    private MessageBusService<VerifiedNumber, VerifyNumberInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, String authCode) {
        String url = String.format("%s/phone-auth-code-verification", HttpDataHelper.getAuthUrl());
        // The request is built before fetch so the anonymous callback can capture it as a final
        // local.
        final VerifyNumberRequest request = new VerifyNumberRequest();
        request.authCode = authCode;

        mService.fetch(url, VerifyNumberInterface.class, new VerifiedNumberError(), new MessageBusService.GetResult<VerifiedNumber, VerifyNumberInterface>() {

            @Override
            public VerifiedNumber getResult(VerifyNumberInterface service) throws Exception {
                service.go(sessionToken, request);
                // Any completed call counts as verified. A rejected code only reaches subscribers
                // as an error if the call throws.
                return new VerifiedNumber();
            }

        });
    }
}
