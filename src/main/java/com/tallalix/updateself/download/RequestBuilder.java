/*
 * Prepares one HTTP request at a time and sends it either on the calling thread or on a new
 * thread. The expected order is getInstance, then requestQuery or requestDownload, then execute or
 * submit, then shutdown. The request methods build a Session holding the configured connection and
 * the optional encrypted body, and store it in mSession under LockSession. Sending reads that
 * stored session, and shutdown disconnects it and clears it. Because each builder holds one
 * session, a new request call replaces the previous one without disconnecting it.
 */
package com.tallalix.updateself.download;

import android.content.Context;
import android.util.Log;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.util.CloseUtils;
import com.google.android.collect.Maps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Map;

public class RequestBuilder {
    private static final String TAG = "RequestBuilder";

    /*handshake address setting*/
    public static final String HOST = "http://ota.example:3051";

    /**
     * Query and feedback requests both target HOST.
     */
    public static final String URL_QUERY = HOST;
    public static final String URL_FEEDBACK = HOST;

    /**
     * The handler receives the connection after it has connected and any body has been written,
     * and it is responsible for reading the response.
     */
    public interface ResponseHandler {
        void handleResponse(HttpURLConnection connection) throws IOException;
    }

    private Context mContext;

    /**
     * Pairs a configured connection with its prebuilt body. A null packet means no body is sent.
     */
    private class Session {
        final HttpURLConnection connection;
        final byte[] packet;

        Session(HttpURLConnection connection, byte[] packet) {
            this.connection = connection;
            this.packet = packet;
        }
    }

    private Session mSession;
    /**
     * This zero-length array serves only as the monitor guarding mSession.
     */
    private final byte[] LockSession = new byte[0];

    /**
     * A new builder is created on every call, so each caller has its own session state.
     */
    public static RequestBuilder getInstance(Context context) {
        return new RequestBuilder(context);
    }

    private RequestBuilder(Context context) {
        mContext = context;
    }

    private void setSession(Session session) {
        synchronized ( LockSession ){
            mSession = session;
        }
    }

    private Session getSession() {
        synchronized ( LockSession ){
            return mSession;
        }
    }

    /**
     * A null packet means the request is bodiless, so connect() opens it explicitly. Otherwise
     * getOutputStream opens the connection implicitly and the body is written, then the stream is
     * closed. A session must already be stored, otherwise session.connection throws a
     * NullPointerException.
     */
    private HttpURLConnection connect(final Session session) throws IOException {
        HttpURLConnection connection = session.connection;
        byte[] packet = session.packet;
        Log.e("updateSelf","connect connection = " + connection +", packet=" + packet);
        if (packet == null) {
            connection.connect();
        } else {
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(connection.getOutputStream());
                out.write(packet);
            } finally {
                CloseUtils.closeQuietly(out);
            }
        }
        return connection;
    }

    /**
     * The request is sent on the calling thread and the live connection is returned. The caller
     * reads the response and then calls shutdown.
     */
    public HttpURLConnection execute(final String caller) throws IOException {
        Session session = getSession();
        Log.e("updateSelf","execute session = " + session);
        return connect(session);
    }

    public void submit(final ResponseHandler handler, final String caller) {
        // The session is captured before the thread starts, so a later request call does not
        // change what this thread sends.
        final Session session = getSession();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = connect(session);
                    handler.handleResponse(connection);
                } catch (IOException e) {
                    Logcat.w(TAG, "Submitter: " + caller, e);
                } catch (Exception e) {
                    Logcat.w(TAG, "Submitter: " + caller, e);
                } finally {
                    // shutdown clears whatever session is stored when the thread finishes.
                    shutdown();
                }
            }
        }).start();
    }

    /**
     * A second call finds mSession null and does nothing.
     */
    public void shutdown() {
        synchronized ( LockSession ){
            if (mSession != null) {
                mSession.connection.disconnect();
                mSession = null;
            }
        }
    }

    /**
     * Configures a connection without opening it. The packet is built first, so a packing or
     * encryption failure throws before any connection object exists. ProtocolException and
     * MalformedURLException become IllegalArgumentException, and other IOExceptions propagate.
     */
    private Session buildRequest(
            String url,
            boolean requestMethodPost,
            Map<String, String> requestProperties,
            int msgCode,
            Map<String, String> packetPayload,
            String caller) throws IOException {
        try {
            byte[] packet = packetPayload == null ? null : buildRequestPacket(msgCode, packetPayload, caller);
            final HttpURLConnection connection = NetworkHelper.createHttpConnection(mContext, url);
            Log.e("updateSelf","buildRequest connection = " + connection);
            connection.setRequestMethod(requestMethodPost ? "POST" : "GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            if (packet != null) {
                connection.setDoOutput(true);
                // Content-Length is the byte length of the encrypted packet, not the length of the
                // JSON text.
                connection.setRequestProperty("contentType", "utf-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(packet.length));
            }

            // Caller properties are applied after the body headers, so a property with the same
            // name replaces the earlier value.
            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    Log.e("updateSelf","buildRequest requestProperties  { " + requestProperty.getKey() + " : "+ requestProperty.getValue()+ "}");
                    connection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }

            return new Session(connection, packet);
        } catch (ProtocolException e) {
            Log.e("updateSelf","buildRequest ProtocolException = " + e.toString());
            throw new IllegalArgumentException(e);
        } catch (MalformedURLException e) {
            Log.e("updateSelf","buildRequest MalformedURLException = " + e.toString());
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Packs the payload into a JSON frame and encrypts it. Any failure, including a
     * NullPointerException, is converted to IllegalArgumentException.
     */
    private byte[] buildRequestPacket(int msgCode, Map<String, String> packetPayload, String packetCaller) {

        Logcat.v(TAG, packetCaller + " packet payload { " + packetPayload.toString() + " }");

        try {
            String frame = PacketPolicies.pack(msgCode, packetPayload);
            return PacketPolicies.encrypt(frame);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 建立一个查询更新的请求
     */
    public RequestBuilder requestQuery(String url) throws IOException {
        Map<String, String> packetPayload = Maps.newHashMap();
        // RequestParameter.build must have run earlier, or getParameter throws a RuntimeException.
        RequestParameter reqParam = RequestParameter.getParameter();
        packetPayload.put("product", reqParam.PRODUCT);
        packetPayload.put("version", reqParam.VERSION);
        packetPayload.put("versionRelease", reqParam.VERSION_RELEASE);
        packetPayload.put("versionDisplay", reqParam.VERSION_DISPLAY);
        packetPayload.put("channelId", Custom.getChannelID(mContext));
        packetPayload.put("customId", Custom.getCustomID(mContext));
        // This is a POST with an encrypted body and no extra headers, so connect takes the
        // output-stream path.
        final Session session =
                buildRequest(
                        url,
                        true, // HTTP POST request.
                        null,
                        PacketPolicies.MSG_CODE_QUERY,
                        packetPayload,
                        "<QUERY>");
        // The new session replaces the previous one without disconnecting it.
        setSession(session);
        return this;
    }

    /**
     * 建立一个下载的请求
     */
    public RequestBuilder requestDownload(String url, int startPosition) throws IOException {

        Map<String, String> requestProperties = Maps.newHashMap();
        // An open-ended range resumes a transfer: startPosition 1024 gives "bytes=1024-", which
        // asks for byte 1024 through to the end.
        requestProperties.put("Range", String.format("bytes=%d-", startPosition));

        // This is a GET with no packet, so connect calls connect() and the message code is unused.
        final Session session =
                buildRequest(
                        url,
                        false, // HTTP GET request.
                        requestProperties,
                        0,
                        null,
                        "<DOWNLOAD>");
        Log.e("updateSelf","requestDownload session = " + session);
        setSession(session);
        return this;
    }
}
