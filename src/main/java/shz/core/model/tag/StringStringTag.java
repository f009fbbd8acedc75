/*
 * LLTag with both tag and data fixed to String.
 */
package shz.core.model.tag;

/**
 * 字符串标签<br>
 */
public final class StringStringTag extends LLTag<String, String> {
    public StringStringTag() {
    }

    public StringStringTag(String tag, String data) {
        super(tag, data);
    }
}
