/*
 * Walks a new user through joining, one screen at a time in the container: first the account form
 * built here in code, then the auth code, mobile, family and children steps that the callbacks
 * switch to. Only the child editor goes on the back stack, so back from it returns to the children
 * list. The form's network calls run off the main thread and are counted in the shared progress
 * spinner.
 */
package com.bratador.screens.joining;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.exceptions.EmailAlreadyExistsException;
import com.bratador.models.Child;
import com.bratador.models.Role;
import com.bratador.networking.helpers.JoinHelper;
import com.bratador.networking.helpers.LoginHelper;
import com.bratador.networking.helpers.UserHelper;
import com.bratador.push.gcm.GcmRegistration;
import com.bratador.screens.joining.addchildren.AddChildrenFragment;
import com.bratador.screens.joining.addfamily.AddFamilyFragment;
import com.bratador.screens.joining.authcode.RequestAuthCodeFragment;
import com.bratador.screens.joining.authcode.VerifyMobileFragment;
import com.bratador.screens.joining.editchild.EditChildFragment;

/**
 * Joining: the new account, then the phone number, the family and the children, each step in the
 * container.
 */
public class JoinActivity extends BaseActivity implements JoinCallbacks, SaveChildCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature must be requested before any content is set, which is why it comes
        // first; it supplies the spinner that BaseActivity's progressRefresh shows and hides.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        // Only on first creation: after a restore, the manager brings back whichever step was
        // showing, and adding the form again would put it into the container alongside that step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new AccountFragment()).commit();
        }
    }

    /**
     * The account form. Its call creates the account and signs in, off the main thread.
     */
    public static class AccountFragment extends Fragment {
        private EditText mFirstName, mSurname, mEmail, mPassword, mPostCode;

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
            Context context = getActivity();
            LinearLayout form = new LinearLayout(context);
            form.setOrientation(LinearLayout.VERTICAL);
            mFirstName = field(form, "First name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            mSurname = field(form, "Surname", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            mEmail = field(form, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mPassword = field(form, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPostCode = field(form, "Post code", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            Button join = new Button(context);
            join.setText("Join");
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    join();
                }
            });
            form.addView(join);
            return form;
        }

        private EditText field(LinearLayout form, String hint, int variation) {
            EditText field = new EditText(getActivity());
            field.setHint(hint);
            // A variation only has meaning together with a class, so each field is plain text plus
            // its variation; the password variation, for example, hides what is typed.
            field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
            form.addView(field);
            return field;
        }

        private void join() {
            // The activity is taken once and captured by the task, so the task still reports to it
            // if the fragment is detached while the calls run.
            final BaseActivity activity = (BaseActivity) getActivity();
            final String firstName = mFirstName.getText().toString().trim();
            final String surname = mSurname.getText().toString().trim();
            final String email = mEmail.getText().toString().trim();
            final String password = mPassword.getText().toString();
            final String postCode = mPostCode.getText().toString().trim();
            // Counted up here and counted down in onPostExecute on both outcomes, which keeps the
            // spinner's count balanced.
            activity.onProgressStart();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Creating the account, signing in with the same email and password, and
                    // loading the current user run in that order, and the first exception skips
                    // the rest. The task's result is an error message for the user, or null on
                    // success.
                    try {
                        JoinHelper.joinAsNewUser(firstName, surname, email, password, postCode, null);
                        LoginHelper.loginWithEmail(email, password);
                        UserHelper.tryRefreshCurrentUser();
                        return null;
                    } catch (EmailAlreadyExistsException e) {
                        return "That email is already registered.";
                    } catch (Exception e) {
                        return activity.getString(R.string.global_errorMessage);
                    }
                }

                @Override
                protected void onPostExecute(String error) {
                    activity.onProgressStop();
                    if (error != null) {
                        SimpleAlertDialog.Show(error, activity);
                        return;
                    }
                    // Push registration and the move to the auth code step happen only after all
                    // three calls succeed; the form is replaced without a back stack entry.
                    GcmRegistration.Register(App.getContext());
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new RequestAuthCodeFragment()).commit();
                }
            }.execute();
        }
    }

    @Override
    public void gotoVerifyMobile(String number) {
        Bundle args = new Bundle();
        args.putString("number", number);
        show(new VerifyMobileFragment(), args, false);
    }

    @Override
    public void gotoAddFamily() {
        show(new AddFamilyFragment(), null, false);
    }

    @Override
    public void gotoChildren(Role role, int children) {
        Bundle args = new Bundle();
        args.putSerializable("role", role);
        args.putInt("children", children);
        show(new AddChildrenFragment(), args, false);
    }

    @Override
    public void gotoEditChild(Child child) {
        Bundle args = new Bundle();
        args.putParcelable("profile", child);
        // Only the child editor is added to the back stack, so onSaveChild can pop back to the
        // children list.
        show(new EditChildFragment(), args, true);
    }

    @Override
    public void onSaveChild(Child child) {
        // The immediate pop completes before the lookup, so the container already holds the
        // children list again; a deferred pop would still find the editor there, and the cast
        // would fail.
        getSupportFragmentManager().popBackStackImmediate();
        ((AddChildrenFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateWithChild(child);
    }

    private void show(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        // The four animations cover entering and leaving, plus the same two in reverse when the
        // back stack pops.
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
