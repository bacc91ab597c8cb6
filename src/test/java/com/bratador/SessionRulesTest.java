/*
 * Each test signs in against StubServer through the shared test base when it needs a user, then
 * calls the helpers, SessionState, ModelCache or MessageBusService directly instead of driving
 * screens. Catcher is registered on the app's Otto bus to record, in arrival order, each Feed or
 * FeedError that a fetch posts. fetch builds one MessageBusService call whose service body sends
 * the token and whose fallback returns the given cached feed, then waits until at least one event
 * has arrived.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratador.app.App;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.exceptions.EmailAlreadyExistsException;
import com.bratador.exceptions.InvalidLoginDetailsException;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.models.Feed;
import com.bratador.networking.MessageBusService;
import com.bratador.networking.helpers.JoinHelper;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.networking.helpers.UserHelper;
import com.bratador.screens.welcome.WelcomeActivity;
import com.bratador.services.FeedService;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that signing in rests on: the server's error codes, the stored session, the model
 * cache and MessageBusService's outcomes.
 */
public class SessionRulesTest extends AppTestBase {

    public static class Catcher {
        /**
         * Kept in arrival order, so index 0 is the first thing a fetch posted.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void feed(Feed feed) {
            events.add(feed);
        }

        @Subscribe
        public void error(FeedService.FeedError error) {
            events.add(error);
        }
    }

    @Test
    public void theServersErrorCodesBecomeTheirExceptions() throws Exception {
        String email = newAccount("secret1");
        try {
            // The email is already taken by newAccount, so StubServer answers 409, which
            // JoinHelper must turn into EmailAlreadyExistsException.
            JoinHelper.joinAsNewUser("Sam", "Again", email, "other1", "GU1 1AA", null);
            fail("a second account with one email");
        } catch (EmailAlreadyExistsException expected) {
        }
        try {
            // StubServer answers 401 for a wrong password, which LoginHelper must turn into
            // InvalidLoginDetailsException.
            LoginHelper.loginWithEmail(email, "wrong");
            fail("a wrong password");
        } catch (InvalidLoginDetailsException expected) {
        }
        try {
            // Without a valid session_token, StubServer answers 401, and the exception's message
            // must carry that code.
            UserHelper.tryRefreshCurrentUser();
            fail("the user without a session");
        } catch (OperationFailedException expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
    }

    @Test
    public void anEmptyStoredTokenIsNoSession() throws Exception {
        signedIn();
        assertTrue(SessionState.hasSessionToken());
        SessionState.eraseState();
        assertFalse(SessionState.hasSessionToken());
        // Erasing leaves the token as an empty string rather than null, and hasSessionToken counts
        // that as no session.
        assertEquals("", SessionState.sessionToken);
        assertNull(SessionState.currentUser);
    }

    @Test
    public void clearingTheCacheDropsTheFeed() {
        Feed feed = new Feed();
        feed.setMessages(new ArrayList<Feed.FeedMessageHolder>());
        ModelCache.getInstance().addMainFeed(feed);
        assertSame(feed, ModelCache.getInstance().getMainFeed());
        ModelCache.getInstance().clear();
        // After clear, getMainFeed still returns a Feed, but its messages are null, so callers get
        // a feed with no message list rather than a null feed.
        assertNull(ModelCache.getInstance().getMainFeed().getMessages());
    }

    private static Catcher fetch(String url, String token, Feed cached) throws Exception {
        Catcher catcher = new Catcher();
        App.getEventBus().register(catcher);
        // The service body calls FeedInterface.go with the token and returns an empty Feed; the
        // last lambda supplies the cached feed for when no answer comes.
        new MessageBusService<Feed, FeedService.FeedInterface>().fetch(url, FeedService.FeedInterface.class,
                new FeedService.FeedError(), service -> {
                    service.go(token);
                    return new Feed();
                }, () -> cached);
        waitFor(() -> !catcher.events.isEmpty());
        return catcher;
    }

    @Test
    public void aServerThatCantBeReachedGivesTheCachedResult() throws Exception {
        Feed cached = new Feed();
        // Nothing listens on port 1 of the loopback address, so the call fails and the posted
        // event is the very cached object.
        assertSame(cached, fetch("http://127.0.0.1:1/feed", null, cached).events.get(0));
    }

    @Test
    public void anErrorAnswerIsPostedWithItsCodeAndNotTakenFromTheCache() throws Exception {
        signedIn();
        // paws/v1/nothing matches no route in StubServer, whose default is 404. The posted
        // FeedError carries that code, and the cached Feed is not used.
        Object event = fetch(server.baseUrl() + "paws/v1/nothing", SessionState.sessionToken, new Feed()).events.get(0);
        assertEquals(404, ((FeedService.FeedError) event).getResponseCode());
    }

    @Test
    public void a401EndsTheSessionInsteadOfBeingPosted() throws Exception {
        signedIn();
        Catcher catcher = new Catcher();
        App.getEventBus().register(catcher);
        // A token the server does not know gets 401. The app must then start WelcomeActivity and
        // erase the session, and post nothing on the bus.
        new FeedService().fetch("not-a-session");
        assertEquals(WelcomeActivity.class, started(nextStartedActivity()));
        assertFalse(SessionState.hasSessionToken());
        assertTrue(catcher.events.isEmpty());
    }
}
