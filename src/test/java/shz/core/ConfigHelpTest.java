/*
 * Checks ConfigHelp's bit-flag helpers on a single long, where flag n is bit n, and on a map of
 * 64-bit blocks, where flag n sits in block n/64 at bit n%64.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigHelpTest {

    @Test
    void flagsOnALong() {
        // Setting flag 3 on 0 gives 1<<3 = 8; adding 0 and 63 then gives 1 | 8 | the sign bit.
        long config = ConfigHelp.add(0L, 3);
        assertEquals(8L, config);
        assertTrue(ConfigHelp.has(config, 3));
        assertFalse(ConfigHelp.has(config, 4));
        config = ConfigHelp.add(config, 0, 63);
        assertEquals(Long.MIN_VALUE | 9L, config);
        assertTrue(ConfigHelp.has(config, 0, 3, 63));
        assertFalse(ConfigHelp.has(config, 0, 5));
        assertEquals(1L, ConfigHelp.remove(config, 3, 63));
        assertEquals(config & ~8L, ConfigHelp.remove(config, 3));
    }

    @Test
    void flagsOnMapBlocks() {
        Map<Integer, Long> configs = new HashMap<>();
        // 130 lands in block 2 at bit 2 (value 4) and 1 in block 0 at bit 1 (value 2); the
        // single-value form returns the index of the block it wrote.
        assertEquals(2, ConfigHelp.add(configs, 130));
        assertEquals(0, ConfigHelp.add(configs, 1));
        assertEquals(Map.of(0, 2L, 2, 4L), configs);
        assertTrue(ConfigHelp.has(configs, 130));
        assertTrue(ConfigHelp.has(configs, 1, 130));
        assertFalse(ConfigHelp.has(configs, 1, 65));
        // Removing from a block that does not exist returns -1, while removing 130 returns 2 and
        // leaves block 2 holding 0.
        assertEquals(-1, ConfigHelp.remove(configs, 64));
        assertEquals(2, ConfigHelp.remove(configs, 130));
        assertFalse(ConfigHelp.has(configs, 130));

        // several values: only the changed blocks are returned, the input stays as it is
        Map<Integer, Long> update = ConfigHelp.add(configs, 0, 64, 65);
        assertEquals(Map.of(0, 3L, 1, 3L), update);
        assertEquals(Map.of(0, 2L, 2, 0L), configs);
        // Block 0 becomes 2 & ~2 = 0; block 1 is absent, so it is not in the result.
        assertEquals(Map.of(0, 0L), ConfigHelp.remove(configs, 1, 64));

        // map against map
        Map<Integer, Long> mine = new HashMap<>(Map.of(0, 7L, 1, 1L));
        // Containment is checked block by block, and a missing block means false.
        assertTrue(ConfigHelp.has(mine, Map.of(0, 5L)));
        assertFalse(ConfigHelp.has(mine, Map.of(0, 8L)));
        assertFalse(ConfigHelp.has(mine, Map.of(2, 1L)));
        assertEquals(Map.of(0, 15L, 2, 1L), ConfigHelp.add(mine, Map.of(0, 8L, 2, 1L)));
        // Block 0 gives 7 & ~5 = 2, which also shows the add above left mine unchanged, since 15 &
        // ~5 would be 10; the missing block 3 is skipped.
        assertEquals(Map.of(0, 2L), ConfigHelp.remove(mine, Map.of(0, 5L, 3, 1L)));
    }
}
