/*
 * Failure fixed at code 400 and built only here. requireNonEmpty throws it inside a PRException,
 * with msg as its text, when the collection is null or empty.
 */
package shz.core.msg;

import java.util.Collection;

import shz.core.NullHelp;
import shz.core.PRException;

/**
 * 客户端失败信息(400)
 */
public final class ClientFailureMsg extends FailureMsg {
    private ClientFailureMsg(String msg) {
        super(400, msg);
    }

    public static void requireNonEmpty(Collection<?> collection, String msg) {
        if (NullHelp.isEmpty(collection))
            throw PRException.of(new ClientFailureMsg(msg));
    }
}
