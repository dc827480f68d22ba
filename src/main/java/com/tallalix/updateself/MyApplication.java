/*
 * Registers this application with the UpdateMonitor when the process starts, sets the notification
 * small icon and declares that the host is not a service, then calls complete() to finish the
 * builder.
 */
package com.tallalix.updateself;

import android.app.Application;
import android.os.Process;
import android.util.Log;

import com.tallalix.updateself.update.UpdateMonitor;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
         super.onCreate();
		Log.i("updateSelf", "init in MyApplication "+Process.myPid());
		UpdateMonitor.Builder.getInstance(this)
				.registerApplication(this)
				.setDefaultNotifyIcon(R.drawable.ic_notify_small_test)
				.setApplicationIsServices(false)
				.complete();
	}

}
