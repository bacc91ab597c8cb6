/*
 * Loads the current user's conversations and orders them newest first, by the creation time of
 * each conversation's last message. The sorted holder is then cached, persisted and returned.
 * Unlike the group and contact services, fetch also passes a FromCache callback that reads the
 * conversations back from ModelCache. When MessageBusService uses that callback is decided inside
 * MessageBusService.
 */
package com.bratador.services.messaging;

import com.bratador.cache.ModelCache;
import com.bratador.models.Conversation;
import com.bratador.models.ConversationsHolder;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.joda.time.DateTime;

import retrofit.http.GET;
import retrofit.http.Header;

public class ConversationsService {
    private MessageBusService<ConversationsHolder, ConversationsInterface> mService =
            new MessageBusService<>();

    public ConversationsService() {}

    public void fetch(final String sessionToken) {
        String url = String.format(Locale.US,
                "%s/messages/conversations",
                HttpDataHelper.getPawsUrl());

        mService.fetch(url,
                ConversationsInterface.class,
                new ConversationsError(),
                new MessageBusService.GetResult<ConversationsHolder, ConversationsInterface>() {
                    @Override
                    public ConversationsHolder getResult(ConversationsInterface service) {
                        ConversationsHolder holder = service.go(sessionToken);

                        // The list is sorted in place, so the holder cached below and the one
                        // returned share this order.
                        Collections.sort(holder.getConversations(),
                                new Comparator<Conversation>() {
                                    @Override
                                    public int compare(Conversation lhs, Conversation rhs) {
                                        DateTime l = lhs.getLastMessage().getCreatedDate();
                                        DateTime r = rhs.getLastMessage().getCreatedDate();

                                        // Sorts newest first. If lhs's last message was created at
                                        // 10:00 and rhs's at 09:00, l.isAfter(r) gives -1 and lhs
                                        // sorts ahead. Equal times give 0, and because
                                        // Collections.sort is stable, such conversations keep the
                                        // server's order.
                                        return l.isAfter(r) ? -1 : l.isBefore(r) ? 1 : 0;
                                    }
                                });

                        ModelCache.getInstance().addConversations(holder);
                        // Persisting here goes through the static persistInstance, whereas
                        // ContactsService calls persist on the instance.
                        ModelCache.persistInstance();

                        return holder;
                    }
                },
                new MessageBusService.FromCache<ConversationsHolder>() {
                    @Override
                    public ConversationsHolder fromCache() {
                        return ModelCache.getInstance().getConversations();
                    }
                });
    }

    public static class ConversationsError extends ErrorResponse{}

    public interface ConversationsInterface {
        @GET("/")
        ConversationsHolder go(@Header("session_token") String sessionToken);
    }
}
