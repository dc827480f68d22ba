/*
 * Builds and reads the JSON frames exchanged with the update server, and wraps DESUtils for byte
 * encryption. pack puts a fresh header string under "head" and the payload string under "body".
 * unpack returns only "body" and performs no decryption. RequestBuilder calls pack and then the
 * one-argument encrypt to produce the POST body.
 */
package com.tallalix.updateself.download;

import com.tallalix.updateself.helper.predefined.DESUtils;
import com.tallalix.updateself.helper.predefined.Header;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PacketPolicies {

    /**
     * This is the key used by the one-argument encrypt and dencrypt overloads.
     */
    public static final String SECRET_KEY = "PLACEHOLDER_KEY";
    public static final int MSG_CODE_QUERY = 103001;

    private PacketPolicies() {}

    public static byte[] encrypt(String frame, String rule) throws Exception {
        // The frame is encoded as UTF-8, but the key uses the platform default charset through
        // getBytes().
        return DESUtils.encrypt(frame.getBytes("utf-8"), rule.getBytes());
    }

    public static byte[] encrypt(String frame) throws Exception {
        return encrypt(frame, SECRET_KEY);
    }

    public static byte[] dencrypt(byte[] cipher, String rule) throws Exception {
        return DESUtils.decrypt(cipher, rule.getBytes());
    }

    public static byte[] dencrypt(byte[] cipher) throws Exception {
        return dencrypt(cipher, SECRET_KEY);
    }

    /**
     * Each call draws a random UUID and splits it into two 64-bit halves as the transaction id, so
     * every header is unique. The version 1, length 84, type 1 and reserved 0 fields are fixed.
     */
    public static String getProtocolHeader(int code) {
        UUID uuid = UUID.randomUUID();

        final Header header = new Header();
        header.setBasicVer((byte) 1);
        header.setLength(84);
        header.setType((byte) 1);
        header.setReserved((short) 0);
        header.setFirstTransaction(uuid.getMostSignificantBits());
        header.setSecondTransaction(uuid.getLeastSignificantBits());
        header.setMessageCode(code);

        return header.toString();
    }

    /**
     * The body is stored as a string value, so a JSON body from the Map overload appears escaped
     * inside the outer object rather than nested. A JSONException is rethrown as an unchecked
     * IllegalArgumentException.
     */
    public static String pack(int code, String param) {
        String head = PacketPolicies.getProtocolHeader(code);

        try {
            JSONObject frm_in_json = new JSONObject();
            frm_in_json.put("head", head);
            frm_in_json.put("body", param);

            // non-encrypt
            return frm_in_json.toString();

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String pack(int code, Map<String, String> param) {
        // Each map entry becomes a JSON field, and the object is serialised before being passed to
        // the string overload.
        JSONObject frm_in_body = new JSONObject(param);
        return pack(code, frm_in_body.toString());
    }

    /**
     * Parses the frame and returns its "body" string. If the frame is not JSON or lacks "body", an
     * IllegalArgumentException is thrown. The code argument does not affect the result.
     */
    public static String unpack(int code, String frame) {
        try {
            JSONObject frm_out_json = new JSONObject(frame);
            // non-decrypt
            return frm_out_json.getString("body");

        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
