package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * STAND-IN for the device that runs the app (the start command in the README runs it; it is not
 * a test). Robolectric creates MyApplication from the manifest; this class then does what a
 * device does: it has been up past the SDK's five-minute boot wait, is on Wi-Fi, turns its screen
 * on, and runs the app until it is idle. Then it prints what the app shows: notices, toasts and
 * dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        Device.runUntilIdle(2000, 60000);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notice : shadowOf(nm).getAllNotifications()) {
            if (notice.extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
                continue; // the service's blank foreground notice
            }
            System.out.println("NOTICE: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notice.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (notice.contentView == null ? "" : " | " + texts(notice.contentView.apply(app, null))));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
        for (Activity dialog : Device.activities()) {
            System.out.println("DIALOG: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** The texts of the visible TextViews (buttons included) under view, joined with " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    joined.append(joined.length() > 0 ? " " : "").append(text);
                }
            }
        }
        return joined.toString();
    }
}
