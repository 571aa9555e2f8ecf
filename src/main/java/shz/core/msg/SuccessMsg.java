/*
 * Success messages where isOk() defaults to true and code() to 200; ok wraps plain text as one.
 */
package shz.core.msg;

/**
 * 通用成功提示
 */
public interface SuccessMsg extends Message {
    @Override
    default boolean isOk() {
        return true;
    }

    @Override
    default int code() {
        return 200;
    }

    static SuccessMsg ok(String msg) {
        return () -> msg;
    }
}
