/*
 * Mutable holder that pairs a tag with a data value, both of free types. The no-argument
 * constructor leaves both null, and toString prints them as LLTag{tag=..., data=...}.
 */
package shz.core.model.tag;

/**
 * 标签<br>
 */
public class LLTag<T, D> {
    private T tag;
    private D data;

    public LLTag() {
    }

    public LLTag(T tag, D data) {
        this.tag = tag;
        this.data = data;
    }

    public T getTag() {
        return tag;
    }

    public void setTag(T tag) {
        this.tag = tag;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "LLTag{" +
                "tag=" + tag +
                ", data=" + data +
                '}';
    }
}
