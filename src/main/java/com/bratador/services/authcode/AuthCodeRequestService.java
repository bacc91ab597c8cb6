/*
 * Asks the auth server to send a verification code to a phone number. It POSTs the number in the
 * body with the session token in a header. Success is signalled by a new, empty AuthCodeRequested,
 * since no reply data is used. AuthCodeVerifyService later checks the code the user enters.
 */
package com.bratador.services.authcode;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class AuthCodeRequestService {

    public static class AuthCodeRequestedError extends ErrorResponse {
    }

    /**
     * This empty marker type lets subscribers tell this success event apart by its class alone.
     */
    public static class AuthCodeRequested {
        public AuthCodeRequested() {
        }
    }

    /**
     * This is serialized as the request body, with the field name used as the JSON key.
     */
    private static class RequestCodeRequest {
        public String phoneNumber;

        public RequestCodeRequest() {
        }
    }

    public interface RequestCodeInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body RequestCodeRequest request);
    }

    private MessageBusService<AuthCodeRequested, RequestCodeInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final String number) {
        String url = String.format("%s/phone-auth-code-request", HttpDataHelper.getAuthUrl());
        final RequestCodeRequest request = new RequestCodeRequest();
        request.phoneNumber = number;

        mService.fetch(url, RequestCodeInterface.class, new AuthCodeRequestedError(), new MessageBusService.GetResult<AuthCodeRequested, RequestCodeInterface>() {

            @Override
            public AuthCodeRequested getResult(RequestCodeInterface service) throws Exception {
                service.go(sessionToken, request);
                // A marker is returned whenever the call completes without throwing. Any exception
                // goes to MessageBusService, which handles it with the AuthCodeRequestedError.
                return new AuthCodeRequested();
            }

        });
    }
}
