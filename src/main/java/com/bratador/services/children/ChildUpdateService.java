/*
 * Sends a partial update of one child with PATCH, using a PatchChildInput that carries role,
 * image, first name and birth date. fetch first rewrites the input's dateOfBirth through a UTC
 * Joda DateTime. The callback then sends the body, refreshes the current user and yields an empty
 * EditChildSuccess.
 */
package com.bratador.services.children;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;
import com.bratador.networking.helpers.UserHelper;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PATCH;

public class ChildUpdateService {

    private MessageBusService<EditChildSuccess, EditChildInterface> mService = new MessageBusService<>();

    public void fetch(String sessionToken, final PatchChildInput input, int childId) {
        // %s formats the int through its string form, so 42 still gives the pawsUrl followed by
        // /children/42.
        String url = String.format(Locale.US, "%s/children/%s", HttpDataHelper.getPawsUrl(), childId);

        if (input.dateOfBirth != null) {
            // This changes the caller's PatchChildInput in place before the request is handed to
            // mService.
            input.dateOfBirth = new DateTime(input.dateOfBirth).toDateTime(DateTimeZone.UTC).toDate();
        }

        mService.fetch(url, EditChildInterface.class, new EditChildError(), new MessageBusService.GetResult<EditChildSuccess, EditChildInterface>() {
            @Override
            public EditChildSuccess getResult(EditChildInterface service) throws Exception {
                service.go(sessionToken, input);
                // This runs only when go returns without throwing, so an update that throws leaves
                // the current user unrefreshed.
                UserHelper.tryRefreshCurrentUser();
                return new EditChildSuccess();
            }
        });
    }

    public interface EditChildInterface {
        @PATCH("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body PatchChildInput input);
    }

    public static class PatchChildInput {
        public String role;
        public String imageUri;
        public String firstName;
        public Date dateOfBirth;

        /**
         * profileImage and name are stored as imageUri and firstName, the field names that go into
         * the body.
         */
        public PatchChildInput(String role, String profileImage, String name, Date dateOfBirth) {
            this.role = role;
            this.imageUri = profileImage;
            this.firstName = name;
            this.dateOfBirth = dateOfBirth;
        }
    }

    public static class EditChildError extends ErrorResponse {
    }

    public static class EditChildSuccess {
    }
}
