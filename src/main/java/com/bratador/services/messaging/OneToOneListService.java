/*
 * Loads the messages of one feed by its id, reading the raw HTTP response so that a date from the
 * response headers can serve as the current time. The body is parsed with the server-format Gson.
 * When a header date is found, it becomes the Messages' currentTime and each message's server
 * time. The feedId is then stored on the result, which is cached and persisted under that id. As
 * in OneToOneListByUserIdService, the second constructor installs a ReturnResultAdapter and a
 * FromCache callback reads the same cache entry.
 */
package com.bratador.services.messaging;

import com.bratador.app.AndroidUtils;
import com.bratador.cache.ModelCache;
import com.bratador.models.Message;
import com.bratador.models.Messages;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.mime.TypedInput;

public class OneToOneListService {
    private MessageBusService<Messages, ConversationListInterface> mService =
            new MessageBusService<>();

    // Constructors
    public OneToOneListService() {}
    public OneToOneListService(MessageBusService.ReturnResultAdapter<Messages> messagesWithFeedId) {
        this();
        mService.setReturnResultAdapter(messagesWithFeedId);
    }

    public void fetch(final String sessionToken, final int feedId) {
        String url = String.format(Locale.US,
                "%s/messages/%d",
                HttpDataHelper.getPawsUrl(),
                feedId);

        mService.fetch(url, ConversationListInterface.class,
                new ConversationListError(),
                new MessageBusService.GetResult<Messages, ConversationListInterface>() {
                    @Override
                    public Messages getResult(ConversationListInterface service) throws Exception {

                        // go returns Retrofit's raw Response rather than a parsed model, which
                        // keeps the headers reachable. The body is converted by hand on the next
                        // lines.
                        Response response = service.go(sessionToken);
                        TypedInput body = response.getBody();
                        // fromBody returns Object, hence the cast to Messages.
                        Messages messages = (Messages) AndroidUtils.getGsonInServerFormat()
                                .fromBody(body, Messages.class);

                        String dateFromServerHeaders = AndroidUtils.dateFromServerHeader(response);
                        // With no header date, currentTime and the per-message server times keep
                        // whatever the parsed body gave them.
                        if(dateFromServerHeaders != null) {
                            // server date from the response headers
                            Date serverDate = new Date(dateFromServerHeaders);
                            // currentTime takes the header date, replacing the body's value. The
                            // messages below get the same instant in the default time zone,
                            // whereas the user-id variant builds its DateTime in UTC.
                            messages.currentTime = serverDate;
                            // set the server time on every message, where there are any
                            if (messages.messages != null)
                                for (Message m : messages.messages)
                                    m.setServerTime(new DateTime(serverDate));
                        }

                        // Set after parsing, overriding any value from the body, so the cached
                        // entry and its key agree: for feedId 15 both are 15.
                        messages.feedId = feedId;

                        ModelCache.getInstance().addFeed(messages, feedId);
                        ModelCache.persistInstance();

                        return messages;
                    }
                },
                new MessageBusService.FromCache<Messages>() {
                    @Override
                    public Messages fromCache() {
                        return ModelCache.getInstance().getFeed(feedId);
                    }
                });
    }

    public interface ConversationListInterface {
        @GET("/")
        Response go(@Header("session_token") String sessionToken);
    }

    /**
     * Same shape as MessagesWithUserId, but keyed by feed id. adapt keeps only the latest Messages
     * it is given.
     */
    public static class MessagesWithFeedId implements MessageBusService.ReturnResultAdapter<Messages> {
        private Messages messages;
        private int feedId;

        public MessagesWithFeedId(int id) {
            feedId = id;
        }

        public int getFeedId() {
            return feedId;
        }

        public void setFeedId(int feedId) {
            this.feedId = feedId;
        }

        @Override
        public void adapt(Messages res) {
            messages = res;
        }

        public Messages getMessages() {
            return messages;
        }

        public void setMessages(Messages messages) {
            this.messages = messages;
        }
    }

    public static class ConversationListError extends ErrorResponse{}

}
