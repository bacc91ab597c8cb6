package com.bratador.screens.info;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.bratador.app.BaseActivity;
import com.bratador.app.Http401Handler;
import com.bratador.cache.SessionState;
import com.bratador.exceptions.OperationFailedException;
import com.bratador.networking.helpers.LoginHelper;

/**
 * The account: logging out ends the session on the server, erases it here with the cached data and
 * returns to the welcome screen.
 */
public class AccountActivity extends BaseActivity {

    public static void logout(FragmentActivity activity) {
        final String sessionToken = SessionState.sessionToken;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Without a stored session there is nothing to end on the server.
                if (sessionToken != null && sessionToken.length() > 0) {
                    try {
                        LoginHelper.logout(sessionToken);
                    } catch (OperationFailedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Http401Handler.getInstance().onHttp401Response();
            }
        }.execute();
    }
}
