/*
 * Mutable public pair of a string code and a string value.
 */
package shz.core.model;

/**
 * code与value对
 */
public final class CodeValue {
    public String code;
    public String value;
}
