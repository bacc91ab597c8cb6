/*
 * Loads the one-to-one messages exchanged with a given user and stamps each with the currentTime
 * given in the response. It then records the user id as the feed id and caches and persists the
 * result under that id. The second constructor installs a ReturnResultAdapter, such as
 * MessagesWithUserId, on the MessageBusService through setReturnResultAdapter; the plain
 * constructor installs none. fetch also gives a FromCache callback that reads the same cache entry
 * back.
 */
package com.bratador.services.messaging;

import com.bratador.cache.ModelCache;
import com.bratador.models.Message;
import com.bratador.models.Messages;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.http.GET;
import retrofit.http.Header;

public class OneToOneListByUserIdService {
    private MessageBusService<Messages, ConversationListInterface> mService =
            new MessageBusService<>();

    // Constructors
    public OneToOneListByUserIdService() {}
    public OneToOneListByUserIdService(MessageBusService.ReturnResultAdapter<Messages> messagesWithUserId) {
        // this() runs the empty constructor first. mService is already created by its field
        // initializer, so the adapter is set on that instance.
        this();
        mService.setReturnResultAdapter(messagesWithUserId);
    }

    public void fetch(final String sessionToken, final int userId) {
        String url = String.format(Locale.US,
                "%s/messages/users/%d",
                HttpDataHelper.getPawsUrl(),
                userId);

        mService.fetch(url, ConversationListInterface.class,
                new ConversationListByUserIdError(),
                new MessageBusService.GetResult<Messages, ConversationListInterface>() {
                    @Override
                    public Messages getResult(ConversationListInterface service) {
                        Messages messages = service.go(sessionToken);

                        // Every message gets the same instant, read as UTC. A null currentTime
                        // makes Joda use the current time. A null messages list has none to set.
                        if (messages.messages != null)
                            for(Message m : messages.messages)
                                m.setServerTime(new DateTime(messages.currentTime, DateTimeZone.UTC));
                        // feedId is overwritten with the userId. For userId 12, the Messages is
                        // stored in the cache under key 12, the same key fromCache reads.
                        messages.feedId = userId;

                        // Cached and persisted after the server times and feedId are set, as
                        // OneToOneListService does.
                        ModelCache.getInstance().addFeed(messages, userId);
                        ModelCache.persistInstance();

                        return messages;
                    }
                },
                new MessageBusService.FromCache<Messages>() {
                    @Override
                    public Messages fromCache() {
                        return ModelCache.getInstance().getFeed(userId);
                    }
                });
    }

    public static class ConversationListByUserIdError extends ErrorResponse{}

    /**
     * Holds a user id set at construction and the last Messages passed to adapt. adapt only stores
     * its argument, replacing any earlier one.
     */
    public static class MessagesWithUserId implements MessageBusService.ReturnResultAdapter<Messages> {
        private Messages messages;
        private int userId;

        public MessagesWithUserId(int id) {
            userId = id;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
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

    public interface ConversationListInterface {
        @GET("/")
        Messages go(@Header("session_token") String sessionToken);
    }
}
