/*
 * Loads one group by id, either from ModelCache or from the server. A network result is stored in
 * the cache, and the cache is persisted before the Group is returned. The fromCache callback reads
 * the same cache entry by id. The optional constructor attaches a ReturnResultAdapter such as
 * GroupForSettings or GroupForGotoGroups, each of which keeps the Group it is handed.
 */
package com.bratador.services.group;

import com.bratador.cache.ModelCache;
import com.bratador.models.Group;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.http.GET;
import retrofit.http.Header;

public class GroupService {

    private MessageBusService<Group, GroupInterface> mService = new MessageBusService<>();

    public GroupService(MessageBusService.ReturnResultAdapter<Group> returnResultAdapter) {
        this();
        mService.setReturnResultAdapter(returnResultAdapter);
    }

    public GroupService() {
    }

    public void fetch(final String sessionToken, final int id) {
        String url = String.format(Locale.US, "%s/groups/%d", HttpDataHelper.getPawsUrl(), id);

        mService.fetch(url, GroupInterface.class, new GroupError(), new MessageBusService.GetResult<Group, GroupInterface>() {
            @Override
            public Group getResult(GroupInterface service) {
                Group group = service.go(sessionToken);
                // The group is cached before the cache is persisted, so the persisted state
                // includes this group, which the fromCache path can later return.
                ModelCache.getInstance().addGroup(group);
                ModelCache.persistInstance();
                return group;
            }
        }, new MessageBusService.FromCache<Group>() {
            @Override
            public Group fromCache() {
                // Reads the entry that the network path above stores under this id.
                return ModelCache.getInstance().getGroup(id);
            }
        });
    }


    public interface GroupInterface {
        @GET("/")
        Group go(@Header("session_token") String sessionToken);
    }

    /**
     * getGroup returns null until adapt runs, and afterwards returns the last Group that adapt
     * received.
     */
    public static class GroupForSettings implements MessageBusService.ReturnResultAdapter<Group> {
        private Group mGroup;


        @Override
        public void adapt(Group res) {
            mGroup = res;
        }

        public Group getGroup() {
            return mGroup;
        }

    }

    public static class GroupForGotoGroups implements MessageBusService.ReturnResultAdapter<Group> {
        private Group mGroup;


        @Override
        public void adapt(Group res) {
            mGroup = res;
        }

        public Group getGroup() {
            return mGroup;
        }

    }


    public static class GroupError extends ErrorResponse {
    }

}
