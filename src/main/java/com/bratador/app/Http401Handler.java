package com.bratador.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bratador.cache.ModelCache;
import com.bratador.cache.SessionState;
import com.bratador.screens.welcome.WelcomeActivity;

/**
 * A 401 means the server has ended the session: the session and the cached data are erased and
 * the welcome screen opens as a new task.
 */
public class Http401Handler {
    private static final Http401Handler mInstance = new Http401Handler();

    public static Http401Handler getInstance() {
        return mInstance;
    }

    public void onHttp401Response() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SessionState.eraseState();
                ModelCache.getInstance().clear();

                Intent intent = new Intent(App.getContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                App.getContext().startActivity(intent);
            }
        });
    }
}
