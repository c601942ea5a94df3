/*
 * Produces request signatures as MD5 hex digests of the source text.
 */
package com.calrenor.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名
 */
public class SignUtil {

    /**
     * @return 源串 UTF-8 编码后的 MD5，32位小写十六进制
     */
    public static String sign(String source) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives the unsigned value 0 to 255, so each byte becomes exactly two
                // lowercase hex digits: -1 gives ff and 10 gives 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
