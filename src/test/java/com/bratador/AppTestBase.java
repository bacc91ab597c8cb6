package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratador.app.App;
import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.networking.helpers.JoinHelper;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.models.Child;
import com.bratador.models.Role;
import com.bratador.networking.helpers.MessageHelper;
import com.bratador.services.children.ChildrenAddService;
import com.bratador.services.group.GroupCreateService;
import com.bratador.services.group.GroupJoinService;
import com.bratador.services.messaging.OneToOneFeedPostService;
import com.bratador.networking.helpers.UserHelper;
import com.groupapp.stub.StubServer;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Date;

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

    /** Counts the answers to the fixtures' calls that refresh the current user in the background. */
    private static final AtomicInteger answers = new AtomicInteger();

    /**
     * Takes the results of the fixtures' own calls off the app's bus, which would otherwise keep
     * them for the next screen that listens for them.
     */
    private final Object fixtureResults = new Object() {
        @Subscribe
        public void created(GroupCreateService.GroupCreated result) {
            answers.incrementAndGet();
        }

        @Subscribe
        public void joined(GroupJoinService.GroupJoined result) {
            answers.incrementAndGet();
        }

        @Subscribe
        public void posted(OneToOneFeedPostService.ConversationPostByFeed result) {
        }

        @Subscribe
        public void added(ChildrenAddService.ChildrenAdded result) {
            answers.incrementAndGet();
        }
    };

    @Before
    public void noSession() {
        SessionState.eraseState();
        ModelCache.getInstance().clear();
        App.getEventBus().register(fixtureResults);
    }

    /** A new account on the server, made by the app's own join call; returns its email. */
    protected static String newAccount(String password) throws Exception {
        return newAccount("Sam", password);
    }

    protected static String newAccount(String firstName, String password) throws Exception {
        String email = "parent" + accounts.incrementAndGet() + "@example.org";
        JoinHelper.joinAsNewUser(firstName, "Parent", email, password, "GU1 1AA", null);
        return email;
    }

    /** A new account, signed in as the app signs in. */
    protected static String signedIn() throws Exception {
        return signedIn("Sam");
    }

    protected static String signedIn(String firstName) throws Exception {
        String email = newAccount(firstName, "secret1");
        signIn(email);
        return email;
    }

    /** Signs in as an account that newAccount made with the password "secret1". */
    protected static void signIn(String email) throws Exception {
        SessionState.eraseState();
        ModelCache.getInstance().clear();
        LoginHelper.loginWithEmail(email, "secret1");
        UserHelper.tryRefreshCurrentUser();
    }

    /** A group made by the signed-in user through the app's own call, with a unique name. */
    protected static StubServer.Group createGroup(String password) throws Exception {
        String name = "Group " + accounts.incrementAndGet();
        int answered = answers.get();
        new GroupCreateService().fetch(SessionState.sessionToken, name, "SOCIAL", null, name.replace(" ", ""), password);
        StubServer.Group group = waitFor(() -> server.groups.values().stream().filter(g -> g.name.equals(name)).findFirst().orElse(null));
        // The service refreshes the user in the background; a later sign-in must not race it.
        waitFor(() -> answers.get() > answered);
        return group;
    }

    /** The signed-in user joins the group through the app's own call, sharing nothing. */
    protected static void joinGroup(StubServer.Group group, String password) throws Exception {
        joinGroup(group, password, false);
    }

    protected static void joinGroup(StubServer.Group group, String password, boolean sharePhone) throws Exception {
        int userId = SessionState.currentUser.userId;
        int answered = answers.get();
        new GroupJoinService().fetch(SessionState.sessionToken, group.groupId, group.groupCode, password, false, sharePhone, false, null);
        waitFor(() -> group.members.containsKey(userId));
        waitFor(() -> answers.get() > answered);
    }

    /** The signed-in user posts to a feed through the app's own call. */
    protected static void post(int feedId, String text) throws Exception {
        new OneToOneFeedPostService().fetch(SessionState.sessionToken, feedId, text);
        waitFor(() -> MessageHelper.getMessages(feedId).messages.stream().anyMatch(m -> m.text.equals(text)));
    }

    /** The signed-in user adds a child through the app's own call; returns the child's id. */
    protected static int addChild(String name, Date dateOfBirth) throws Exception {
        Child child = new Child();
        child.firstName = name;
        child.dateOfBirth = dateOfBirth;
        child.role = Role.ROLE_DAUGHTER;
        int parentId = SessionState.currentUser.userId;
        int answered = answers.get();
        new ChildrenAddService().fetch(SessionState.sessionToken, new Child[] {child});
        int childId = waitFor(() -> server.children.values().stream()
                .filter(c -> c.get("ParentId").getAsInt() == parentId && c.get("FirstName").getAsString().equals(name))
                .map(c -> c.get("ChildId").getAsInt()).findFirst().orElse(null));
        waitFor(() -> answers.get() > answered);
        return childId;
    }

    /** Lets the main looper run, its clock following, until the condition holds, as background calls complete. */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting");
        return null;
    }

    /** The list with that id, once its adapter holds that many items. */
    protected static ListView list(Activity activity, int id, int count) throws Exception {
        return waitFor(() -> {
            ListView list = (ListView) activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count ? list : null;
        });
    }

    /** Opens the date picker by focusing the field and sets the date. */
    protected static void pickDate(Activity activity, int field, int year, int month, int day) throws Exception {
        activity.findViewById(field).requestFocus();
        DatePickerDialog picker = waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                ? (DatePickerDialog) ShadowDialog.getLatestDialog() : null);
        picker.updateDate(year, month, day);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** The view, failing unless some of it shows on the screen. */
    protected static <V extends View> V shown(V view) {
        assertTrue(view + " does not show", view.isShown() && view.getGlobalVisibleRect(new Rect()));
        return view;
    }

    /** Taps the view as a user does, which needs it to show. */
    protected static void tap(View view) {
        shown(view).performClick();
    }

    /** The next activity that the app started, waiting for it. */
    protected static Intent nextStartedActivity() throws Exception {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The message of the alert that shows next, closing it. */
    protected static String alertText() throws Exception {
        android.app.AlertDialog dialog = waitFor(() -> (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the photo chooser that the activity opened as its camera does: a photo in the file it names. */
    protected static void takePhoto(Activity activity) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(chooser, nextStartedActivity());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(output.getPath());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** A photo as a camera takes it, written as a JPEG into the file. */
    protected static void writePhoto(String path) throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** As takePhoto, then waits until the app has uploaded the photo. */
    protected static void takePhotoAndUpload(Activity activity) throws Exception {
        java.util.List<Object> uploaded = new java.util.ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void uploaded(com.bratador.services.ImageUploadService.ImageUploadedResponse response) {
                uploaded.add(response);
            }
        };
        App.getEventBus().register(listener);
        try {
            takePhoto(activity);
            waitFor(() -> !uploaded.isEmpty());
        } finally {
            App.getEventBus().unregister(listener);
        }
    }

    protected static Class<?> started(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }
}
