/*
 * Posts one text message to a user identified by userId. fetch wraps the text in a
 * ConversationInput. The GetResult callback then makes the POST and returns the server's reply,
 * parsed into ConversationPostByUser, as the result.
 */
package com.bratador.services.messaging;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class OneToOneUserPostService {
    private MessageBusService<ConversationPostByUser, ConversationPostInterface> mService =
            new MessageBusService<>();

    public OneToOneUserPostService() {}

    public void fetch(final String sessionToken, final int userId, String message) {
        // For userId 12 the target is the Paws base URL followed by /messages/users/12, the same
        // path OneToOneListByUserIdService reads from with GET.
        String url = String.format(Locale.US,
                "%s/messages/users/%d",
                HttpDataHelper.getPawsUrl(),
                userId
        );

        final ConversationInput input = new ConversationInput(message);

        mService.fetch(url, ConversationPostInterface.class,
                new ConversationPostError(),
                new MessageBusService.GetResult<ConversationPostByUser, ConversationPostInterface>() {
                    @Override
                    public ConversationPostByUser getResult(ConversationPostInterface service) {
                        // Unlike in OneToOneFeedPostService, the reply is not discarded: it is
                        // what this callback hands back to MessageBusService as the fetch's
                        // result.
                        return service.go(sessionToken, input);
                    }
                });
    }

    public static class ConversationInput {
        private String text;

        public ConversationInput(String message) {
            text = message;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }

    /**
     * Parsed from the POST reply. Its single field is a feed id, the kind of id that
     * OneToOneListService and OneToOneFeedPostService take.
     */
    public static class ConversationPostByUser {
        private int feedId;

        public int getFeedId() {
            return feedId;
        }

        public void setFeedId(int feedId) {
            this.feedId = feedId;
        }
    }

    public static class ConversationPostError extends ErrorResponse {

    }

    public interface ConversationPostInterface {
        @POST("/")
        ConversationPostByUser go(@Header("session_token") String sessionToken,
                @Body ConversationInput input);
    }

}
