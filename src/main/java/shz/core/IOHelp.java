/*
 * Reads character streams: wraps a byte stream in a buffered reader for a charset, and drains a
 * reader into one string.
 */
package shz.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * IO 帮助类
 */
public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 读取全部文本(保留换行)并关闭
     */
    public static String read(BufferedReader br) {
        // The reader and the stream under it are closed on return or on failure, so the reader
        // cannot be read again.
        try (BufferedReader reader = br) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int len;
            while ((len = reader.read(buf)) != -1)
                sb.append(buf, 0, len);
            return sb.toString();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
