/*
 * Checks each Cmp constant on integers and strings, on both sides of the equal boundary, and that
 * every constant returns false whenever either operand is null. It also reads LE's code and
 * display value.
 */
package shz.core.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmpTest {

    @Test
    void comparisons() {
        assertTrue(Cmp.EQ.cmp(2, 2));
        assertFalse(Cmp.EQ.cmp(2, 3));
        assertTrue(Cmp.LT.cmp(2, 3));
        assertFalse(Cmp.LT.cmp(3, 3));
        assertTrue(Cmp.LE.cmp(3, 3));
        assertFalse(Cmp.LE.cmp(4, 3));
        assertTrue(Cmp.GT.cmp("b", "a"));
        assertFalse(Cmp.GT.cmp("a", "a"));
        assertTrue(Cmp.GE.cmp("a", "a"));
        assertFalse(Cmp.GE.cmp("a", "b"));
        // Null on either side yields false for every comparison, not an exception.
        for (Cmp cmp : Cmp.values()) {
            assertFalse(cmp.cmp(null, 1));
            assertFalse(cmp.cmp(1, null));
        }
        assertEquals("LE", Cmp.LE.getCode());
        assertEquals("小于等于", Cmp.LE.getValue());
    }
}
