package com.bratador.networking.helpers;

import android.net.Uri;

import com.bratador.cache.SessionState;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LocationHelper {
    /**
     * Names of places that start with the query, as the server suggests them; null when the
     * server can't be asked.
     */
    public static ArrayList<String> getLocationSuggestions(String query) {
        String url = String.format(Locale.US, "%s/locations?query=%s", HttpDataHelper.getPawsUrl(), Uri.encode(query));
        try {
            ApiResponse<ArrayList<String>> response = HttpDataHelper.makeGetRequest(url, SessionState.sessionToken,
                    new TypeToken<ArrayList<String>>() {}.getType());
            return response.httpStatusCode >= 400 ? null : response.value;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
