/*
 * Shows one of several update dialogs in a single activity layout, choosing the title, message and
 * buttons by the integer type that show() puts in the intent. onCreate fills the layout through
 * resource names looked up at runtime. Unknown types or missing stored data end the activity
 * before anything is registered. Once shown, the activity listens for the cancel broadcast, marks
 * the dialog visible in stored state and records its type in UpdateMonitor. The progress type also
 * observes the UpdateManager download. onDestroy undoes all of this only when mShown is set.
 */
package com.tallalix.updateself.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.TextHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.UiUtils;
import com.tallalix.updateself.util.Utils;

/**
 * Update dialogs. Types: 2 not on Wi-Fi, 3 no network, 4 download progress, 5 new version,
 * 6 connection error. Closed by ACTION_CANCEL_DIALOG.
 */
public class UpdateDialogActivity extends Activity implements UpdateManager.DownloadListener {
    private static final String TAG = "UpdateDialogActivity";
    /**
     * Intent extra key for the dialog type; onCreate reads it with a default of 0, which falls to
     * the default branch and finishes.
     */
    private static final String EXTRA_TYPE = "type";

    protected Context mApp; // Application Context
    private View mContent;
    /**
     * Set only at the end of onCreate, after every early finish(), so onDestroy never unregisters
     * a receiver or observer that was not registered.
     */
    private boolean mShown = false;
    /**
     * Kept so onDestroy can tell whether UpdateMonitor still records this dialog's type as the
     * shown one.
     */
    private int mType;

    /**
     * Any ACTION_CANCEL_DIALOG broadcast closes this dialog, whatever its type.
     */
    private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static void show(Context context, int type, Bundle extras) {
        Logcat.d(TAG, "show type = " + type);
        Intent intent = new Intent(UpdateSelfIntent.ACTION_ALERT_DIALOG);
        // Limits resolution of the action to this app's own package.
        intent.setPackage(Util.getPackageName(context.getApplicationContext()));
        // Needed because the caller may pass a non-Activity context, and an activity can only be
        // started from one in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, type);
        if (extras != null) {
            // Added after the type, so a "type" key in extras replaces the type argument.
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = getApplicationContext();
        int type = mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        mContent = View.inflate(this, CPResourceUtil.getLayoutId(mApp, "updateself_dialog"), null);
        setContentView(mContent);
        // Default title; types 5 and 4 replace it below. Views and strings here are all found by
        // name through CPResourceUtil.
        setText("title", "updateself_verison_update_title");

        switch (type) {
            case 5: {
                HttpManager.NewUpdateInfo info = Util.getNewInfo(mApp);
                // Type 5 needs the stored update info; without it there is nothing to show.
                if (info == null) {
                    finish();
                    return;
                }
                setText("title", "updateself_new_version");
                // The message is the version code and formatted size on one line, then the
                // changelog.
                UiUtils.setText(mContent, CPResourceUtil.getId(mApp, "message"),
                        getString(CPResourceUtil.getStringId(mApp, "updateself_version_code"), info.verCode) + " "
                                + getString(CPResourceUtil.getStringId(mApp, "updateself_version_size"),
                                Utils.formatSize(info.totelsize)) + "\n"
                                + TextHelper.formatChangelog(info.dContent));
                setButton("positive", "updateself_update_now", new Runnable() {
                    @Override
                    public void run() {
                        // The download is started with false here and with true in type 2; that
                        // argument is the only difference between the two.
                        UpdateMonitor.startDownloadRightnow(mApp, false);
                    }
                });
                setButton("negative", "updateself_later", null);
                break;
            }
            case 2:
                setText("message", "updateself_download_continue_mobile");
                setButton("positive", "updateself_download_continue", new Runnable() {
                    @Override
                    public void run() {
                        UpdateMonitor.startDownloadRightnow(mApp, true);
                    }
                });
                setButton("negative", "updateself_later", null);
                break;
            case 3:
                setText("message", "updateself_network_error");
                setButton("positive", "updateself_ok", null);
                // Single-button dialog: OK only closes it.
                hide("negative");
                break;
            case 4: {
                setText("title", "updateself_downloading");
                hide("message");
                // Made visible before the check below; if no download runs, the activity finishes
                // anyway.
                mContent.findViewById(CPResourceUtil.getId(mApp, "progress")).setVisibility(View.VISIBLE);
                mContent.findViewById(CPResourceUtil.getId(mApp, "percent")).setVisibility(View.VISIBLE);
                DownloadInfo downInfo = Util.getDownloadInfo(mApp);
                if (downInfo == null || downInfo.state != 2) { // no download runs
                    finish();
                    return;
                }
                // Seeds the bar from the size saved by the downloader, so a dialog opened
                // mid-download starts at the current position instead of zero. Both longs are cut
                // to int.
                onProgress((int) Util.getDownloadSize(mApp), (int) downInfo.totalSize);
                hide("positive");
                // Hide only closes the dialog; the download runs on its own thread and is not
                // stopped by it.
                setButton("negative", "updateself_hide", null);
                // each progress dialog listens under its own key, so only it removes its listener
                UpdateMonitor.getInstance(mApp).getUpdateManager().registerObserver(toString(), this);
                break;
            }
            case 6:
                setText("message", "updateself_connect_error");
                setButton("positive", "updateself_retry", new Runnable() {
                    @Override
                    public void run() {
                        // Retry calls UpdateManager.updateServiceResumeDown, then closes like
                        // every button.
                        UpdateManager.updateServiceResumeDown(mApp);
                    }
                });
                setButton("negative", "updateself_later", null);
                break;
            default:
                // Covers the missing-extra default of 0 and any unknown type; returning here skips
                // the registrations below, so mShown stays false.
                finish();
                return;
        }

        mShown = true;
        registerReceiver(mCancelReceiver, new IntentFilter(UpdateSelfIntent.ACTION_CANCEL_DIALOG));
        // The visible flag and shown id are set last, only for a dialog that got this far.
        Util.saveDialogVisible(mApp, true);
        UpdateMonitor.getInstance(mApp).setShowDialogId(type);
    }

    @Override
    protected void onDestroy() {
        if (mShown) {
            unregisterReceiver(mCancelReceiver);
            UpdateMonitor.getInstance(mApp).getUpdateManager().unregisterObserver(toString());
            // A later dialog of another type may have replaced the id; then its flag and id are
            // left for that dialog to clear.
            if (UpdateMonitor.getInstance(mApp).getShowDialogId() == mType) { // still the one shown
                Util.saveDialogVisible(mApp, false);
                UpdateMonitor.getInstance(mApp).setShowDialogId(0);
            }
        }
        super.onDestroy();
    }

    /**
     * Sets a view's text from a string resource, both looked up by name.
     */
    private void setText(String viewName, String stringName) {
        UiUtils.setText(mContent, CPResourceUtil.getId(mApp, viewName),
                CPResourceUtil.getStringId(mApp, stringName));
    }

    /**
     * GONE, so the hidden view also gives up its layout space.
     */
    private void hide(String viewName) {
        mContent.findViewById(CPResourceUtil.getId(mApp, viewName)).setVisibility(View.GONE);
    }

    /**
     * Each button runs its action, if any, and closes the dialog.
     */
    private void setButton(String viewName, String stringName, final Runnable action) {
        setText(viewName, stringName);
        mContent.findViewById(CPResourceUtil.getId(mApp, viewName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    action.run();
                }
                finish();
            }
        });
    }

    // DownloadListener callback, on the main thread
    @Override
    public void onProgress(int progress, int max) {
        // The percent text gets the fraction, e.g. 250 of 1000 gives 0.25. A max of 0 gives 0
        // instead of dividing by zero.
        UiUtils.setProgress(mContent, CPResourceUtil.getId(mApp, "progress"), max, progress);
        ((TextView) mContent.findViewById(CPResourceUtil.getId(mApp, "percent")))
                .setText(TextHelper.formatProgress(max > 0 ? (float) progress / max : 0));
    }

    @Override
    public void onFinished(int res) {
        // Any download result closes the progress dialog, whether it succeeded or failed.
        finish();
    }

    @Override
    public void onConnected() {
    }
}
