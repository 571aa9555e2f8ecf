/*
 * Treats strings over a character table as numbers in base chars.length, where each character's
 * digit value is its position in the table as given by charIndex. Increment and decrement carry or
 * borrow from the right. Plus and minus work column by column with recursive carries. Compare
 * ranks strings by length and then digit by digit. toLong and fromLong convert to and from a long.
 * Instances for the shared table arrays are built once and handed out by of.
 */
package shz.core.structure;

import java.util.concurrent.atomic.AtomicBoolean;

import shz.core.constant.ArrayConstant;

/**
 * 字符串数字（byte数组数字）
 * - 实现相同的10进制中的整数的加/减
 *
 * @apiNote 实例化后，将不能修改char[]（字符）
 */
public final class StringDigit {
    /**
     * 字符表
     */
    public final char[] chars;
    /**
     * 字符索引
     */
    private final CharIndex charIndex;

    private StringDigit(char[] chars) {
        this.charIndex = CharIndex.of(chars);
        this.chars = chars;
    }


    //cache
    public static final StringDigit C2 = new StringDigit(ArrayConstant.CHAR_ARRAY_2);
    public static final StringDigit C8 = new StringDigit(ArrayConstant.CHAR_ARRAY_8);
    public static final StringDigit C10 = new StringDigit(ArrayConstant.CHAR_ARRAY_10);
    public static final StringDigit C16 = new StringDigit(ArrayConstant.CHAR_ARRAY_16);
    public static final StringDigit C62 = new StringDigit(ArrayConstant.CHAR_ARRAY_62);
    public static final StringDigit C94 = new StringDigit(ArrayConstant.CHAR_ARRAY_94);

    public static final StringDigit UPPERCASE = new StringDigit(ArrayConstant.CHAR_UPPERCASE);
    public static final StringDigit LOWERCASE = new StringDigit(ArrayConstant.CHAR_LOWERCASE);
    public static final StringDigit SYMBOL = new StringDigit(ArrayConstant.CHAR_SYMBOL);

    public static final StringDigit INT_IP = new StringDigit(ArrayConstant.CHAR_INT_IP);
    public static final StringDigit DOMAIN = new StringDigit(ArrayConstant.CHAR_DOMAIN);
    public static final StringDigit SIMPLE_URL = new StringDigit(ArrayConstant.CHAR_SIMPLE_URL);


    /**
     * Tables are matched by reference, not by content, so a copy of a shared array yields a fresh
     * instance. A null or empty table throws NullPointerException.
     */
    public static StringDigit of(char[] chars) {
        if (chars == null || chars.length == 0) throw new NullPointerException();
        if (chars == ArrayConstant.CHAR_ARRAY_2) return C2;
        if (chars == ArrayConstant.CHAR_ARRAY_8) return C8;
        if (chars == ArrayConstant.CHAR_ARRAY_10) return C10;
        if (chars == ArrayConstant.CHAR_ARRAY_16) return C16;
        if (chars == ArrayConstant.CHAR_ARRAY_62) return C62;
        if (chars == ArrayConstant.CHAR_ARRAY_94) return C94;

        if (chars == ArrayConstant.CHAR_UPPERCASE) return UPPERCASE;
        if (chars == ArrayConstant.CHAR_LOWERCASE) return LOWERCASE;
        if (chars == ArrayConstant.CHAR_SYMBOL) return SYMBOL;

        if (chars == ArrayConstant.CHAR_INT_IP) return INT_IP;
        if (chars == ArrayConstant.CHAR_DOMAIN) return DOMAIN;
        if (chars == ArrayConstant.CHAR_SIMPLE_URL) return SIMPLE_URL;

        return new StringDigit(chars);
    }


    /**
     * 递增
     *
     * @param s 当前字符串
     * @return 递增后的字符串
     */
    public String increment(String s) {
        if (s == null || s.length() == 0) return s;
        char[] array = s.toCharArray();
        return increment0(array, array.length - 1);
    }

    /**
     * Works leftward from idx. A character below the table's last entry steps up one and the call
     * stops. Otherwise it wraps to chars[0] and carries into the position on its left. A carry out
     * of position 0 prepends chars[1]. With table {a,b,c}, "ac" gives "ba". "cc" wraps to "aa"
     * with a carry, giving "baa".
     */
    private String increment0(char[] array, int idx) {
        int index = charIndex.idx(array[idx]);
        if (index != chars.length - 1) {
            array[idx] = chars[index + 1];
            return new String(array);
        } else {
            //cur is max
            if (idx == 0) {
                array[0] = chars[0];
                return chars[1] + new String(array);
            } else {
                array[idx] = chars[0];
                return increment0(array, idx - 1);
            }
        }
    }


    /**
     * 递减
     *
     * @param s 当前字符串
     * @return 递减后的字符串
     */
    public String decrement(String s) {
        if (s == null || s.length() == 0) return s;
        char[] array = s.toCharArray();
        return decrement0(array, array.length - 1);
    }

    /**
     * Mirrors increment0: a character above chars[0] steps down, while chars[0] wraps to the last
     * entry and borrows from the left. When the leading character of a longer string drops to
     * chars[0], it is cut off. With {a,b,c}, "ba" becomes "c" rather than "ac". A lone chars[0]
     * yields the empty string.
     */
    private String decrement0(char[] array, int idx) {
        int index = charIndex.idx(array[idx]);
        if (index != 0) {
            array[idx] = chars[index - 1];
            return idx == 0 && index == 1 && array.length > 1 ? new String(array, 1, array.length - 1) : new String(array);
        } else {
            //cur is min
            if (idx == 0) {
                return new String(array, 1, array.length - 1);
            } else {
                array[idx] = chars[chars.length - 1];
                return decrement0(array, idx - 1);
            }
        }
    }


    /**
     * 比较
     *
     * @param s1 s1
     * @param s2 s2
     * @return 0 -> s1 == s2 <br/>
     * 负数 -> s1 < s2 <br/>
     * 正数 -> s1 > s2 <br/>
     */
    public int compare(String s1, String s2) {
        // Null and empty count as equal to each other and below any non-empty string.
        if (s1 == null || s1.length() == 0) {
            if (s2 == null || s2.length() == 0) return 0;
            else {
                return -1;
            }
        }
        if (s2 == null || s2.length() == 0) return 1;

        // A longer string ranks higher, and the length difference itself is returned. Equal
        // lengths are compared left to right by table position, returning the first nonzero
        // difference.
        int len = s1.length();
        if (len - s2.length() != 0) return len - s2.length();

        char[] array1 = s1.toCharArray();
        char[] array2 = s2.toCharArray();
        for (int i = 0; i < len; i++) {
            int delta = charIndex.idx(array1[i]) - charIndex.idx(array2[i]);
            if (delta != 0) return delta;
        }
        return 0;
    }

    /**
     * s1 > s2
     *
     * @param s1 s1
     * @param s2 s2
     * @return true/false
     */
    public boolean gt(String s1, String s2) {
        return compare(s1, s2) > 0;
    }

    /**
     * s1 >= s2
     *
     * @param s1 s1
     * @param s2 s2
     * @return true/false
     */
    public boolean ge(String s1, String s2) {
        return compare(s1, s2) >= 0;
    }

    /**
     * s1 < s2
     *
     * @param s1 s1
     * @param s2 s2
     * @return true/false
     */
    public boolean lt(String s1, String s2) {
        // Negating ge keeps lt consistent with compare, including for null and empty input, and le
        // does the same with gt.
        return !ge(s1, s2);
    }

    /**
     * s1 <= s2
     *
     * @param s1 s1
     * @param s2 s2
     * @return true/false
     */
    public boolean le(String s1, String s2) {
        return !gt(s1, s2);
    }


    /**
     * 转换为long
     *
     * @param s 待转换的字符串
     * @return 这个字符串换算成的10进制数字（整数），空字符串返回-1
     */
    public long toLong(String s) {
        if (s == null || s.length() == 0) return -1;
        char[] array = s.toCharArray();
        return toLong0(array, array.length - 1);
    }

    /**
     * Horner's scheme by recursion: the value of the prefix up to idx-1, times the base, plus this
     * digit. With {a,b,c}, "bc" gives 1*3 + 2 = 5. Long strings wrap silently, as long
     * multiplication does.
     */
    private long toLong0(char[] array, int idx) {
        int index = charIndex.idx(array[idx]);
        if (idx == 0) return index;
        else return toLong0(array, idx - 1) * chars.length + index;
    }

    /**
     * 从一个10进值long值，转化为字符串（最小0的长度）的值，通过当前字符表
     *
     * @param value 10进制long值（整数）
     * @return 转换后的字符串
     */
    public String fromLong(long value) {
        // Values below the base map to a single character.
        if (value < chars.length) return chars[(int) value] + "";

        // Counts the digits: two for any value from the base up to below base squared, plus one
        // for each further division by the base that stays above zero. With base 3, 5/3/3 is 0, so
        // there are 2 digits.
        int idx = 2;
        for (long rest = value / chars.length / chars.length; rest > 0; rest /= chars.length)
            idx++;

        StringBuilder sb = new StringBuilder(idx);
        fromLong0(value, idx - 1, sb);
        return sb.toString();
    }

    /**
     * Writes the digit for position idx, whose weight is base^idx, then recurses on the remainder.
     * The loop counts index up while it stays within value/power, leaving index one past the digit
     * and last as digit*power. With base 3 and value 5, power is 3 and the loop ends with index 2
     * and last 3. So chars[1] is written, and 2 is handled at idx 0 as chars[2], giving "bc".
     */
    private void fromLong0(long value, int idx, StringBuilder sb) {
        if (idx == 0) {
            sb.append(chars[(int) value]);
        } else {
            int index = 0;
            long last = 0, power = 1;
            for (int i = 0; i < idx; i++) power *= chars.length;
            while (index <= value / power) {
                last = index * power;
                index++;
            }
            if (index == 0) {
                for (int i = 0; i <= idx; i++) sb.append(chars[0]);
            } else {
                sb.append(chars[index - 1]);
                fromLong0(value - last, idx - 1, sb);
            }
        }
    }


    /**
     * 加法
     *
     * @param s1 s1
     * @param s2 s2
     * @return s1 + s2
     */
    public String plus(String s1, String s2) {
        // An empty operand returns the other one unchanged.
        if (s1 == null || s1.length() == 0) return s2;
        if (s2 == null || s2.length() == 0) return s1;

        // The longer operand becomes lmax and receives the sum in place, so the loop only walks
        // the shorter one.
        if (s1.length() < s2.length()) {
            String temp = s1;
            s1 = s2;
            s2 = temp;
        }

        char[] lmax = s1.toCharArray();
        char[] lmin = s2.toCharArray();
        int i = lmax.length - 1, j = lmin.length - 1;

        // A mutable flag shared across the recursion in plus0. It is set only when a carry runs
        // past the leftmost character.
        AtomicBoolean carry = new AtomicBoolean();
        while (j >= 0) {
            plus0(lmax, i--, lmin[j--], carry);
        }
        return carry.get() ? chars[1] + new String(lmax) : new String(lmax);
    }

    /**
     * Adds c into position i. On overflow the wrapped digit stays and chars[1] is added one place
     * to the left at once, so a carry settles before the next column. With {a,b,c}, "cc" + "b"
     * turns the last c into a and carries to position -1, giving "baa".
     */
    private void plus0(char[] lmax, int i, char c, AtomicBoolean carry) {
        if (i == -1) {
            carry.set(true);
            return;
        }

        int idx = charIndex.idx(lmax[i]);
        idx += charIndex.idx(c);

        if (idx <= chars.length - 1)
            lmax[i] = chars[idx];
        else {
            lmax[i] = chars[idx - chars.length];
            plus0(lmax, i - 1, chars[1], carry);
        }
    }


    /**
     * 减法
     *
     * @param s1 s1
     * @param s2 s2
     * @return |s1 - s2|
     */
    public String minus(String s1, String s2) {
        // Returns the absolute difference, and an empty operand returns the other. The larger
        // operand (longer, or the same length but higher by compare) goes into s1, so borrowing in
        // minus0 is taken from within lmax.
        if (s1 == null || s1.length() == 0) return s2;
        if (s2 == null || s2.length() == 0) return s1;

        if (s1.length() < s2.length()) {
            String temp = s1;
            s1 = s2;
            s2 = temp;
        } else if (s1.length() == s2.length()) {
            if (compare(s1, s2) < 0) {
                String temp = s1;
                s1 = s2;
                s2 = temp;
            }
        }

        char[] lmax = s1.toCharArray();
        char[] lmin = s2.toCharArray();
        int i = lmax.length - 1, j = lmin.length - 1;

        while (j >= 0) {
            minus0(lmax, i--, lmin[j--]);
        }

        // Strips the leading chars[0] left by borrowing. If every digit is chars[0], a single
        // chars[0] is returned. With {a,b,c}, "baa" minus "b" leaves "acc", returned as "cc".
        int zeros = 0;
        for (i = 0; i < lmax.length; i++) {
            if (charIndex.idx(lmax[i]) != 0) break;
            zeros++;
        }
        if (zeros == 0) return new String(lmax);
        else if (zeros == lmax.length) return chars[0] + "";
        else return new String(lmax, zeros, lmax.length - zeros);
    }

    /**
     * Subtracts c at position i. A negative result wraps by adding the base and borrows chars[1]
     * from the position to the left.
     */
    private void minus0(char[] lmax, int i, char c) {
        int idx = charIndex.idx(lmax[i]);
        idx -= charIndex.idx(c);

        if (idx >= 0)
            lmax[i] = chars[idx];
        else {
            lmax[i] = chars[idx + chars.length];
            minus0(lmax, i - 1, chars[1]);
        }
    }
}
