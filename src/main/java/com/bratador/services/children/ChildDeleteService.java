/*
 * Deletes one child on the server. fetch builds the child's address, and the callback sends an
 * authenticated DELETE through DeleteChildInterface, refreshes the current user and yields an
 * empty ChildDeleted marker. ChildDeletedError is the error object handed to mService with the
 * request.
 */
package com.bratador.services.children;

import com.bratador.models.Child;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import retrofit.http.DELETE;
import retrofit.http.Header;

public class ChildDeleteService {

    private MessageBusService<ChildDeleted, DeleteChildInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final int childId) {
        // Locale.US keeps the id in ASCII digits whatever the device locale, so a childId of 42
        // gives the pawsUrl followed by /children/42.
        String url = String.format(Locale.US, "%s/children/%d", HttpDataHelper.getPawsUrl(), childId);
        mService.fetch(url, DeleteChildInterface.class, new ChildDeletedError(), new MessageBusService.GetResult<ChildDeleted, DeleteChildInterface>() {
            @Override
            public ChildDeleted getResult(DeleteChildInterface service) throws Exception {
                // The Child the server sends back is discarded, and the refresh below runs only
                // once go has returned without throwing.
                service.go(sessionToken);
                UserHelper.tryRefreshCurrentUser();
                return new ChildDeleted();
            }
        });
    }


    public interface DeleteChildInterface {
        @DELETE("/")
        Child go(@Header("session_token") String sessionToken);
    }

    public static class ChildDeleted {
    }

    public static class ChildDeletedError extends ErrorResponse {
    }

}
