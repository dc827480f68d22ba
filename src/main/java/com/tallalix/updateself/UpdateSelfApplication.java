/*
 * Wraps a host Application and registers activity lifecycle callbacks on it to track which
 * activities exist and which are in the foreground. Created activities are kept as weak references
 * so that finishApp can close them all. Resumed activities join a visible list and paused ones
 * leave it. The monitor is told the app was left when that list empties, and told it was entered
 * on every resume. The constructor does all the registration, so the wrapped app must be passed
 * in.
 */
package com.tallalix.updateself;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks the activities of the wrapped application to tell the update monitor
 * when the application is entered or left.
 */
public class UpdateSelfApplication extends Application {
    private static final String TAG = " UpdateSelfApplication";

    private Application mUpdateSelfApplication;

    /**
     * Finishes every activity still in the map; entries leave the map only in onActivityDestroyed,
     * so this reaches everything created and not yet destroyed.
     */
    public void finishApp() {
        for (WeakReference<Activity> activity : mActivities.values()) {
            activity.get().finish();
        }
    }

    public UpdateSelfApplication(Application app) {
        mUpdateSelfApplication = app;
        // Field initialisers run before the constructor body, so mActivities and mShowActivityList
        // already exist here even though they are declared below.
        initMonitorForActivity();
    }

    /**
     * Keyed by getSimpleName(), so two live instances of the same activity class share one slot
     * and the later one replaces the earlier.
     */
    private HashMap<String, WeakReference<Activity>> mActivities = new HashMap<>();
    /**
     * Names of activities resumed and not yet paused; the contains check on resume keeps each name
     * once, so a single pause removes it.
     */
    private List<String> mShowActivityList = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initMonitorForActivity() {
        // With no wrapped application there is nothing to register on, so no tracking happens.
        if (mUpdateSelfApplication == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mUpdateSelfApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Logcat.d(TAG, "Activity onActivityResumed " + activity.getClass().getSimpleName());
                    // Every change to the map and the list locks on the class object, which all
                    // instances share.
                    synchronized (UpdateSelfApplication.class) {
                        mActivities.put(activity.getClass().getSimpleName(), new WeakReference<>(activity));
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    synchronized (UpdateSelfApplication.class) {
                        mActivities.remove(activity.getClass().getSimpleName());
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    synchronized (UpdateSelfApplication.class) {
                        mShowActivityList.remove(activity.getClass().getSimpleName());
                    }

                    // Android pauses the old activity before resuming the new one, so switching
                    // between two activities of this app briefly empties the list:
                    // leaveApplication is called, then enterApplication.
                    if (mShowActivityList.size() == 0) {
                        Context applicationContext = mUpdateSelfApplication.getApplicationContext();
                        UpdateMonitor.leaveApplication(applicationContext);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    synchronized (UpdateSelfApplication.class) {
                        if (!mShowActivityList.contains(activity.getClass().getSimpleName())) {
                            mShowActivityList.add(activity.getClass().getSimpleName());
                        }
                    }

                    // Always true right after the add above, so every resume reports entry and
                    // refreshes the progress display.
                    if (mShowActivityList.size() > 0) {
                        Context applicationContext = mUpdateSelfApplication.getApplicationContext();
                        UpdateMonitor.enterApplication(applicationContext);
                        UpdateManager.updateServiceShowProgress(mUpdateSelfApplication.getApplicationContext());
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity,
                                                        Bundle outState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
