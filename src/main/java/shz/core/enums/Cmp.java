/*
 * Defines five comparison operators as constants, each overriding cmp to test one.compareTo(other)
 * against zero; a null on either side makes every operator return false.
 */
package shz.core.enums;

/**
 * 比较器类型枚举
 */
public enum Cmp implements NameCodeEnum<String> {
    EQ("等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            // Null on either side gives false instead of throwing, so EQ.cmp(null, null) is false
            // too.
            return one != null && other != null && one.compareTo(other) == 0;
        }
    },
    LT("小于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            return one != null && other != null && one.compareTo(other) < 0;
        }
    },
    LE("小于等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            return one != null && other != null && one.compareTo(other) <= 0;
        }
    },
    GT("大于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            return one != null && other != null && one.compareTo(other) > 0;
        }
    },
    GE("大于等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            return one != null && other != null && one.compareTo(other) >= 0;
        }
    };

    /**
     * Label returned by getValue; the code itself comes from name().
     */
    private final String value;

    Cmp(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    public abstract <T extends Comparable<T>> boolean cmp(T one, T other);
}
