package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.FileManager;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import device.Device;
import updateserver.UpdateServer;

public class StoredStateTest extends AppTestBase {

    @Test
    public void autoUpdateOffSkipsAutomaticQueryButNotManualOne() throws Exception {
        UpdateServer server = startServer(new File("target/app-v2.apk"), 2, 1, 24, "");
        UpdateMonitor.setAutoUpdate(app, false);
        passBootWait();
        setNetwork(ConnectivityManager.TYPE_WIFI);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Device.runUntilIdle(500, 10000);
        assertTrue(server.requests.isEmpty());

        UpdateMonitor.doManualUpdate(app);
        assertTrue(Device.runUntil(() -> notice() != null, 10000));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void builderResetsDownloadLeftRunningByAnotherProcess() throws Exception {
        DownloadInfo running = new DownloadInfo("md5", "url", 1, 2, 100);
        running.state = 2;
        Util.saveDownloadInfo(app, running);
        Util.saveProgressPid(app, Process.myPid() + 1);
        Device.killProcess();

        UpdateMonitor.Builder.getInstance(app).complete();

        assertEquals(1, Util.getDownloadInfo(app).state);
    }

    @Test
    public void deleteUnuselessFileKeepsPausedDownloadAndDropsOlderVersion() throws Exception {
        DownloadInfo paused = new DownloadInfo("old", "url", 1, 2, 4096);
        paused.downloadPaused();
        Util.saveDownloadInfo(app, paused);
        File partial = paused.getDownloadFile(app);
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[2048]);
        }
        HttpManager.NewUpdateInfo same = new HttpManager.NewUpdateInfo();
        same.md5 = "old";
        assertEquals(2, FileManager.deleteUnuselessFile(app, same));

        HttpManager.NewUpdateInfo newer = new HttpManager.NewUpdateInfo();
        newer.md5 = "new";
        assertEquals(0, FileManager.deleteUnuselessFile(app, newer));
        assertFalse(partial.exists());
    }
}
