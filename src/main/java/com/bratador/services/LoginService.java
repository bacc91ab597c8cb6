/*
 * Sends the email and password to the auth server's login endpoint. Before the response is
 * returned through MessageBusService, it stores the session token and asks for a refresh of the
 * current user. LoginFragment receives that response as its success event, and failures use a
 * LoginError.
 */
package com.bratador.services;

import com.bratador.cache.SessionState;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.networking.helpers.UserHelper;

import retrofit.http.Body;
import retrofit.http.POST;

public class LoginService {
	
	private MessageBusService<LoginHelper.LoginResponse, LoginInterface> mService = new MessageBusService<>();
	
	public static class LoginError extends ErrorResponse {}
	
	public interface LoginInterface {
		@POST("/")
        LoginHelper.LoginResponse go(@Body LoginHelper.LoginRequest request);
	}
	
	public void fetch(String username, String password) {
		String url = String.format("%s/login", HttpDataHelper.getAuthUrl());
        final LoginHelper.LoginRequest request = new LoginHelper.LoginRequest();
        request.email = username;
        request.password = password;
        // This is set on every call before fetch. LoginFragment handles a 401 from this endpoint
        // itself, treating it as invalid credentials.
        mService.setIntercept401( false );
        mService.fetch(url, LoginInterface.class, new LoginError(), new MessageBusService.GetResult<LoginHelper.LoginResponse, LoginInterface>() {

            @Override
            public LoginHelper.LoginResponse getResult(LoginInterface service) throws Exception {
                LoginHelper.LoginResponse response = service.go(request);
                // The token is stored first, then the user refresh is requested, and both happen
                // before the response is returned. An exception from either makes the whole fetch
                // fail as a LoginError.
                SessionState.persistSessionToken(response.sessionToken);
                UserHelper.tryRefreshCurrentUser();
                return response;
            }

        });
	}

}
