/*
 * Immutable code and message pair carried by PRException; subclasses fix the code, while fail
 * takes any code.
 */
package shz.core.msg;

/**
 * 失败信息
 */
public class FailureMsg {
    private final int code;
    private final String msg;

    protected FailureMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static FailureMsg fail(int code, String msg) {
        return new FailureMsg(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
