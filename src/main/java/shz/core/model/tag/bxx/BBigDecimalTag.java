/*
 * BLTag specialised to BigDecimal data, with a byte tag passed to its constructor.
 */
package shz.core.model.tag.bxx;

import java.math.BigDecimal;

/**
 * BigDecimal标签<br>
 */
public final class BBigDecimalTag extends BLTag<BigDecimal> {
    public BBigDecimalTag() {
    }

    public BBigDecimalTag(byte tag, BigDecimal data) {
        super(tag, data);
    }
}
