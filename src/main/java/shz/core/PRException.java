/*
 * Unchecked exception that either carries a FailureMsg, whose text becomes its message, or wraps
 * another throwable as its cause with no FailureMsg.
 */
package shz.core;

import shz.core.msg.FailureMsg;

/**
 * 运行时异常,携带失败信息
 */
public final class PRException extends RuntimeException {
    private final FailureMsg failure;

    private PRException(FailureMsg failure) {
        super(failure.getMsg());
        this.failure = failure;
    }

    private PRException(Throwable cause) {
        super(cause);
        failure = null;
    }

    public static PRException of(FailureMsg failure) {
        return new PRException(failure);
    }

    /**
     * PRException 原样返回,其它异常作为原因包装
     */
    public static PRException of(Throwable t) {
        // Returning an existing PRException as is avoids nesting one inside another when a call
        // chain rethrows.
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }

    /**
     * 失败信息,包装的异常为 null
     */
    public FailureMsg getFailure() {
        return failure;
    }
}
