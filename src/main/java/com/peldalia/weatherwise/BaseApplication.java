/*
 * Runs once per process start to prepare shared services before any screen opens. It first removes
 * legacy download folders a single time. It then starts the network queue and an image cache
 * configured from Constants, and sets up the challenge, store, theme and referral singletons.
 * Finally it restores or clears the status bar notification from the same preference the settings
 * screen writes. Store launch and referral creation report back through callbacks that only log or
 * show a toast.
 */
package com.peldalia.weatherwise;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.peldalia.weatherwise.database.ThemeManager;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.notifications.StatusBarNotification;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.FileUtils;
import com.peldalia.weatherwise.volley.ImageCacheManager;
import com.peldalia.weatherwise.volley.VolleyRequestManager;

import java.io.File;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Cleanup runs only while the flag is false, and it sets the flag to true afterwards, so
        // the old download folders are deleted at most once.
        if (!prefs.getBoolean(Constants.DELETED_OLD_FILES_KEY, false)) {
            File externalOldDir = null;
            File internalOldDir = new File(getFilesDir(), "/iap/downloads/Weatherwise");

            // External storage is only touched when mounted; otherwise externalOldDir stays null
            // and only the internal folder is deleted.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                externalOldDir = new File(getExternalFilesDir(null), "/iap/downloads/Weatherwise");
            }

            if (externalOldDir != null) {
                FileUtils.deleteRecursive(externalOldDir);
            }

            // The flag is committed after both deletes, so if either throws, the flag stays false
            // and the cleanup is tried again at the next launch.
            FileUtils.deleteRecursive(internalOldDir);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(Constants.DELETED_OLD_FILES_KEY, true);
            editor.commit();
        }

        VolleyRequestManager.init(this);
        // Passes the cache size, compression format and quality from Constants and asks for the
        // memory cache type.
        ImageCacheManager.getInstance().init(this,
                getPackageCodePath(),
                Constants.IMAGECACHE_SIZE,
                Constants.DISK_IMAGECACHE_COMPRESS_FORMAT,
                Constants.DISK_IMAGECACHE_QUALITY,
                ImageCacheManager.CacheType.MEMORY);
        ChallengeManager.setupInstance(getApplicationContext());
        // The store instance must exist before getInstance is called on the next line, so
        // createInstance comes first.
        LWStore.createInstance(this);
        LWStore.getInstance().launchStore(this, new LWStore.OnStoreFinishedLaunchingListener() {
            @Override
            public void onStoreFinishedLaunching(boolean success, String errorMessage) {
                if(!success) {
                    Log.e(Constants.TAG,
                            "<BaseApplication.onCreate()> - Failed to launch store!");
                    // A failed launch shows the store's error message as a short toast from the
                    // application context.
                    Toast.makeText(BaseApplication.this, errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "LWStore launched successfully!");
                }
            }
        });
        ThemeManager.createInstance(BaseApplication.this);
        ReferralManager.createReferralCode(this, new ReferralManager.OnCreateReferralFinishedListener() {
            @Override
            public void onCreateReferralFinished(boolean success, String referralCode, String error) {
                if (success) {
                    CrashlyticsHelper.log(Log.DEBUG, Constants.TAG, "Referral code successfully created! " + referralCode);
                } else {
                    CrashlyticsHelper.log(Log.ERROR, Constants.TAG, "Failed to create referral code! : " + error);
                }
            }
        });

         // Read from a fresh preferences handle; it is false when never set, so the notification
         // is cleared unless the user turned it on in settings.
         boolean statusBarEnabled = PreferenceManager.getDefaultSharedPreferences(this)
               .getBoolean(Constants.SETTINGS_STATUS_BAR_ENABLED_KEY, false);
         if (statusBarEnabled) {
             StatusBarNotification.getInstance(BaseApplication.this);
         }
         else {
             StatusBarNotification.clearInstance(BaseApplication.this);
         }
    }
}
