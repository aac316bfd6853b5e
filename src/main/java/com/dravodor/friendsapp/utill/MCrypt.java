package com.dravodor.friendsapp.utill;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes every request value the way the backend reads it: AES/CBC with the key and IV below,
 * the text padded with spaces to whole blocks (the server trims them), sent as lower-case hex.
 */
public class MCrypt {

    private static final String IV = "fedcba9876543210";
    private static final String SECRET_KEY = "0123456789abcdef";

    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
    private final SecretKeySpec keyspec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");

    public byte[] encrypt(String text) throws Exception {
        if (text == null) {
            throw new Exception("Empty string");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(padString(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }

    private static byte[] padString(byte[] source) {
        int padLength = 16 - source.length % 16;
        byte[] padded = new byte[source.length + padLength];
        System.arraycopy(source, 0, padded, 0, source.length);
        for (int i = source.length; i < padded.length; i++) {
            padded[i] = ' ';
        }
        return padded;
    }
}
