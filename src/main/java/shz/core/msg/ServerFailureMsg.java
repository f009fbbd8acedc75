/*
 * Failure fixed at code 500 whose message is built by String.format from a format string and
 * arguments.
 */
package shz.core.msg;

/**
 * 服务端失败信息(500)
 */
public final class ServerFailureMsg extends FailureMsg {
    private ServerFailureMsg(String msg) {
        super(500, msg);
    }

    public static ServerFailureMsg fail(String format, Object... args) {
        return new ServerFailureMsg(String.format(format, args));
    }
}
