/*
 * Unchecked exception that wraps other throwables or carries a code:message failure text.
 */
package shz.core;

import shz.core.msg.FailureMsg;

/** 通用运行时异常 */
public final class PRException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private PRException(String message, Throwable cause) {
    super(message, cause);
  }

  public static PRException of(Throwable cause) {
    // An existing PRException is returned as it is, so repeated wrapping does not nest.
    return cause instanceof PRException ? (PRException) cause : new PRException(cause.getMessage(), cause);
  }

  public static PRException of(FailureMsg msg) {
    // The message reads code:msg; for example 404 with "missing" gives "404:missing".
    return new PRException(Help.format("%d:%s", msg.code(), msg.msg()), null);
  }

  public static PRException impossible() {
    return new PRException("不可能发生的情况", null);
  }
}
