package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.tallalix.updateself.download.PacketPolicies;
import com.tallalix.updateself.download.RequestParameter;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import device.Device;

public class SettingsTest extends AppTestBase {

    /** The channel and customer ids set through the Builder go to the server with the query. */
    @Test
    public void builderIdsAreSentWithTheQuery() throws Exception {
        Queue<String> payloads = new ConcurrentLinkedQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    packet.write(b);
                }
                String frame = new String(PacketPolicies.dencrypt(packet.toByteArray()), "utf-8");
                payloads.add(PacketPolicies.unpack(PacketPolicies.MSG_CODE_QUERY, frame.replaceAll("\u0000+$", "")));
            } catch (Exception e) {
                payloads.add(e.toString());
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            pointServerSettingAt(server.getAddress().getPort());
            UpdateMonitor.Builder.getInstance(app).setAppIsLauncher(true).setChannelID("ch-7").setCustomerID("cu-9");
            setNetwork(ConnectivityManager.TYPE_WIFI);

            UpdateManager.updateServiceQueryNew(app);
            assertTrue(Device.runUntil(() -> !payloads.isEmpty(), 10000));
            Device.runUntilIdle(200, 5000);
        } finally {
            server.stop(0);
        }
        JSONObject payload = new JSONObject(payloads.peek());
        assertEquals("ch-7", payload.getString("channelId"));
        assertEquals("cu-9", payload.getString("customId"));
        assertEquals(RequestParameter.getParameter().PRODUCT, payload.getString("product"));
        assertEquals(RequestParameter.getParameter().VERSION, payload.getString("version"));
    }
}
