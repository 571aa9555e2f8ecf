/*
 * Result contract made of a success flag, a numeric code and a text.
 */
package shz.core.msg;

/**
 * 消息
 */
public interface Message {
    boolean isOk();

    int code();

    String msg();
}
