/*
 * Exercises SFIdProducer, built from an IdInfo layout of bit widths plus datacenter and worker
 * ids. One test draws 5000 ids and requires each to be larger than the last. It then decodes the
 * final id with analyze to get back the node ids, the sequence width, a timestamp within the
 * test's run and the low sequence bits. The other test checks which layouts and ids the
 * constructor refuses.
 */
package shz.core.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SFIdProducerTest {

    static IdInfo info(int datacenterIdBits, int workerIdBits, int timestampBits, int sequenceBits, long datacenterId, long workerId) {
        IdInfo info = new IdInfo();
        info.datacenterIdBits = datacenterIdBits;
        info.workerIdBits = workerIdBits;
        info.timestampBits = timestampBits;
        info.sequenceBits = sequenceBits;
        info.datacenterId = datacenterId;
        info.workerId = workerId;
        return info;
    }

    @Test
    void idsIncreaseAndAnalyzeGivesTheirParts() {
        SFIdProducer producer = new SFIdProducer(info(5, 5, 41, 12, 17, 9));
        long before = System.currentTimeMillis();
        long last = -1;
        for (int i = 0; i < 5000; i++) {
            long id = producer.next();
            assertTrue(id > last);
            last = id;
        }
        IdInfo analyzed = producer.analyze(last);
        assertEquals(17, analyzed.datacenterId);
        assertEquals(9, analyzed.workerId);
        assertEquals(12, analyzed.sequenceBits);
        assertTrue(analyzed.timestamp >= before && analyzed.timestamp <= System.currentTimeMillis());
        // 0xFFF keeps the low 12 bits, matching sequenceBits 12, so the sequence is the id's
        // lowest field.
        assertEquals(last & 0xFFF, analyzed.sequence);
        assertNull(producer.analyze(null));
    }

    @Test
    void badBitCountsAndNodeIdsAreRefused() {
        // A 31-bit timestamp layout (51 bits in all) and a 64-bit layout are both refused.
        assertThrows(IllegalArgumentException.class, () -> new SFIdProducer(info(5, 5, 31, 10, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new SFIdProducer(info(5, 5, 42, 12, 0, 0)));
        // Datacenter id 32 needs six bits, one more than the five allotted; a negative worker id
        // is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new SFIdProducer(info(5, 5, 41, 12, 32, 0)));
        assertThrows(IllegalArgumentException.class, () -> new SFIdProducer(info(5, 5, 41, 12, 0, -1)));
        // Zero-width node fields are accepted, leaving 41 timestamp and 11 sequence bits, and the
        // producer can still hand out an id.
        new SFIdProducer(info(0, 0, 41, 11, 0, 0)).next();
    }
}
