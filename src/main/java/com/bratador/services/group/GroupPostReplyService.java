/*
 * Posts a text reply to a message. fetch wraps the message in a GroupReplyInput body and targets
 * the replies address for that message id. The callback sends it and yields an empty
 * GroupReplySuccess. GroupReplyError is the error object handed to mService.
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

public class GroupPostReplyService {

    private MessageBusService<GroupReplySuccess, GroupReplyInterface> mService = new MessageBusService<>();

    public void fetch(final String sessionToken, long messageId, String message) {
        // messageId is a long and %d prints it in full, so 9000000000 gives the pawsUrl followed
        // by /messages/replies/9000000000.
        String url = String.format(Locale.US, "%s/messages/replies/%d", HttpDataHelper.getPawsUrl(), messageId);

        // Made final before the callback so the anonymous class can capture it.
        final GroupReplyInput input = new GroupReplyInput(message);

        mService.fetch(url, GroupReplyInterface.class, new GroupReplyError(), new MessageBusService.GetResult<GroupReplySuccess, GroupReplyInterface>() {
            @Override
            public GroupReplySuccess getResult(GroupReplyInterface service) {
                service.go(sessionToken, input);
                return new GroupReplySuccess();
            }
        });
    }

    public interface GroupReplyInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken, @Body GroupReplyInput input);
    }

    public static class GroupReplySuccess {
    }

    public static class GroupReplyError extends ErrorResponse {
    }

    public static class GroupReplyInput {
        private String text;

        /**
         * The message is sent under the body field text.
         */
        public GroupReplyInput(String message) {
            this.text = message;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
