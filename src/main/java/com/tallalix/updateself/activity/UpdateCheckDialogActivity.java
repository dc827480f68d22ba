/*
 * Shows a full-screen dialog announcing an available update and lets the user start the install.
 * show() launches it through an implicit action limited to the app's own package. onCreate finds
 * every layout, view and string by name through CPResourceUtil, fills the version, title and
 * changelog from the saved update info, and wires the update button to FileManager.startInstall.
 * Any exception during setup closes the activity instead of leaving a blank screen.
 */
package com.tallalix.updateself.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.FileManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.TextHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.util.CPResourceUtil;

public class UpdateCheckDialogActivity extends Activity {
    protected Context mApp; // Application Context

    /**
     * Can be called from a service or receiver. FLAG_ACTIVITY_NEW_TASK is set because such a
     * context has no task to start into, and setPackage stops the implicit action from resolving
     * to another app.
     */
    public static void show(Context context, String versionName) {
        Logcat.d("TallalixLiteOdm", ">>>>>>>>intall UpdateCheckDialogActivity show= ");
        Intent intent = new Intent("com.tallalix.updateself.activity.CheckDialogActivity");
        intent.setPackage(Util.getPackageName(context.getApplicationContext()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("versionname", versionName);
        context.startActivity(intent);
    }

    /**
     * On Lollipop and later both system bars become transparent and the content is laid out behind
     * them; on older versions the window is left unchanged.
     */
    private void setStatusNavBarColor(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw transparent status and navigation bars behind the content.
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setStatusNavBarColor(this);
            mApp = getApplicationContext();
            // The layout is looked up by resource name at run time, not through an R field, and
            // the same holds for every id and string below.
            View content = View.inflate(this, CPResourceUtil.getLayoutId(mApp, "update_self_check_dialog_content"), null);
            setContentView(content);

            HttpManager.NewUpdateInfo info = Util.getNewInfo(mApp);
            Intent intent = getIntent();
            // With no intent the name is empty. With an intent that lacks the extra it is null,
            // which the concatenation below prints as "null".
            String versionName = intent == null ? "" : intent.getStringExtra("versionname");

            TextView appnameText = content.findViewById(CPResourceUtil.getId(mApp, "appname"));
            String appname = mApp.getString(CPResourceUtil.getStringId(mApp, "updateself_verison_update_title"));
            appnameText.setText(appname);

            TextView titleText = content.findViewById(CPResourceUtil.getId(mApp, "title"));
            String title = mApp.getString(CPResourceUtil.getStringId(mApp, "updateself_find_verison_update"));
            titleText.setText(title);

            TextView versionCodeText = content.findViewById(CPResourceUtil.getId(mApp, "appversion"));
            // Example: versionname "1.2" and verCode 15 give "V1.2_15".
            String versionCode = "V" + versionName + "_" + info.verCode;
            versionCodeText.setText(versionCode);

            final TextView messageText = content.findViewById(CPResourceUtil.getId(mApp, "message"));
            String message = TextHelper.formatChangelog(info.dContent);
            messageText.setText(message);
            // The line count is known only after layout, so the check is posted to run once the
            // text has been measured. A changelog that wraps past one line is left-aligned; a
            // single line keeps the layout's own gravity.
            messageText.post(new Runnable() {
                @Override
                public void run() {
                    Logcat.d("TallalixLiteOdm", ">>>>>>>>intall onCreate messageText.getLineCount()= " + messageText.getLineCount());
                    if (messageText.getLineCount() > 1) {
                        messageText.setGravity(Gravity.LEFT);
                    }
                }
            });
            String posString = mApp.getString(CPResourceUtil.getStringId(mApp, "updateself_update_now"));

            TextView updateNowText = content.findViewById(CPResourceUtil.getId(mApp, "update"));
            updateNowText.setText(posString);
            updateNowText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starts the install and closes the dialog in the same click, so the dialog
                    // does not stay over the installer.
                    FileManager.startInstall(mApp);
                    finish();
                }
            });

        } catch (Exception err) {
            // A null update info or a failed resource lookup ends up here, and the activity
            // finishes.
            Logcat.e("TallalixLiteOdm", "UpdateCheckDialogActivity err:" + err);
            finish();
        }
    }

}
