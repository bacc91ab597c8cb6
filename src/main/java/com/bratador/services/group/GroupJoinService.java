/*
 * Joins a group by sending a membership POST. The body is built from the group's id and code, an
 * optional security password, an admin password and three sharing choices. fetch assembles a
 * JoinGroupRequest, picking the constructor by whether a security password was given, then sets
 * the flags and the admin password on it. The callback sends the request, refreshes the current
 * user and yields an empty GroupJoined marker. GroupJoinedError is the error object handed to
 * mService.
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

public class GroupJoinService {

    private MessageBusService<GroupJoined, GroupJoinInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, int groupId, String groupCode, String securityPassword,
                      boolean isShareChildrensDetailsEnabled, boolean isSharePhoneEnabled, boolean isShareEmailEnabled, String adminPassword) {
        // The group is named in the body, not in the path, so the address is the same for every
        // group.
        String url = String.format(Locale.US, "%s/group-membership", HttpDataHelper.getPawsUrl());

        JoinGroupRequest input;
        // A null security password takes the two-argument constructor, which leaves password null.
        // Either way, password ends up equal to securityPassword.
        if(securityPassword == null){
            input = new JoinGroupRequest(groupId, groupCode);
        }
        else{
            input = new JoinGroupRequest(groupId, groupCode, securityPassword);
        }

        // On both branches the three sharing flags and the admin password are set after
        // construction, so neither constructor has to take them. adminPassword may be null and is
        // stored as given.
        input.setShareChildrensDetailsEnabled(isShareChildrensDetailsEnabled);
        input.setShareEmailEnabled(isShareEmailEnabled);
        input.setSharePhoneEnabled(isSharePhoneEnabled);
        input.setAdminPassword(adminPassword);

        // A final reference lets the anonymous callback capture the request built above.
        final JoinGroupRequest request = input;

        mService.fetch(url, GroupJoinInterface.class, new GroupJoinedError(), new MessageBusService.GetResult<GroupJoined, GroupJoinInterface>() {
            @Override
            public GroupJoined getResult(GroupJoinInterface service) throws Exception {
                service.go(sessionToken, request);
                // Runs only after go returns without throwing, so the user is refreshed once the
                // membership request has gone through.
                UserHelper.tryRefreshCurrentUser();
                return new GroupJoined();
            }
        });
    }

    public interface GroupJoinInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body JoinGroupRequest body);
    }

    public static class GroupJoined {
    }

    public static class GroupJoinedError extends ErrorResponse {
    }

    /**
     * Nothing in fetch calls the getters; the seven fields reach the server only through the
     * serialized body.
     */
    @SuppressWarnings("unused")
    private static class JoinGroupRequest {
        private String groupCode;
        private String password;
        private String adminPassword;
        private int groupId;
        private boolean isSharePhoneEnabled;
        private boolean isShareEmailEnabled;
        private boolean isShareChildrensDetailsEnabled;

        /**
         * Used when a security password is supplied, which is stored as password.
         */
        public JoinGroupRequest(int groupId, String groupCode, String password) {
            this.groupCode = groupCode;
            this.groupId = groupId;
            this.password = password;
        }

        public JoinGroupRequest(int groupId, String groupCode) {
            this.groupCode = groupCode;
            this.groupId = groupId;
        }

        public String getGroupCode() {
            return groupCode;
        }

        public void setGroupCode(String groupCode) {
            this.groupCode = groupCode;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public boolean isSharePhoneEnabled() {
            return isSharePhoneEnabled;
        }

        public void setSharePhoneEnabled(boolean sharePhoneEnabled) {
            isSharePhoneEnabled = sharePhoneEnabled;
        }

        public boolean isShareEmailEnabled() {
            return isShareEmailEnabled;
        }

        public void setShareEmailEnabled(boolean shareEmailEnabled) {
            isShareEmailEnabled = shareEmailEnabled;
        }

        public boolean getIsShareChildrensDetailsEnabled() {
            return isShareChildrensDetailsEnabled;
        }

        public void setShareChildrensDetailsEnabled(boolean shareChildrensDetailsEnabled) {
            isShareChildrensDetailsEnabled = shareChildrensDetailsEnabled;
        }

        public String getAdminPassword() {
            return adminPassword;
        }

        public void setAdminPassword(String adminPassword) {
            this.adminPassword = adminPassword;
        }
    }

}
