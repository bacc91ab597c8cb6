/*
 * Creates a group with a POST to the groups address. fetch copies the name, type, image, code and
 * password into a GroupCreateRequest body. The callback sends it, refreshes the current user and
 * yields an empty GroupCreated marker.
 */
package com.bratador.services.group;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class GroupCreateService {

    private MessageBusService<GroupCreated, GroupCreateInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, String name, String type, String groupImage, String groupCode, String password) {
        String url = String.format(Locale.US, "%s/groups", HttpDataHelper.getPawsUrl());

        // Filled in before mService.fetch, so the anonymous callback captures a finished body.
        // Each argument is copied as given, null included.
        final GroupCreateRequest input = new GroupCreateRequest();
        input.groupCode = groupCode;
        input.groupImage = groupImage;
        input.name = name;
        input.type = type;
        input.password = password;

        mService.fetch(url, GroupCreateInterface.class, new GroupCreatedError(), new MessageBusService.GetResult<GroupCreated, GroupCreateInterface>() {
            @Override
            public GroupCreated getResult(GroupCreateInterface service) throws Exception {
                service.go(sessionToken, input);
                // Reached only if go returns without throwing, so the refresh follows a create
                // that did not throw.
                UserHelper.tryRefreshCurrentUser();
                return new GroupCreated();
            }
        });
    }

    public interface GroupCreateInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body GroupCreateRequest input);
    }

    public static class GroupCreated {
    }

    public static class GroupCreatedError extends ErrorResponse {
    }

    /**
     * fetch writes these fields and no Java code reads them; they are read only when the body is
     * serialized.
     */
    @SuppressWarnings("unused")
    private static class GroupCreateRequest {
        private String groupCode;
        private String groupImage;
        private String name;
        private String password;
        private String type;
    }

}
