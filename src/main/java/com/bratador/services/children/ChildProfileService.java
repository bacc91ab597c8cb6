/*
 * Loads one child's profile for a session, either from the server or from ModelCache. The
 * constructor installs a Gson converter before any fetch. The network path stores the child in the
 * cache, and both paths pass dateOfBirth through a UTC Joda DateTime before returning it.
 * GetChildError records which child id the request was for.
 */
package com.bratador.services.children;

import com.bratador.app.AndroidUtils;
import com.bratador.cache.ModelCache;
import com.bratador.models.Child;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.http.GET;
import retrofit.http.Header;

public class ChildProfileService {

    private MessageBusService<Child, ChildProfileInterface> mService = new MessageBusService<>();

    public ChildProfileService() {
        // Set in the constructor, so every later fetch on this instance uses the converter
        // AndroidUtils supplies.
        mService.setGsonConverter(AndroidUtils.getGsonInServerFormat());
    }

    public void fetch(final String sessionToken, final int childId) {
        String url = String.format(Locale.US, "%s/children/%d", HttpDataHelper.getPawsUrl(), childId);

        GetChildError errorResponse = new GetChildError();
        // The error carries the requested id, e.g. 42, alongside the failure.
        errorResponse.childId = childId;

        mService.fetch(url, ChildProfileInterface.class, errorResponse, new MessageBusService.GetResult<Child, ChildProfileInterface>() {
            @Override
            public Child getResult(ChildProfileInterface service) {
                Child child = service.go(sessionToken);
                if (child.dateOfBirth != null) {
                    child.dateOfBirth = new DateTime(child.dateOfBirth).toDateTime(DateTimeZone.UTC).toDate();
                }

                // The adjusted child is cached, so the fromCache path below later reads the child
                // with its converted date.
                ModelCache.getInstance().addChild(child);
                return child;
            }
        }, new MessageBusService.FromCache<Child>() {
            @Override
            public Child fromCache() {
                Child child =  ModelCache.getInstance().getChild(childId);
                // The null checks cover both a cache miss and a child without a birth date. The
                // conversion writes back into the object the cache holds, not into a copy.
                if (child != null && child.dateOfBirth != null) {
                    child.dateOfBirth = new DateTime(child.dateOfBirth).toDateTime(DateTimeZone.UTC).toDate();
                }
                return child;
            }
        });
    }

    public interface ChildProfileInterface {
        @GET("/")
        Child go(@Header("session_token") String sessionToken);
    }

    public static class GetChildError extends ErrorResponse {
        public int childId;
    }

}
