/*
 * Immutable holder for one uploaded file part: form field name, file name, content bytes and
 * charset. The byte array is kept and returned as given, not copied, so later changes by the
 * caller show through.
 */
package shz.core.model;

import java.nio.charset.Charset;

/**
 * 上传文件信息
 */
public final class UploadInfo {
    private final String name;
    private final String filename;
    private final byte[] bytes;
    private final Charset charset;

    public UploadInfo(String name, String filename, byte[] bytes, Charset charset) {
        this.name = name;
        this.filename = filename;
        this.bytes = bytes;
        this.charset = charset;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Charset getCharset() {
        return charset;
    }
}
