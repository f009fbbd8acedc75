/*
 * Wraps URL form encoding and message digests, rethrowing their checked exceptions as PRException
 * so callers need no try block.
 */
package shz.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码帮助类
 */
public final class Coder {
    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * UTF-8 表单编码
     */
    public static String urlEncode(String str) {
        try {
            // Form encoding writes a space as + and escapes &, so a b&c becomes a+b%26c.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 摘要
     *
     * @param algorithm 摘要算法,如 MD5
     */
    public static byte[] hash(byte[] data, String algorithm) {
        try {
            // A fresh MessageDigest per call keeps no state between calls.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw PRException.of(e);
        }
    }
}
