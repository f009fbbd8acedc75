/*
 * BLTag holding any Number as data under a byte tag.
 */
package shz.core.model.tag.bxx;

/**
 * 数字标签<br>
 */
public final class BNumberTag extends BLTag<Number> {
    public BNumberTag() {
    }

    public BNumberTag(byte tag, Number data) {
        super(tag, data);
    }
}
