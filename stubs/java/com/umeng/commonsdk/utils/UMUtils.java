// Stand-in for the analytics SDK's UMUtils (not served): the MD5 digest alone.
package com.umeng.commonsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class UMUtils {

    /** MD5 of the UTF-8 bytes of s, as lowercase hex; null when s is null. */
    public static String MD5(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
