/*
 * Runs a Retrofit call on a background thread and delivers its outcome to the app's event bus.
 * Each fetch builds a new OkHttp client with 30-second timeouts and the process-wide response
 * cache, creates the service proxy, and passes it to the caller's GetResult on the AsyncTask
 * thread pool. On a network error the optional FromCache fallback is tried; an error that carries
 * an HTTP response fills the ErrorResponse. Back on the main thread, progress is decreased and
 * then a good result, the adapter or the error is posted, with a 401 routed to the shared 401
 * handler when interception is on. The adapter and the 401 flag are read when a result arrives,
 * not when fetch is called.
 */
package com.bratador.networking;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.bratador.app.AndroidUtils;
import com.bratador.app.App;
import com.bratador.app.BaseActivity;
import com.bratador.app.Http401Handler;
import com.bratador.app.ProgressSpinnerDelegate;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class MessageBusService<ReturnResult, ServiceClass>
{
    private static final String TAG = MessageBusService.class.getSimpleName();

    /**
     * Maximum size of the shared response cache, in bytes, as OkHttp's Cache takes it.
     */
    private static final int SIZE_OF_RESPONSE_CACHE = 50000;

    /**
     * One response cache for the process: two caches open on the same directory would both write
     * its journal.
     */
    private static Cache sResponseCache;

    /**
     * When set, a good result is passed to adapt() and the adapter object itself, not the result,
     * is posted to the bus.
     */
    private ReturnResultAdapter mReturnResultAdapter;

    private GsonConverter mGsonConverter;

    /**
     * Set to true by the constructor; while true, an error with status 401 goes to Http401Handler
     * and is not posted.
     */
    private boolean mIntercept401;

    public interface ReturnResultAdapter<ReturnResult>
    {
        public void adapt(ReturnResult returnResult);
    }
    public interface FromCache<ReturnResult>
    {
        public ReturnResult fromCache();
    }
    public interface GetResult<ReturnResult, ServiceClass>
    {
        public ReturnResult getResult(ServiceClass service) throws Exception;
    }

    public MessageBusService()
    {
        mIntercept401 = true;
        mGsonConverter = AndroidUtils.getGsonInServerFormat();
    }

    public void setGsonConverter(GsonConverter gsonConverter)
    {
        mGsonConverter = gsonConverter;
    }

    public void setIntercept401(boolean intercept)
    {
        mIntercept401 = intercept;
    }

    public void setReturnResultAdapter(ReturnResultAdapter adapter)
    {
        mReturnResultAdapter = adapter;
    }

    /**
     * Uses the converter held at the time of this call, so a later setGsonConverter does not
     * affect a fetch already started.
     */
    public void fetch(final String endPoint, final Class<ServiceClass> serviceClass, final ErrorResponse errorResponse, final GetResult<ReturnResult, ServiceClass> getResult, final FromCache<ReturnResult> fromCache)
    {
        fetch(endPoint, serviceClass, errorResponse, mGsonConverter, getResult, fromCache);
    }

    /**
     * With no FromCache, a network error skips the fallback and ends in the error path.
     */
    public void fetch(final String endPoint, final Class<ServiceClass> serviceClass, final ErrorResponse errorResponse, final GetResult<ReturnResult, ServiceClass> getResult)
    {
        fetch(endPoint, serviceClass, errorResponse, mGsonConverter, getResult, null);
    }

    public void fetch(final String endPoint, final Class<ServiceClass> serviceClass, final ErrorResponse errorResponse, final Converter converter, final GetResult<ReturnResult, ServiceClass> getResult, final FromCache<ReturnResult> fromCache)
    {

        OkHttpClient httpClient = new OkHttpClient();

        try {
            // If the cache cannot be created, the request still runs without a cache and the
            // failure is only logged. It is opened on the first fetch and shared by the later ones.
            if (sResponseCache == null) {
                sResponseCache = new Cache(App.getContext().getCacheDir(), SIZE_OF_RESPONSE_CACHE);
            }
            httpClient.setCache(sResponseCache);

        } catch (Exception cacheCreateException) {
            //handle exception creating cache object.
            Log.d(TAG, "Unable to set http cache", cacheCreateException);
        }

        httpClient.setReadTimeout(30, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

        OkClient okClient = new OkClient(httpClient);

        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setConverter(converter)
                .setClient(okClient)
                // Only the method, URL and status: bodies and headers carry passwords and tokens.
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new AndroidLog("OkHTTP"))
                .build();

        // The proxy is built on the calling thread; its methods are only invoked from
        // doInBackground through getResult.
        final ServiceClass service = restAdapter.create(serviceClass);

        AsyncTask<Void, Void, ReturnResult> fetchTask = new AsyncTask<Void, Void, ReturnResult>() {
            @Override
            protected ReturnResult doInBackground(Void... params) {
                // Stays null on every failure path, and a null result is what onPostExecute treats
                // as an error.
                ReturnResult result = null;
                try {
                    Log.d(TAG, "Attempting to fetch result from base url: " + endPoint);
                    result = getResult.getResult(service);

                    if (result != null) {
                        Log.d(TAG, "Fetched : " + result.toString() + " from " + endPoint);
                    }

                } catch (RetrofitError re) {
                    Log.d(TAG, "Caught a RetrofitError", re);

                    // Only errors with no HTTP exchange use the fallback; an HTTP error such as
                    // 404 goes straight to the error handling below.
                    if (re.isNetworkError() && fromCache != null) {
                        Log.d(TAG, "Network is down. Attekpting to use cache.");
                        result = fromCache.fromCache();
                        if (result != null) {
                            Log.d(TAG, "Cache is good.");
                            // Returning here delivers cached data as a good result and leaves the
                            // ErrorResponse unfilled.
                            return result;
                        } else {
                            Log.d(TAG, "Cache is null, nil, nada.");
                        }
                    }
                    // A network error has no response, so the ErrorResponse is not filled by this
                    // call, yet onPostExecute still posts it when the result is null.
                    if (re.getResponse() != null && errorResponse != null)
                    {
                        Log.d(TAG, "Filling error from response");
                        errorResponse.fill(re.getResponse().getStatus(), re.getResponse().getReason(), re.getResponse().getUrl(), re.isNetworkError());
                    }
                    else
                    {
                        Log.d(TAG, "Not filling error from response - likely network down");
                    }

                } catch (Exception e) {
                    // Any other failure, including one thrown inside getResult, leaves the result
                    // null without filling the ErrorResponse.
                    Log.d(TAG, "Caught an Exception");
                    Log.e(TAG, "Unknown error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ReturnResult res)
            {
                Log.d(TAG, "onPostExecute()");
                // Decreased once for each finished fetch, whatever the outcome.
                ProgressSpinnerDelegate.decreaseProgress();

                Activity activity = App.getInstance().getVisibleActivity();
                if (activity != null && activity instanceof BaseActivity)
                {
                    ((BaseActivity) activity).progressRefresh();
                }

                if (res != null)
                {
                    Log.d(TAG, "onPostExecute(): Sending good result back");

                    super.onPostExecute(res);

                    if (mReturnResultAdapter != null)
                    {
                        mReturnResultAdapter.adapt(res);
                        App.getEventBus().post(mReturnResultAdapter);
                    }
                    else
                    {
                        App.getEventBus().post(res);
                    }
                }
                else if (res == null && errorResponse != null)
                {
                    // Reads the status stored by fill(): a 401 while interception is on calls the
                    // handler and posts nothing to the bus.
                    if (mIntercept401 && errorResponse.getResponseCode() == 401)
                    {
                        Log.d(TAG, "onPostExecute(): Executing 401 handler");

                        Http401Handler.getInstance().onHttp401Response();
                    }
                    else
                    {
                        Log.d(TAG, "onPostExecute(): Sending an error back");

                        // When both the result and errorResponse are null, nothing is posted at
                        // all.
                        App.getEventBus().post(errorResponse);
                    }
                }
            }
        };

        // The thread-pool executor lets several fetches run at once instead of queuing on
        // AsyncTask's serial executor.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
