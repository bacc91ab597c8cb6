/*
 * Posts one text message to an existing message feed identified by feedId. fetch wraps the text in
 * a ConversationFeedPostInput, and MessageBusService runs the GetResult callback. That callback
 * POSTs the body and returns an empty ConversationPostByFeed. Nothing is cached or refreshed here.
 */
package com.bratador.services.messaging;

import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public class OneToOneFeedPostService {
    private MessageBusService<ConversationPostByFeed, ConversationFeedPostInterface> mService =
            new MessageBusService<>();

    public OneToOneFeedPostService() {}

    public void fetch(final String sessionToken, final int feedId, String message) {
        // For feedId 15 the target is the Paws base URL followed by /messages/15, the same path
        // OneToOneListService reads from with GET.
        String url = String.format(Locale.US,
                "%s/messages/%d",
                HttpDataHelper.getPawsUrl(),
                feedId
        );

        final ConversationFeedPostInput input = new ConversationFeedPostInput(message);

        mService.fetch(url, ConversationFeedPostInterface.class,
                new ConversationFeedPostError(),
                new MessageBusService.GetResult<ConversationPostByFeed, ConversationFeedPostInterface>() {
                    @Override
                    public ConversationPostByFeed getResult(ConversationFeedPostInterface service) {
                        // The call's return value is ignored. Reaching the next line means go did
                        // not throw, and only then is the empty success object produced.
                        service.go(sessionToken, input);
                        return new ConversationPostByFeed();
                    }
                });
    }

    /**
     * Serves as the POST body. Its only field is text, set from the constructor's message
     * argument.
     */
    public static class ConversationFeedPostInput {
        private String text;

        public ConversationFeedPostInput(String message) {
            text = message;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }

    public static class ConversationPostByFeed {

    }

    public static class ConversationFeedPostError extends ErrorResponse {

    }

    public interface ConversationFeedPostInterface {
        @POST("/")
        Callback<Void> go(@Header("session_token") String sessionToken,
                          @Body ConversationFeedPostInput input);
    }

}
