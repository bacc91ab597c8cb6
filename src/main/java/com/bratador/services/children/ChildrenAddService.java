/*
 * Adds several children in one POST to the children collection. fetch passes each child's
 * dateOfBirth through a UTC Joda DateTime, then hands the request to mService. The callback sends
 * the whole array, refreshes the current user and yields an empty ChildrenAdded.
 */
package com.bratador.services.children;

import com.bratador.models.Child;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class ChildrenAddService {

    private MessageBusService<ChildrenAdded, AddChildrenInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final Child[] children) {
        String url = String.format(Locale.US, "%s/children", HttpDataHelper.getPawsUrl());
        // Each Child in the caller's array is changed in place. An empty array skips the loop and
        // is still posted.
        for (Child c : children) {
            if (c.dateOfBirth != null) {
                c.dateOfBirth = new DateTime(c.dateOfBirth).toDateTime(DateTimeZone.UTC).toDate();
            }
        }
        mService.fetch(url, AddChildrenInterface.class, new ChildrenAddedError(), new MessageBusService.GetResult<ChildrenAdded, AddChildrenInterface>() {
            @Override
            public ChildrenAdded getResult(AddChildrenInterface service) throws Exception {
                // All children travel in a single request body, so the callback makes one call
                // however long the array is.
                service.go(sessionToken, children);
                UserHelper.tryRefreshCurrentUser();
                return new ChildrenAdded();
            }
        });
    }

    public interface AddChildrenInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body Child[] children);
    }

    public static class ChildrenAdded {
    }

    public static class ChildrenAddedError extends ErrorResponse {
    }
}
