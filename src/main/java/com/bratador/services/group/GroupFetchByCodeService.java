/*
 * Looks a group up by its code and yields the Group the server returns. The optional constructor
 * installs a ReturnResultAdapter on mService, such as JoinGroupByCode, which keeps the Group it is
 * handed. The plain constructor leaves mService as created.
 */
package com.bratador.services.group;

import android.net.Uri;

import com.bratador.models.Group;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.http.GET;
import retrofit.http.Header;

public class GroupFetchByCodeService {

    private MessageBusService<Group, GroupInterface> mService = new MessageBusService<>();

    public GroupFetchByCodeService(MessageBusService.ReturnResultAdapter<Group> returnResultAdapter) {
        // Chains to the no-argument constructor first, so mService is initialised before the
        // adapter is attached.
        this();
        mService.setReturnResultAdapter(returnResultAdapter);
    }

    public GroupFetchByCodeService() {
    }

    public void fetch(final String sessionToken, final String groupCode) {
        // Looks the group up by code in the query string, encoded so that it stays one value.
        // Unlike GroupService, the result is not cached.
        String url = String.format(Locale.US, "%s/groups/?groupCode=%s&blar", HttpDataHelper.getPawsUrl(), Uri.encode(groupCode));
        mService.fetch(url, GroupInterface.class, new GroupByCodeError(), new MessageBusService.GetResult<Group, GroupInterface>() {
            @Override
            public Group getResult(GroupInterface service) {
                // The Group is returned as is, with no date handling and no cache write.
                return service.go(sessionToken);
            }
        });
    }


    public interface GroupInterface {
        @GET("/")
        Group go(@Header("session_token") String sessionToken);
    }

    /**
     * getGroup returns null until adapt has been called, and afterwards returns the last Group
     * that adapt received.
     */
    public static class JoinGroupByCode implements MessageBusService.ReturnResultAdapter<Group> {
        private Group mGroup;


        @Override
        public void adapt(Group res) {
            mGroup = res;
        }

        public Group getGroup() {
            return mGroup;
        }
    }

    public static class GroupByCodeError extends ErrorResponse {
    }

}
