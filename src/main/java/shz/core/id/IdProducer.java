package shz.core.id;

/**
 * id接口
 */
public interface IdProducer<ID, R> {
    /**
     * 获取独立id
     */
    ID next();

    /**
     * 分析id
     */
    R analyze(ID id);
}
