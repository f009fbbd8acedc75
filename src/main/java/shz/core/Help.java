/*
 * Returns a random UUID in its standard hyphenated 36-character text form.
 */
package shz.core;

import java.util.UUID;

/**
 * 帮助类
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
