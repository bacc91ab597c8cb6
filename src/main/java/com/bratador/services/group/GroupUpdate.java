/*
 * Sends a PATCH that changes one group's image, then refreshes the current user and updates the
 * cached copy of the group. fetch wraps the image string in a GroupUpdateInput body and passes it
 * to a MessageBusService with the Retrofit interface and an error object. The GetResult callback
 * makes the request and builds a GroupUpdateSuccess whose imageUrl is the string that was sent.
 */
package com.bratador.services.group;

import com.bratador.cache.ModelCache;
import com.bratador.models.Group;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PATCH;

public class GroupUpdate {
    private MessageBusService<GroupUpdateSuccess, GroupPatchInterface> mService =
            new MessageBusService<>();

    public GroupUpdate() {}

    public void fetch(final String sessionToken, final String groupImage, final int groupId) {
        // For groupId 7 the URL is the Paws base URL followed by /groups/7. Locale.US keeps the
        // digits ASCII whatever the device locale.
        String url = String.format(Locale.US,
                "%s/groups/%d",
                HttpDataHelper.getPawsUrl(),
                groupId);

        final GroupUpdateInput input = new GroupUpdateInput();
        // Only groupImage is set, so the body carries just that one field.
        input.groupImage = groupImage;
        mService.fetch(url,
                GroupPatchInterface.class,
                new GroupUpdateError(),
                new MessageBusService.GetResult<GroupUpdateSuccess, GroupPatchInterface>() {
                    @Override
                    public GroupUpdateSuccess getResult(GroupPatchInterface patchInterface)
                            throws Exception {
                        // If go throws, neither the user refresh nor the cache change below runs.
                        patchInterface.go(sessionToken, input);
                        UserHelper.tryRefreshCurrentUser();

                        // The cached group changes only after the PATCH returns. It is given the
                        // same string that was sent, not a value read back from the server. A group
                        // that is not cached yet has nothing to change.
                        Group cached = ModelCache.getInstance().getGroup(groupId);
                        if (cached != null) {
                            cached.groupImage = groupImage;
                        }

                        GroupUpdateSuccess groupUpdateSuccess = new GroupUpdateSuccess();
                        groupUpdateSuccess.imageUrl = groupImage;

                        return groupUpdateSuccess;
                    }
                });
    }

    /**
     * imageUrl echoes the caller's groupImage argument rather than anything read from the server's
     * reply.
     */
    public static class GroupUpdateSuccess {
        public String imageUrl;
    }

    public static class GroupUpdateError extends ErrorResponse {}

    private static class GroupUpdateInput {
        // update group parameters in this class
        public String groupImage;
    }

    public interface GroupPatchInterface {
        @PATCH("/")
        Callback<Void> go(@Header("session_token") String sessionToken,
                          @Body GroupUpdateInput settings);
    }
}
