/*
 * Builds the URLs for three API areas and performs blocking Apache HttpClient requests that return
 * an ApiResponse. Each public request method builds its request and a Gson deserializer for a
 * Class or a Type, then getResponse adds the session_token header, runs the request on a new
 * DefaultHttpClient, records the status, calls the 401 handler for status 401, reads the body as
 * text and deserializes it when it is not empty. Error statuses are not thrown here; callers check
 * httpStatusCode themselves.
 */
package com.bratador.networking.helpers;

import android.util.Log;

import com.bratador.app.App;
import com.bratador.app.Http401Handler;
import com.bratador.networking.json.GsonClassDeserializer;
import com.bratador.networking.json.GsonTypeDeserializer;
import com.bratador.networking.json.JsonDeserializer;
import com.bratador.networking.json.JsonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDataHelper {
    private static final String TAG = HttpDataHelper.class.getSimpleName();

    /**
     * The system property apiBase points the app at another server, such as the stub server.
     */
    public static final String apiBase = System.getProperty("apiBase", "https://api.service.example/");

    public static String getApiLocation() {
        // Read from the app's meta-data on every call, so each URL is rebuilt each time it is
        // asked for.
        return App.getMeta("versionUrl");
    }

    public static String getPawsUrl() {
        return apiBase + "paws/" + getApiLocation();
    }

    public static String getAuthUrl() {
        return apiBase + "auth/" + getApiLocation();
    }

    public static String getNotificationsUrl() {
        return apiBase + "notifications/" + getApiLocation();
    }

    public static <T> ApiResponse<T> makeRequestWithImage(String url, File image, String sessionToken, Class<T> classOfT) throws IOException {

        HttpPost request = new HttpPost(url);

        // The content type comes from the file name alone, so only .jpg or .jpeg names are
        // accepted, in any letter case.
        request.setEntity(new FileEntity(image, getContentType(image.getName())));

        return getResponse(request, sessionToken, new GsonClassDeserializer<>(classOfT));
    }

    private static String getContentType(String fileName) throws IOException {
        // Splits on literal dots: "photo.JPG" gives "image/jpeg", "photo.png" throws
        // IllegalArgumentException, and both "photo" and "photo." give one part, since split drops
        // trailing empty strings, and throw IOException.
        String[] nameParts = fileName.split("\\.");
        String result = "";
        if (nameParts.length > 1 && nameParts[nameParts.length - 1] != "") {
            String fileExtension = nameParts[nameParts.length - 1];
            if (fileExtension.equalsIgnoreCase("JPEG") || fileExtension.equalsIgnoreCase("JPG")) {
                result = "image/jpeg";
            } else {
                throw new IllegalArgumentException("Could not resolve content type for file extension " + fileExtension);
            }
        } else {
            throw new IOException("could not determine file extension of image");
        }
        return result;
    }

    public static <T> ApiResponse<T> makeGetRequest(String url, String sessionToken, Class<T> classOfT) throws IOException {
        HttpGet request = new HttpGet(url);
        return getResponse(request, sessionToken, new GsonClassDeserializer<>(classOfT));
    }

    /**
     * The Type overload serves generic targets that a Class cannot express.
     */
    public static <T> ApiResponse<T> makeGetRequest(String url, String sessionToken, Type typeOfT) throws IOException {
        HttpGet request = new HttpGet(url);
        return getResponse(request, sessionToken, new GsonTypeDeserializer<T>(typeOfT));
    }

    public static <T> ApiResponse<T> makeRequestWithJsonBody(String url, String httpVerb, Object body, String sessionToken, Class<T> classOfT) throws IOException {
        return makeRequestWithJsonBodyPrivate(url, httpVerb, body, sessionToken, new GsonClassDeserializer<T>(classOfT));
    }

    public static <T> ApiResponse<T> makeRequestWithJsonBody(String url, String httpVerb, Object body, String sessionToken, Type typeOfT) throws IOException {
        return makeRequestWithJsonBodyPrivate(url, httpVerb, body, sessionToken, new GsonTypeDeserializer<T>(typeOfT));
    }

    /**
     * Passes no deserializer, so the body is never parsed and value stays null.
     */
    public static <T> ApiResponse<Void> makeRequestWithJsonBody(String url, String httpVerb, Object body, String sessionToken) throws IOException {
        return makeRequestWithJsonBodyPrivate(url, httpVerb, body, sessionToken, null);
    }

    /**
     * Only POST and PATCH, in any letter case, are accepted; the body is serialized before the
     * verb is checked.
     */
    private static <T> ApiResponse<T> makeRequestWithJsonBodyPrivate(String url, String httpVerb, Object body, String sessionToken, JsonDeserializer<T> deserializer) throws IOException {

        // UTF-8, as JSON is sent; the entity's own default, ISO-8859-1, turns other characters into "?".
        StringEntity entity = new StringEntity(JsonHelper.toJson(body), "UTF-8");

        HttpEntityEnclosingRequestBase request;

        if (httpVerb.equalsIgnoreCase("POST")) {
            request = new HttpPost(url);
        } else if (httpVerb.equalsIgnoreCase("PATCH")) {
            request = new HttpPatch(url);
        } else {
            throw new IllegalArgumentException("invalid http verb " + httpVerb);
        }

        request.addHeader("content-type", "application/json");
        request.setEntity(entity);

        return getResponse(request, sessionToken, deserializer);
    }

    private static String getJsonFromResponse(HttpResponse response) throws IOException {
        String result = null;
        HttpEntity entity = response.getEntity();
        // A response without an entity yields null, which leaves value null.
        if (entity != null) {
            InputStream instream = entity.getContent();
            result = convertStreamToString(instream);
        }
        return result;
    }

    private static <T> ApiResponse<T> getResponse(HttpRequestBase request, String sessionToken, JsonDeserializer<T> deserializer) throws IOException {
        // Create a new HttpClient
        HttpClient httpClient = new DefaultHttpClient();

        // If a session token was passed in, send it with the request
        if (sessionToken != null && sessionToken.length() != 0) {
            request.addHeader("session_token", sessionToken);
        }

        Log.d(TAG, "Request started: " + request.getURI());
        HttpResponse response = httpClient.execute(request);
        Log.d(TAG, "Request finished: " + request.getURI());

        ApiResponse<T> result = new ApiResponse<>();
        // The status is stored before the body is read, and a 4xx or 5xx status does not throw
        // here.
        result.httpStatusCode = response.getStatusLine().getStatusCode();

        // handle possible error
        handleError(result.httpStatusCode);

        String json;
        try {
            json = getJsonFromResponse(response);
        } finally {
            // This client is not used again, so the connection that it keeps alive is closed.
            httpClient.getConnectionManager().shutdown();
        }

        // Empty bodies and the Void overloads, which pass no deserializer, leave value null.
        if (json != null && json.length() > 0 && deserializer != null) {
            result.value = deserializer.fromJson(json);
        }

        return result;
    }

    private static void handleError(int httpStatusCode) {
        // Only 401 triggers an action; every other status is left to the caller.
        if (httpStatusCode == 401) {
            Http401Handler.getInstance().onHttp401Response();
        }
    }

    /**
     * Reads with the platform default charset and rebuilds lines with "\n", so a trailing newline
     * is always added. A read error is thrown, not taken as the whole body. The stream is always
     * closed.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
