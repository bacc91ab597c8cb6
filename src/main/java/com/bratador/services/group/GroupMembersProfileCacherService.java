/*
 * Fetches a group's member list and stores each User in ModelCache instead of returning it. The
 * callback yields null, so the only lasting effect of a fetch is the filled cache.
 */
package com.bratador.services.group;

import com.bratador.cache.ModelCache;
import com.bratador.models.User;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.List;
import java.util.Locale;

import retrofit.http.GET;
import retrofit.http.Header;

public class GroupMembersProfileCacherService {

    private MessageBusService<List<User>, GroupMembersInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final int groupId) {
        String url = String.format(Locale.US, "%s/groups/%d/users", HttpDataHelper.getPawsUrl(), groupId);
        // No error object is given here; mService receives null in its place.
        mService.fetch(url, GroupMembersInterface.class, null, new MessageBusService.GetResult<List<User>, GroupMembersInterface>() {
            @Override
            public List<User> getResult(GroupMembersInterface service) {
                List<User> users = service.go(sessionToken);
                // An empty member list adds nothing. A user the cache already holds is passed to
                // addUser again.
                for (User u : users) {
                    ModelCache.getInstance().addUser(u);
                }
                return null;
            }
        });
    }

    public interface GroupMembersInterface {
        @GET("/")
        List<User> go(@Header("session_token") String sessionToken);
    }

}
