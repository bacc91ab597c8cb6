/*
 * Leaves a group by deleting a group membership. The callback sends the DELETE, refreshes the
 * current user, empties ModelCache's connected users and yields an empty GroupLeft marker.
 */
package com.bratador.services.group;

import com.bratador.cache.ModelCache;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Header;

public class GroupLeaveService {

    private MessageBusService<GroupLeft, GroupLeaveInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final int id) {
        // id fills the membership path, so an id of 5 gives the pawsUrl followed by
        // /group-membership/5.
        String url = String.format(Locale.US, "%s/group-membership/%d", HttpDataHelper.getPawsUrl(), id);

        mService.fetch(url, GroupLeaveInterface.class, new GroupLeftError(), new MessageBusService.GetResult<GroupLeft, GroupLeaveInterface>() {
            @Override
            public GroupLeft getResult(GroupLeaveInterface service) throws Exception {
                service.go(sessionToken);
                // Both follow-up steps come after go returns normally. A request that throws skips
                // the refresh and keeps the cached connected users.
                UserHelper.tryRefreshCurrentUser();

                //clear the cached connected users so the updated info gets pulled down next time
                ModelCache.getInstance().clearConnectedUsers();
                return new GroupLeft();
            }
        });
    }

    public interface GroupLeaveInterface {
        @DELETE("/")
        Callback<Void> go(@Header("session_token") String sessionToken);
    }

    public static class GroupLeft {
    }

    public static class GroupLeftError extends ErrorResponse {
    }
}
