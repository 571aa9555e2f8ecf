/*
 * Message whose isOk is fixed to false, with a factory for ad hoc failures.
 */
package shz.core.msg;

/**
 * 通用失败信息
 */
public interface FailureMsg extends Message {
    @Override
    default boolean isOk() {
        return false;
    }

    static FailureMsg fail(int code, String msg) {
        // The anonymous instance captures code and msg and returns them unchanged.
        return new FailureMsg() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
