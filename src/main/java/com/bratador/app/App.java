package com.bratador.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.groupapp.app.R;
import com.bratador.cache.PersistentStoreManager;
import com.bratador.push.NotificationIdManager;
import com.bratador.push.handlers.PushNotificationHandler;
import com.bratador.screens.main.BratadorPagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.otto.Bus;
import com.squareup.otto.ObjectStoringBus;

/**
 * The application: sets up the stores, push handling, the image loader and the event bus that
 * the services post their results to.
 */
public class App extends Application {

    /**
     * The screen that signing in, joining and a stored session lead to.
     */
    public static Class<?> landingPageActivity = BratadorPagerActivity.class;

    private static App mInstance;
    private static Bus mEventBus;

    private Activity mVisibleActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mEventBus = new ObjectStoringBus();

        PersistentStoreManager.initialize(this);
        NotificationIdManager.initialize(this);
        PushNotificationHandler.initialize(this);

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(getDisplayImageOptions(this, 0))
                    .build());
        }
    }

    public static App getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }

    public static Bus getEventBus() {
        return mEventBus;
    }

    /**
     * A value of the application's meta-data in the manifest, or null when it has none.
     */
    public static String getMeta(String key) {
        try {
            ApplicationInfo info = mInstance.getPackageManager()
                    .getApplicationInfo(mInstance.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Options for a person's picture of the given size in pixels: cached, rounded to a circle,
     * with the launcher icon while loading and when there is none.
     */
    public static DisplayImageOptions getDisplayImageOptions(Context context, int size) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher);
        if (size > 0) {
            builder.displayer(new RoundedBitmapDisplayer(size / 2));
        }
        return builder.build();
    }

    /**
     * Options for a group's header picture, which is shown square and leaves the view empty when
     * the group has none.
     */
    public static DisplayImageOptions getDisplayImageOptionsFromGroup(Context context) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
    }

    public Activity getVisibleActivity() {
        return mVisibleActivity;
    }

    public void setVisibleActivity(Activity activity) {
        mVisibleActivity = activity;
    }
}
