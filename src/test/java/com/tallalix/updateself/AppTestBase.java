/*
 * Base for the app-level tests. It binds the Robolectric application before each test and offers
 * helpers to fake the network state, push the clock past the boot wait, read the SDK's notice and
 * run local HTTP servers. startServer and serveDownloads keep their servers in fields, so
 * killProcess can stop both before it calls Device.killProcess.
 */
package com.tallalix.updateself;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.helper.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import device.Device;
import updateserver.UpdateServer;

/**
 * The app as Robolectric hosts it: MyApplication is created from the manifest before each test.
 * After each test the process "dies", so the SDK's static state does not leak into the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The application that Robolectric created from the manifest for the current test; subclasses
     * use it for every system service and preference access.
     */
    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Set only by startServer and serveDownloads; null when a test started no server, which
     * killProcess checks before stopping.
     */
    private UpdateServer mServer;
    private HttpServer mApkServer;

    @After
    public void killProcess() throws Exception {
        if (mServer != null) {
            mServer.stop();
        }
        if (mApkServer != null) {
            // A stop delay of 0 closes the HTTP server at once instead of waiting for open
            // exchanges to finish.
            mApkServer.stop(0);
        }
        Device.killProcess();
    }

    /** Serves the test's own answers to downloads on a free loopback port; returns its base URL. */
    protected String serveDownloads(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the chosen port
        // is read back to build the URL.
        mApkServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mApkServer.createContext("/", handler);
        mApkServer.start();
        return "http://127.0.0.1:" + mApkServer.getAddress().getPort() + "/";
    }

    /**
     * Starts the stub update server on a free loopback port and points the app's server setting
     * (the service meta-data UPDATESELF_UPDATEURL) at it.
     */
    protected UpdateServer startServer(File apk, int verCode, int policy, int updateFrequency, String changelog)
            throws Exception {
        mServer = new UpdateServer(apk, verCode, policy, updateFrequency, changelog).start(0);
        pointServerSettingAt(mServer.getPort());
        return mServer;
    }

    /** Points the app's server setting at a server on this machine's loopback port. */
    protected void pointServerSettingAt(int port) {
        // getInternalMutablePackageInfo exposes the package info that Robolectric serves to the
        // app, so editing the meta-data Bundle changes what the SDK later reads; every service
        // carrying the key is rewritten.
        for (ServiceInfo service : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).services) {
            if (service.metaData != null && service.metaData.containsKey(Custom.UPDATE_URL)) {
                service.metaData.putString(Custom.UPDATE_URL, "http://127.0.0.1:" + port + "/");
            }
        }
    }

    /** The device has been up past the SDK's five-minute boot wait. */
    protected static void passBootWait() {
        // Advancing the main looper clock by six minutes also runs every message posted for that
        // span, so delayed work queued at start-up fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network. */
    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stores null as the active network, which reads as offline; otherwise a
        // connected, available network of that type is installed.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The SDK's one update notice, or null. */
    protected Notification notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the single id NOTIFY_ID; a later notice posted under it replaces an earlier
        // one, so this returns the last one posted.
        return shadowOf(nm).getNotification(NotificationHelper.NOTIFY_ID);
    }

    protected static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" rather than throwing, so
        // comparisons simply fail.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The end button of a notice built with NotificationEndButton. */
    protected TextView noticeButton(Notification notification) {
        // Inflates the notice's custom RemoteViews into a real view so that the button's text can
        // be read; the cast passes null through when the layout has no R.id.button.
        View view = notification.contentView.apply(app, null);
        return (TextView) view.findViewById(R.id.button);
    }
}
