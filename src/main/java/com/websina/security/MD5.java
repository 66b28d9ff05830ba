package com.websina.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as the person table stores hashed passwords.
 */
public class MD5 {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @param s     the text to hash
     * @return      the MD5 digest of its UTF-8 bytes as 32 upper-case hex digits
     */
    public static String hash(String s) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(HEX[(digest[i] >> 4) & 0xf]).append(HEX[digest[i] & 0xf]);
        }
        return sb.toString();
    }
}
