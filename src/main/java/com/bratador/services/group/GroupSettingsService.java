/*
 * Sends a PATCH that sets three sharing flags on the current user's membership of one group, then
 * asks for the current user to be refreshed. fetch builds the URL and the MembershipSettings body
 * and passes both to a MessageBusService, along with the Retrofit interface and an error object.
 * Its GetResult callback makes the request and returns an empty GroupSettingsChanged as the
 * result.
 */
package com.bratador.services.group;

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

public class GroupSettingsService {
    private MessageBusService<GroupSettingsChanged, GroupEditSettingInterface> mService =
            new MessageBusService<>();

    public GroupSettingsService() {}

    public void fetch(final String sessionToken,
                      int groupId,
                      boolean isShareChildrensDetailsEnabled,
                      boolean isSharePhoneEnabled,
                      boolean isShareEmailEnabled) {

        // Locale.US keeps %d in ASCII digits whatever the device locale, so groupId 42 gives the
        // Paws base URL followed by /group-membership/42. The interface's "/" path adds nothing
        // after it.
        String url = String.format(Locale.US,
                "%s/group-membership/%d",
                HttpDataHelper.getPawsUrl(),
                groupId);

        final Group.MembershipSettings input = new Group.MembershipSettings();
        input.isShareChildrensDetailsEnabled = isShareChildrensDetailsEnabled;
        input.isShareEmailEnabled = isShareEmailEnabled;
        input.isSharePhoneEnabled = isSharePhoneEnabled;

        mService.fetch(url,
                GroupEditSettingInterface.class,
                new GroupSettingChangedError(),
                new MessageBusService.GetResult<GroupSettingsChanged, GroupEditSettingInterface>() {
            @Override
            public GroupSettingsChanged getResult(GroupEditSettingInterface service)
                    throws Exception {
                // The refresh runs only after go returns without throwing. An exception from go
                // skips both the refresh and the success result.
                service.go(sessionToken, input);
                UserHelper.tryRefreshCurrentUser();
                return new GroupSettingsChanged();
            }
        });
    }

    public static class GroupSettingsChanged {}

    public static class GroupSettingChangedError extends ErrorResponse {}

    public interface GroupEditSettingInterface {
        @PATCH("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body Group.MembershipSettings settings);
    }
}
