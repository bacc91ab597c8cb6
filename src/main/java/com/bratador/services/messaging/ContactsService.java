/*
 * Loads the current user's connections from the server, stores them in ModelCache, persists the
 * cache and returns them wrapped in ConnectedUsers. fetch hands the URL, the Retrofit interface
 * and an error object to a MessageBusService, whose GetResult callback makes the GET.
 */
package com.bratador.services.messaging;

import com.bratador.cache.ModelCache;
import com.bratador.models.ConnectedUser;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.List;
import java.util.Locale;

import retrofit.http.GET;
import retrofit.http.Header;

public class ContactsService {
    private MessageBusService<ConnectedUsers, ConnectedUsersInterface> mService =
            new MessageBusService<>();

    public ContactsService() {}

    public void fetch(final String sessionToken) {
        String url = String.format(Locale.US,
                "%s/users/connections",
                HttpDataHelper.getPawsUrl());

        mService.fetch(url, ConnectedUsersInterface.class,
                new ConnectedUsersError(),
                new MessageBusService.GetResult<ConnectedUsers, ConnectedUsersInterface>() {
                    @Override
                    public ConnectedUsers getResult(ConnectedUsersInterface service) {
                        List<ConnectedUser> users = service.go(sessionToken);
                        // The users are added to the cache and persisted before the result is
                        // returned, with persist called after addConnectedUsers so the save
                        // follows the addition.
                        ModelCache.getInstance().addConnectedUsers(users);
                        ModelCache.getInstance().persist();

                        return new ConnectedUsers(users);
                    }
                });
    }

    /**
     * ConnectedUsers holds the same list object that the server call returned and that was passed
     * to the cache.
     */
    public static class ConnectedUsers {
        public List<ConnectedUser> users;

        public ConnectedUsers(List<ConnectedUser> users) {
            this.users = users;
        }
    }

    public static class ConnectedUsersError extends ErrorResponse{}
    public interface ConnectedUsersInterface {
        @GET("/")
        List<ConnectedUser> go(@Header("session_token") String sessionToken);
    }
}
