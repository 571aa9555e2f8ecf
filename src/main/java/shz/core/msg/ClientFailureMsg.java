package shz.core.msg;

/**
 * 客户端错误信息
 */
public interface ClientFailureMsg extends FailureMsg {
}
