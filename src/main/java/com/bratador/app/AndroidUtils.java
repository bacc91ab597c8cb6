package com.bratador.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.groupapp.app.R;
import com.bratador.customviews.SimpleAlertDialog;
import com.bratador.networking.json.JsonHelper;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class AndroidUtils {
    private static final String EXTRA_FRAGMENT = "fragment";
    private static final String EXTRA_FRAGMENT_ARGS = "fragment_args";

    /**
     * Tells the user that a call failed: a 403 is shown as not allowed, anything else as the
     * generic error.
     */
    public static void showGenericNetworkErrorPopup(int responseCode, Activity activity) {
        int message = responseCode == 403 ? R.string.global_permissionDenied : R.string.global_errorMessage;
        SimpleAlertDialog.Show(activity.getString(message), activity);
    }

    /**
     * An intent for the activity that shows the given fragment with these arguments in its
     * container.
     */
    public static Intent createIntentThatGoesToFragment(Context context, Class<? extends Activity> activityClass,
                                                        Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        return intent;
    }

    /**
     * Shows the fragment an intent of createIntentThatGoesToFragment names; false when it names
     * none.
     */
    public static boolean gotoFragmentFromIntent(FragmentManager fragmentManager, Intent intent) {
        String fragmentName = intent.getStringExtra(EXTRA_FRAGMENT);
        if (fragmentName == null) {
            return false;
        }
        Fragment fragment;
        try {
            fragment = (Fragment) Class.forName(fragmentName).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create fragment " + fragmentName, e);
        }
        fragment.setArguments(intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        return true;
    }

    /**
     * The server's Date header of a response, or null when it sent none.
     */
    public static String dateFromServerHeader(Response response) {
        for (Header header : response.getHeaders()) {
            if ("Date".equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Retrofit's converter with the server's field naming and date format.
     */
    public static GsonConverter getGsonInServerFormat() {
        return new GsonConverter(JsonHelper.getGson());
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
