/*
 * Fetches one user by id from the users endpoint, authorised by a session token header, and gives
 * the bus service a cache lookup for the same id. Each fetched user is stored in ModelCache, and
 * SessionState.currentUser is replaced when its userId matches the one fetched. An optional
 * ReturnResultAdapter set through the constructor receives the result. UserForAnotherProfile is
 * such an adapter that keeps the last user it was given.
 */
package com.bratador.services.profile;

import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.models.User;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.http.GET;
import retrofit.http.Header;

public class UserProfileService {
    private MessageBusService<User, UserProfileInterface> mService =
            new MessageBusService<>();

    /**
     * Delegates to the empty constructor first, then sets the adapter on this instance's bus
     * service.
     */
    public UserProfileService(MessageBusService.ReturnResultAdapter<User> resultAdapter) {
        this();
        mService.setReturnResultAdapter(resultAdapter);
    }

    public UserProfileService() {

    }

    public void fetch(final String sessionToken, final int userId) {
        // Locale.US keeps the %d id in ASCII digits, so userId 42 gives ".../users/42" on any
        // device locale.
        String url = String.format(Locale.US, "%s/users/%d", HttpDataHelper.getPawsUrl(), userId);
        mService.fetch(url, UserProfileInterface.class, new GetUserError(),
                new MessageBusService.GetResult<User, UserProfileInterface>() {
                    @Override
                    public User getResult(UserProfileInterface service) {
                        User user = service.go(sessionToken);
                        // Runs before the session check, so the cache holds the user even when it
                        // isn't the current user.
                        ModelCache.getInstance().addUser(user);
                        // Keep the session's current user in sync when it was the one fetched.
                        if (SessionState.currentUser != null &&
                                user != null &&
                                SessionState.currentUser.userId == user.userId) {
                            SessionState.currentUser = user;
                        }
                        return user;
                    }
                }, new MessageBusService.FromCache<User>() {
                    @Override
                    public User fromCache() {
                        // Looks up the same userId captured from fetch, so the cached and network
                        // results refer to one user.
                        return ModelCache.getInstance().getUser(userId);
                    }
                });
    }

    public interface UserProfileInterface {
        @GET("/")
        User go(@Header("session_token") String sessionToken);
    }

    public static class GetUserError extends ErrorResponse {

    }

    /**
     * Holds the result for screens showing a user other than the session's; getUser returns null
     * until adapt has been called.
     */
    public static class UserForAnotherProfile implements
            MessageBusService.ReturnResultAdapter<User> {
        private User user;

        @Override
        public void adapt(User results) {
            this.user = results;
        }

        public User getUser() {
            return user;
        }
    }
}
