/*
 * BLTag specialised to BigInteger data, with a byte tag passed through to BLTag.
 */
package shz.core.model.tag.bxx;

import java.math.BigInteger;

/**
 * BigInteger标签<br>
 */
public final class BBigIntegerTag extends BLTag<BigInteger> {
    public BBigIntegerTag() {
    }

    public BBigIntegerTag(byte tag, BigInteger data) {
        super(tag, data);
    }
}
