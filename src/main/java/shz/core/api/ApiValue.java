package shz.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 字段值为null时使用的默认值(注解在field上) */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiValue {
	/** 默认值, 经apiValue处理后转换为字段类型 */
	String value();
}
