/*
 * Updates the signed-in user's family details, a Role and a count of children, with a PATCH to the
 * users address. fetch wraps both values in an UpdateUserRole body. On success the callback yields
 * an AddedFamily built from the same two values, so the result mirrors what was sent rather than
 * anything read from the reply.
 */
package com.bratador.services.children;

import com.bratador.models.Role;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.io.Serializable;
import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PATCH;

public class FamilyAddService {

    private MessageBusService<AddedFamily, AddFamilyInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, final Role role, final int children) {
        String url = String.format(Locale.US, "%s/users", HttpDataHelper.getPawsUrl());

        // Built once, outside the callback, and captured by it as the request body.
        final UpdateUserRole user = new UpdateUserRole(role, children);

        mService.fetch(url, AddFamilyInterface.class, new AddedFamilyError(), new MessageBusService.GetResult<AddedFamily, AddFamilyInterface>() {
            @Override
            public AddedFamily getResult(AddFamilyInterface service) throws Exception {
                service.go(sessionToken, user);
                // The result is rebuilt from the arguments: with a role R and a count of 2, it
                // carries R and 2 back to whoever reads the result.
                return new AddedFamily(role, children);
            }
        });
    }

    public interface AddFamilyInterface {
        @PATCH("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body UpdateUserRole user);
    }

    public static class UpdateUserRole implements Serializable {
        private Role role;
        private int children;

        public UpdateUserRole(Role role, int children) {
            this.role = role;
            this.children = children;
        }

        public Role getRole() {
            return role;
        }

        public void setRole(Role role) {
            this.role = role;
        }

        public int getChildren() {
            return children;
        }

        public void setChildren(int children) {
            this.children = children;
        }
    }

    /**
     * Shares the request's fields and its Serializable form, so the success result offers the same
     * getRole and getChildren as the body.
     */
    public static class AddedFamily extends UpdateUserRole {
        public AddedFamily(Role role, int children) {
            super(role, children);
        }
    }

    public static class AddedFamilyError extends ErrorResponse {

    }
}
