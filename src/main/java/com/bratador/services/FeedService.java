/*
 * Loads the main feed with the session token sent as a header. The raw Response is parsed with the
 * server-format Gson, and currentTime is set from the response's date header when one is present.
 * The feed is then stored in ModelCache and returned through MessageBusService. A second callback
 * gives MessageBusService the cached main feed as a fallback or shortcut, and a cached feed
 * without messages is treated as absent.
 */
package com.bratador.services;

import com.bratador.app.AndroidUtils;
import com.bratador.cache.ModelCache;
import com.bratador.models.Feed;
import com.bratador.networking.ErrorResponse;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.HttpDataHelper;

import java.util.Date;
import java.util.Locale;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.mime.TypedInput;

public class FeedService {
    private MessageBusService<Feed, FeedInterface> mService = new MessageBusService<>();

    public static class FeedError extends ErrorResponse {
    }

    public interface FeedInterface {
        @GET("/")
        Response go(@Header("session_token") String sessionToken);
    }


    public void fetch(final String sessionToken) {
        // Locale.US keeps the formatting independent of the device locale. The interface path is
        // "/", so this URL is the full endpoint.
        String url = String.format(Locale.US, "%s/feed", HttpDataHelper.getPawsUrl());

        mService.fetch(url, FeedInterface.class,  new FeedError(), new MessageBusService.GetResult<Feed, FeedInterface>(){
            @Override
            public Feed getResult(FeedInterface service) throws Exception {
                // A raw Response is requested instead of a converted Feed so that the headers stay
                // readable for the date below.
                Response response = service.go(sessionToken);
                TypedInput body = response.getBody();
                Feed feed = (Feed) AndroidUtils.getGsonInServerFormat().fromBody(body, Feed.class);
                String dateFromServerHeaders = AndroidUtils.dateFromServerHeader(response);
                // When the header is missing, currentTime keeps whatever value the body parse gave
                // it.
                if (dateFromServerHeaders != null) {
                    feed.currentTime = new Date(dateFromServerHeaders);
                }
                // The cache is written before returning, so a later fromCache call sees this feed.
                ModelCache.getInstance().addMainFeed(feed);
                return feed;
            }

        },new MessageBusService.FromCache<Feed>() {

            @Override
            public Feed fromCache() {
                Feed cached = ModelCache.getInstance().getMainFeed();
                if (null != cached && null == cached.getMessages()) {
                    return null;// a cached feed without its message list counts as a cache miss
                }
                return cached;
            }});

    }
}
