/*
 * Tests StringDigit, which writes non-negative longs as digit strings over a character table and
 * does arithmetic and comparisons on the strings. check takes two numbers and requires every
 * string operation to agree with long arithmetic. For tables of at most 36 characters, it also
 * requires fromLong to match Long.toString in that radix. Other tests pin carries and borrows at
 * digit boundaries, exactness near Long.MAX_VALUE, table lookup and custom tables.
 */
package shz.core.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;

import shz.core.constant.ArrayConstant;

class StringDigitTest {

    static void check(StringDigit d, long a, long b) {
        String sa = d.fromLong(a), sb = d.fromLong(b);
        // Long.toString handles radixes only up to 36, so larger tables such as C62 skip this
        // comparison.
        if (d.chars.length <= 36) assertEquals(Long.toString(a, d.chars.length), sa);
        assertEquals(a, d.toLong(sa));
        assertEquals(d.fromLong(a + 1), d.increment(sa));
        // decrement is checked only for a > 0, since no value below zero can be written.
        if (a > 0) assertEquals(d.fromLong(a - 1), d.decrement(sa), sa);
        assertEquals(Long.signum(Long.compare(a, b)), Integer.signum(d.compare(sa, sb)), sa + " vs " + sb);
        assertEquals(a > b, d.gt(sa, sb));
        assertEquals(a >= b, d.ge(sa, sb));
        assertEquals(a < b, d.lt(sa, sb));
        assertEquals(a <= b, d.le(sa, sb));
        assertEquals(d.fromLong(a + b), d.plus(sa, sb));
        // minus is compared with the absolute difference, so swapping the operands does not change
        // its result.
        assertEquals(d.fromLong(Math.abs(a - b)), d.minus(sa, sb));
    }

    @Test
    void arithmeticMatchesLongArithmetic() {
        Random random = new Random(11);
        for (StringDigit d : new StringDigit[]{StringDigit.C2, StringDigit.C10, StringDigit.C16, StringDigit.C62}) {
            // Each pair sums to 299, sweeping both operands across 0..299 with a crossing b in the
            // middle.
            for (long a = 0; a < 300; a++) check(d, a, 299 - a);
            // Operands under 2^30 keep a + b well inside long range.
            for (int i = 0; i < 300; i++) check(d, random.nextInt(1 << 30), random.nextInt(1 << 30));
        }
        // A carry out of the last digit z turns "Az" into "B0", and a borrow turns "100" into
        // "zz".
        assertEquals("B0", StringDigit.C62.increment("Az"));
        assertEquals("zz", StringDigit.C62.decrement("100"));
    }

    @Test
    void exactMultiplesAndBorrowsHaveNoLeadingZero() {
        assertEquals("10", StringDigit.C10.fromLong(10));
        assertEquals("100", StringDigit.C10.fromLong(100));
        assertEquals("100", StringDigit.C16.fromLong(256));
        assertEquals("10", StringDigit.C2.fromLong(2));
        assertEquals("9", StringDigit.C10.decrement("10"));
        assertEquals("f", StringDigit.C16.decrement("10"));
        assertEquals("99", StringDigit.C10.decrement("100"));
        assertEquals(0, StringDigit.C10.compare(StringDigit.C10.decrement("10"), "9"));
        assertEquals("0", StringDigit.C10.decrement("1"));
    }

    @Test
    void longsBeyondDoublePrecisionStayExact() {
        // Long.MAX_VALUE is 1728002635214590697 in base 11, written with INT_IP's digits ".0123456789"
        assertEquals("0617..152410348.586", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> StringDigit.INT_IP.fromLong(Long.MAX_VALUE)));
        assertEquals(Long.MAX_VALUE, StringDigit.INT_IP.toLong("0617..152410348.586"));
        long power = 1;
        for (int i = 0; i < 18; i++) power *= 11;
        assertEquals("9".repeat(18), StringDigit.INT_IP.fromLong(power - 1));
        // 11^18 - 1 is eighteen top digits, while 11^18 is a one followed by eighteen zeros, which
        // in INT_IP's table reads "0" and then dots.
        assertEquals("0" + ".".repeat(18), StringDigit.INT_IP.fromLong(power));
    }

    @Test
    void tablesAndCustomChars() {
        assertSame(StringDigit.C16, StringDigit.of(ArrayConstant.CHAR_ARRAY_16));
        StringDigit abc = StringDigit.of("abc".toCharArray());
        // With table abc as base 3, 10 = 1·9 + 0·3 + 1, which is "bab".
        assertEquals("bab", abc.fromLong(10));
        assertEquals(10, abc.toLong("bab"));
        // "baa" is 9 and "cc" is 8, so the longer string compares greater.
        assertTrue(abc.gt("baa", "cc"));
    }
}
