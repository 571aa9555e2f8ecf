/*
 * Builds server-side failure messages and guard helpers on top of them. fail wraps text in a
 * lambda whose code() stays at the default 500, and each requireNon method throws the PRException
 * built from such a message when its check matches.
 */
package shz.core.msg;

import shz.core.Help;
import shz.core.PRException;

import static shz.core.NullHelp.isBlank;
import static shz.core.NullHelp.isEmpty;
import static shz.core.NullHelp.isZero;

/**
 * 通用服务器异常信息
 */
public interface ServerFailureMsg extends FailureMsg {
    @Override
    default int code() {
        return 500;
    }

    static ServerFailureMsg fail(String msg) {
        return () -> msg;
    }

    static ServerFailureMsg fail(String format, Object... args) {
        return fail(Help.format(format, args));
    }

    /**
     * Throws when condition is true, so the argument describes the bad case, not the expected one.
     */
    static void requireNon(boolean condition, String msg) {
        if (condition) throw PRException.of(fail(msg));
    }

    /**
     * The format overloads format the text only after a check fails, so a passing check skips
     * Help.format entirely.
     */
    static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw PRException.of(fail(format, args));
    }

    static void requireNonNull(Object o, String msg) {
        if (o == null) throw PRException.of(fail(msg));
    }

    static void requireNonNull(Object o, String format, Object... args) {
        if (o == null) throw PRException.of(fail(format, args));
    }

    /**
     * What counts as empty, blank or zero for a given type is decided by NullHelp, not here.
     */
    static void requireNonEmpty(Object o, String msg) {
        if (isEmpty(o)) throw PRException.of(fail(msg));
    }

    static void requireNonEmpty(Object o, String format, Object... args) {
        if (isEmpty(o)) throw PRException.of(fail(format, args));
    }

    static void requireNonBlank(Object o, String msg) {
        if (isBlank(o)) throw PRException.of(fail(msg));
    }

    static void requireNonBlank(Object o, String format, Object... args) {
        if (isBlank(o)) throw PRException.of(fail(format, args));
    }

    static void requireNonZero(Object o, String msg) {
        if (isZero(o)) throw PRException.of(fail(msg));
    }

    static void requireNonZero(Object o, String format, Object... args) {
        if (isZero(o)) throw PRException.of(fail(format, args));
    }
}
