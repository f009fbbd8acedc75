/*
 * LLTag with a Byte tag; the two-argument constructor boxes a primitive byte tag before passing it
 * up.
 */
package shz.core.model.tag.bxx;

import shz.core.model.tag.LLTag;

/**
 * byte标签<br>
 */
public class BLTag<T> extends LLTag<Byte, T> {
    public BLTag() {
    }

    public BLTag(byte tag, T data) {
        super(tag, data);
    }
}
