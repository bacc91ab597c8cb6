/*
 * Drives WelcomeActivity with Robolectric against StubServer. welcome builds a started and resumed
 * screen, signInScreen presses Sign in and waits for the form's email field, and fill types into a
 * field. Tests then click buttons and check the next started activity, the alert shown,
 * SessionState, and what StubServer recorded: push registrations and password resets. The last
 * three tests show that a stored, ended or missing session decides where the app goes as soon as a
 * screen starts.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratador.cache.SessionState;
import com.bratador.screens.main.BratadorPagerActivity;
import com.bratador.screens.welcome.WelcomeActivity;
import com.groupapp.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestBase {

    private WelcomeActivity welcome() {
        // setup takes the activity through create, start and resume, so its start-up logic,
        // including a redirect for a stored session, has already run when the test sees it.
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** The welcome screen after Sign in was pressed. */
    private WelcomeActivity signInScreen() throws Exception {
        WelcomeActivity activity = welcome();
        activity.findViewById(R.id.main_button_signin).performClick();
        // The test waits for the email field because the form may not be in place as soon as the
        // click returns.
        waitFor(() -> activity.findViewById(R.id.login_editText_email));
        return activity;
    }

    private static void fill(WelcomeActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void startShowsSignInAndJoin() {
        WelcomeActivity activity = welcome();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_button_signin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_button_join).getVisibility());
    }

    @Test
    public void signInOpensTheLandingPageAndRegistersForPush() throws Exception {
        String email = newAccount("secret1");
        WelcomeActivity activity = signInScreen();
        // The spaces around the email check that the form trims it: the signed-in user's email
        // must equal the bare address.
        fill(activity, R.id.login_editText_email, " " + email + " ");
        fill(activity, R.id.login_editText_password, "secret1");
        activity.findViewById(R.id.login_button_signin).performClick();

        assertEquals(BratadorPagerActivity.class, started(nextStartedActivity()));
        assertTrue(SessionState.hasSessionToken());
        assertEquals(email, SessionState.currentUser.email);
        int userId = server.accountByEmail(email).userId;
        // The app registers for push after sign-in without the test waiting on it; the wait ends
        // once StubServer holds an endpoint list for this user id.
        assertNotNull(waitFor(() -> server.pushEndpoints.get(userId)));
    }

    @Test
    public void signInChecksTheFormAndTheServersAnswer() throws Exception {
        String email = newAccount("secret1");
        WelcomeActivity activity = signInScreen();

        // With both fields empty, the email is checked first, so the alert shown is the
        // invalid-email text.
        activity.findViewById(R.id.login_button_signin).performClick();
        assertEquals(activity.getString(R.string.login_invalidEmail), alertText());

        fill(activity, R.id.login_editText_email, email);
        // A password made only of spaces counts as invalid.
        fill(activity, R.id.login_editText_password, "   ");
        activity.findViewById(R.id.login_button_signin).performClick();
        assertEquals(activity.getString(R.string.login_invalidPassword), alertText());

        // A wrong password passes the form's checks. Only the server's 401 brings the
        // invalid-login alert, so the test waits for it, and no session must be kept.
        fill(activity, R.id.login_editText_password, "wrong");
        activity.findViewById(R.id.login_button_signin).performClick();
        waitFor(() -> activity.getString(R.string.global_invalidLogin).equals(alertText()));
        assertFalse(SessionState.hasSessionToken());
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        String email = newAccount("secret1");
        WelcomeActivity activity = signInScreen();
        fill(activity, R.id.login_editText_email, email);
        // The forgot-password link carries the typed email into the reset form's field.
        activity.findViewById(R.id.login_forgot_pw_textview).performClick();
        waitFor(() -> activity.findViewById(R.id.pwreset_button));
        assertEquals(email, ((TextView) activity.findViewById(R.id.pwreset_editText_email)).getText().toString());

        activity.findViewById(R.id.pwreset_button).performClick();
        // StubServer records each email whose reset it accepted.
        waitFor(() -> server.passwordResets.contains(email));

        // Back on the sign-in screen.
        waitFor(() -> activity.findViewById(R.id.pwreset_button) == null);
        // StubServer answers 404 for an address with no account, and the app shows that as its
        // general error alert.
        fill(activity, R.id.login_editText_email, "nobody@example.org");
        activity.findViewById(R.id.login_forgot_pw_textview).performClick();
        waitFor(() -> activity.findViewById(R.id.pwreset_button));
        activity.findViewById(R.id.pwreset_button).performClick();
        waitFor(() -> activity.getString(R.string.global_errorMessage).equals(alertText()));
    }

    @Test
    public void aStoredSessionGoesStraightToTheLandingPage() throws Exception {
        signedIn();
        welcome();
        assertEquals(BratadorPagerActivity.class, started(nextStartedActivity()));
    }

    @Test
    public void aSessionTheServerEndedReturnsToTheWelcomeScreen() throws Exception {
        String email = signedIn();
        // The token stays stored on the device but the server no longer accepts it, so the landing
        // page's first call gets 401 and the app must sign out and clear the user.
        server.endSessions(server.accountByEmail(email).userId);
        Robolectric.buildActivity(BratadorPagerActivity.class).setup();

        assertEquals(WelcomeActivity.class, started(nextStartedActivity()));
        assertFalse(SessionState.hasSessionToken());
        assertEquals(null, SessionState.currentUser);
    }

    @Test
    public void theFeedWithoutASessionLogsOut() throws Exception {
        // With no session at all, starting the landing page also sends the user to the welcome
        // screen.
        Robolectric.buildActivity(BratadorPagerActivity.class).setup();
        assertEquals(WelcomeActivity.class, started(nextStartedActivity()));
    }
}
