/*
 * Bans a user from a group with a POST whose path and body both name the group and the user. The
 * callback sends the request and yields an empty GroupBanSuccess. GroupBanError is the error
 * object handed to mService.
 */
package com.bratador.services.group;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class GroupBanUserService {

    private MessageBusService<GroupBanSuccess, GroupBanInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final int groupId, final int userId) {
        // With groupId 7 and userId 12, the path ends in /group-membership/7/bans/12.
        String url = String.format(Locale.US, "%s/group-membership/%d/bans/%d", HttpDataHelper.getPawsUrl(), groupId, userId);

        final GroupBanInput input = new GroupBanInput();
        // The outer class can assign these private fields because GroupBanInput is nested in it.
        // No Java code reads them back; they leave only through the serialized body.
        input.groupId = groupId;
        input.userId = userId;

        mService.fetch(url, GroupBanInterface.class, new GroupBanError(), new MessageBusService.GetResult<GroupBanSuccess, GroupBanInterface>() {
            @Override
            public GroupBanSuccess getResult(GroupBanInterface service) {
                service.go(sessionToken, input);
                return new GroupBanSuccess();
            }
        });
    }

    public interface GroupBanInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body GroupBanInput input);
    }

    public static class GroupBanSuccess {
    }

    public static class GroupBanError extends ErrorResponse {
    }

    public static class GroupBanInput {
        private int groupId;
        private int userId;
    }
}
