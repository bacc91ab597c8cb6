package com.bratador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.networking.helpers.JoinHelper;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.networking.helpers.UserHelper;
import com.groupapp.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app under Robolectric against one stub server for the whole run, with no session at
 * the start of each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    private static final AtomicInteger accounts = new AtomicInteger();

    static {
        try {
            server = new StubServer(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Read by HttpDataHelper when it loads.
        System.setProperty("apiBase", server.baseUrl());
    }

    @Before
    public void noSession() {
        SessionState.eraseState();
        ModelCache.getInstance().clear();
    }

    /** A new account on the server, made by the app's own join call; returns its email. */
    protected static String newAccount(String password) throws Exception {
        String email = "parent" + accounts.incrementAndGet() + "@example.org";
        JoinHelper.joinAsNewUser("Sam", "Parent", email, password, "GU1 1AA", null);
        return email;
    }

    /** A new account, signed in as the app signs in. */
    protected static String signedIn() throws Exception {
        String email = newAccount("secret1");
        LoginHelper.loginWithEmail(email, "secret1");
        UserHelper.tryRefreshCurrentUser();
        return email;
    }

    /** Lets the main looper run until the condition holds, as background calls complete. */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting");
        return null;
    }

    /** The next activity that the app started, waiting for it. */
    protected static Intent nextStartedActivity() throws Exception {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    protected static Class<?> started(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }
}
