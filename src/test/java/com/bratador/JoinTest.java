/*
 * Drives the joining screens under Robolectric and checks what the test server recorded after each
 * step. The private helpers build on one another in a fixed order. join fills in and submits the
 * account form, and joined waits for the phone step. requestCode confirms a number through its
 * dialog. verified types the texted code and waits for the family step, and family picks a role
 * and a child count. Each test starts from the deepest helper it needs. The static counter gives
 * every joined account its own email, because a repeated email is refused.
 */
package com.bratador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratador.cache.SessionState;
import com.bratador.screens.joining.JoinActivity;
import com.bratador.screens.main.BratadorPagerActivity;
import com.groupapp.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JoinTest extends AppTestBase {

    /**
     * Static, so it keeps rising from one test to the next in this class, and each email made by
     * joined differs from all earlier ones.
     */
    private static int accounts = 0;

    /** Fills in the account form; returns the activity. */
    private static JoinActivity join(String email) throws Exception {
        // setup() takes the activity through creation and resume, so its views exist when the form
        // is read.
        JoinActivity activity = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // The form is taken as the first child of the container, and its children as the fields in
        // order, so reordering the layout breaks this helper.
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        // The tests read back the first three values as first name, surname and email; each value
        // goes to the field at the same index.
        String[] values = {"Alex", "\u0141ukasiewicz", email, "secret1", "GU1 1AA"};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        // The view just after the last field, at index 5 here, is clicked to submit; nothing is
        // awaited, so each caller waits for the result it expects.
        form.getChildAt(values.length).performClick();
        return activity;
    }

    /** A new account made through the form, on the phone number step. */
    private static JoinActivity joined() throws Exception {
        // The pre-increment makes the first email use 1, the second 2, and so on.
        JoinActivity activity = join("joiner" + (++accounts) + "@example.org");
        // The phone field appearing shows that the account was made and the flow moved on.
        waitFor(() -> activity.findViewById(R.id.request_auth_code_editText_phone));
        return activity;
    }

    private static void requestCode(JoinActivity activity, String number) throws Exception {
        ((EditText) activity.findViewById(R.id.request_auth_code_editText_phone)).setText(number);
        shadowOf(activity).clickMenuItem(R.id.menu_account_request_auth);
        // The request asks for confirmation in a dialog, which may appear only after the click is
        // handled, so the test waits for it.
        AlertDialog confirm = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Clearing Robolectric's record of the latest dialog means that a later lookup cannot
        // return this confirmation in place of an error alert.
        ShadowAlertDialog.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Through the phone number and its code, on the family step. */
    private static JoinActivity verified() throws Exception {
        JoinActivity activity = joined();
        // The same number is used to read the code from the server's texts, so the two must match.
        requestCode(activity, "+447700900123");
        waitFor(() -> activity.findViewById(R.id.verify_mobile_editText_code));
        ((EditText) activity.findViewById(R.id.verify_mobile_editText_code)).setText(server.textMessages.get("+447700900123"));
        // The code typed is the one the server recorded as texted to that number.
        shadowOf(activity).clickMenuItem(R.id.menu_account_verify);
        waitFor(() -> activity.findViewById(R.id.add_family_role_radiogroup));
        return activity;
    }

    /** Chooses the role and the number of children, and goes on. */
    private static void family(JoinActivity activity, int role, int children) {
        // role and children are view ids chosen by the caller, such as the dad and zero-children
        // options.
        tap(activity.findViewById(role));
        tap(activity.findViewById(children));
        shadowOf(activity).clickMenuItem(R.id.menu_account_add_family);
    }

    @Test
    public void joiningCreatesTheAccountOnce() throws Exception {
        JoinActivity empty = join("");
        // An empty email gets the global error alert, and nothing is stored under the empty email.
        assertEquals(empty.getString(R.string.global_errorMessage), alertText());
        assertNull(server.accountByEmail(""));

        JoinActivity activity = joined();
        assertEquals("Alex", SessionState.currentUser.firstName);
        assertEquals("\u0141ukasiewicz", server.accountByEmail(SessionState.currentUser.email).surname);
        // Copied into a local so the lambda checks this user even after a later join changes the
        // session.
        int userId = SessionState.currentUser.userId;
        assertNotNull(waitFor(() -> server.pushEndpoints.get(userId)));

        // Submitting the same email again must be refused, which proves the account is made only
        // once.
        join(SessionState.currentUser.email);
        assertEquals("That email is already registered.", alertText());
    }

    @Test
    public void thePhoneNumberIsConfirmedSkippedOrRefused() throws Exception {
        JoinActivity activity = joined();
        // A short number without a country prefix ends in the permission-denied alert.
        requestCode(activity, "12345");
        assertEquals(activity.getString(R.string.global_permissionDenied), alertText());

        // The same activity then succeeds, so a refused number leaves the step usable.
        requestCode(activity, "+447700900123");
        waitFor(() -> activity.findViewById(R.id.verify_mobile_editText_code));

        JoinActivity skipping = joined();
        // Pressing the request action with no number entered skips verification and opens the
        // landing pager.
        shadowOf(skipping).clickMenuItem(R.id.menu_account_request_auth);
        assertEquals(BratadorPagerActivity.class, started(nextStartedActivity()));
    }

    @Test
    public void theCodeFromTheTextMessageVerifiesTheNumber() throws Exception {
        JoinActivity activity = joined();
        requestCode(activity, "+447700900124");
        waitFor(() -> activity.findViewById(R.id.verify_mobile_editText_code));
        String code = server.textMessages.get("+447700900124");
        ((EditText) activity.findViewById(R.id.verify_mobile_editText_code)).setText(code.equals("0000") ? "1111" : "0000");
        shadowOf(activity).clickMenuItem(R.id.menu_account_verify);
        assertEquals(activity.getString(R.string.verify_mobile_invalid_code), alertText());

        ((EditText) activity.findViewById(R.id.verify_mobile_editText_code)).setText(code);
        shadowOf(activity).clickMenuItem(R.id.menu_account_verify);
        waitFor(() -> activity.findViewById(R.id.add_family_role_radiogroup));
        // The number is stored on the account only after the right code is given.
        assertEquals("+447700900124", server.accountByEmail(SessionState.currentUser.email).phone);
    }

    @Test
    public void aFamilyWithoutChildrenGoesToTheLandingPage() throws Exception {
        JoinActivity activity = verified();
        family(activity, R.id.add_family_textView_dad, R.id.add_family_textView_child_0);
        // With zero children the joining flow ends and goes straight to the landing pager.
        assertEquals(BratadorPagerActivity.class, started(nextStartedActivity()));
        assertEquals("ROLE_DAD", server.accountByEmail(SessionState.currentUser.email).role);
    }

    /** Opens the children list's row at that index, fills in a girl with a photo and saves her. */
    private static void fillChild(JoinActivity activity, int row, String name) throws Exception {
        ViewGroup rows = waitFor(() -> (ViewGroup) activity.findViewById(R.id.add_children_linearLayout_children));
        // Rows appear asynchronously, so the helper waits until the requested index exists before
        // clicking it.
        waitFor(() -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();

        EditText field = waitFor(() -> (EditText) activity.findViewById(R.id.edit_child_editText_name));
        field.setText(name);
        pickDate(activity, R.id.edit_child_editText_dob, 2018, 4, 1);
        tap(activity.findViewById(R.id.edit_child_girl_radiobutton));

        // The chooser's camera writes the photo where it was told to, and returns no data.
        activity.findViewById(R.id.edit_child_button_addPhoto).performClick();
        takePhoto(activity);
        shadowOf(activity).clickMenuItem(R.id.child_edit_save);
        // The children list showing again means the edit screen has saved and closed.
        waitFor(() -> activity.findViewById(R.id.add_children_linearLayout_children));
    }

    @Test
    public void eachChildIsFilledInAndSavedOnceWithTheirPhoto() throws Exception {
        JoinActivity activity = verified();
        family(activity, R.id.add_family_textView_mum, R.id.add_family_textView_child_2);
        // The rows are a border, the first child, a separator and the second child: filled second first.
        fillChild(activity, 3, "Robin");
        // Index 1 is the first child's row, filled after the second child's row.
        fillChild(activity, 1, "Kim");
        // The second child opened again and saved unchanged.
        ((ViewGroup) activity.findViewById(R.id.add_children_linearLayout_children)).getChildAt(3).performClick();
        EditText name = waitFor(() -> (EditText) activity.findViewById(R.id.edit_child_editText_name));
        // The saved name is shown again when the row is reopened, so the earlier save kept it.
        assertEquals("Robin", name.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.child_edit_save);
        waitFor(() -> activity.findViewById(R.id.add_children_linearLayout_children));

        shadowOf(activity).clickMenuItem(R.id.menu_account_add_children);
        assertEquals(BratadorPagerActivity.class, started(nextStartedActivity()));
        // Only children whose ParentId is this user's id are kept, sorted by first name so that
        // Kim comes before Robin.
        java.util.List<com.google.gson.JsonObject> children = server.children.values().stream()
                .filter(c -> c.get("ParentId").getAsInt() == SessionState.currentUser.userId)
                .sorted(java.util.Comparator.comparing(c -> c.get("FirstName").getAsString())).collect(java.util.stream.Collectors.toList());
        // Exactly two children, even though Robin was saved twice, so resaving updates the record
        // and does not add one.
        assertEquals(2, children.size());
        assertEquals("Kim", children.get(0).get("FirstName").getAsString());
        com.google.gson.JsonObject robin = children.get(1);
        assertEquals("Robin", robin.get("FirstName").getAsString());
        // The girl option given a mum's role is stored as a daughter.
        assertEquals("ROLE_DAUGHTER", robin.get("Role").getAsString());
        // The photo taken in the edit screen was uploaded, and the server can find it by the
        // stored image reference.
        assertNotNull(server.image(robin.get("ImageUri").getAsString()));
    }
}
