/*
 * Builds a protocol packet header from seven fixed-width fields set one by one, and renders it as
 * a hex string in toString.
 */
package com.tallalix.updateself.helper.predefined;

import java.nio.ByteBuffer;

/**
 * Protocol packet header. toString() packs the fields big-endian in declaration order and gives
 * them as upper-case hex, so the server can read them back.
 */
public class Header {
    /**
     * Fields that are never set are packed as zeros.
     */
    private byte basicVer;
    private int length;
    private byte type;
    private short reserved;
    private long firstTransaction;
    private long secondTransaction;
    private int messageCode;

    public void setBasicVer(byte basicVer) {
        this.basicVer = basicVer;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    public void setFirstTransaction(long firstTransaction) {
        this.firstTransaction = firstTransaction;
    }

    public void setSecondTransaction(long secondTransaction) {
        this.secondTransaction = secondTransaction;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    @Override
    public String toString() {
        // 1+4+1+2+8+8+4 = 28 bytes, so the string is always 56 hex characters; the field order
        // here is the wire order.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 1 + 2 + 8 + 8 + 4);
        buffer.put(basicVer).putInt(length).put(type).putShort(reserved)
                .putLong(firstTransaction).putLong(secondTransaction).putInt(messageCode);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer.array()) {
            // Two upper-case digits per byte, e.g. a basicVer of 1 starts the string with 01.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
