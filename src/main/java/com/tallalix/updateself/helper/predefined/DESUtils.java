/*
 * Encrypts and decrypts bytes with single DES in ECB mode and no cipher padding, building a fresh
 * Cipher from the raw key on every call. encrypt first zero-fills the input to a whole 8-byte
 * block, and decrypt leaves that fill in its output.
 */
package com.tallalix.updateself.helper.predefined;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密。
 *
 * <p>此類的目的是基本的加解密。
 */
public class DESUtils {
    public static byte[] encrypt(byte[] src, byte[] key) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(pad(src, (byte) 0));
    }

    public static byte[] decrypt(byte[] src, byte[] key) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(src);
    }

    /**
     * DESKeySpec reads only the first 8 key bytes and throws InvalidKeyException when fewer are
     * given.
     */
    private static Cipher getCipher(int opmode, byte[] key) throws Exception {
        // 从原始密钥数据创建DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(key);
        // 创建一个密钥工厂,然后用它把DESKeySpec转换成一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(dks);
        // Cipher对象实际完成加密操作
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        // 用密钥初始化Cipher对象
        cipher.init(opmode, secretKey);
        return cipher;
    }

    private static byte[] pad(byte[] original, byte value) {
        int len = original.length;
        // Rounds up to a multiple of 8. For 13 bytes, 13 & ~7 is 8 and 13 & 7 is 5; then 8 | 7 is
        // 15, plus one is 16, so bytes 13 to 15 get value.
        int newlen = len & (~0x07);
        if ((len & 0x07) != 0) {
            newlen |= 0x07;
            newlen++;
            byte[] copy = Arrays.copyOf(original, newlen);
            Arrays.fill(copy, len, newlen, value);
            return copy;
        }
        // Lengths already a multiple of 8, including 0, return the same array without copying.
        return original;
    }

    private DESUtils() {
    }
}
