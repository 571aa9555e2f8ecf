/*
 * Runs a short demonstration of the library: it hashes and hex-encodes a UTF-8 byte array with
 * Coder, takes a top-3 list with ToList, and increments a string with StringDigit.C62. It then
 * builds a snowflake id from an IdInfo and takes it apart again. Finally it pages a list with
 * PageInfo, printing each result.
 */
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import shz.core.Coder;
import shz.core.ToList;
import shz.core.id.IdInfo;
import shz.core.id.SFIdProducer;
import shz.core.model.PageInfo;
import shz.core.structure.StringDigit;

/** shz-core 的简短示例 */
public class Example {
    public static void main(String[] args) {
        byte[] text = "shz-core".getBytes(StandardCharsets.UTF_8);
        System.out.println("md5(shz-core)       = " + Coder.md5(text));
        System.out.println("hexEncode(shz-core) = " + Coder.hexEncode(text));

        List<Integer> numbers = Arrays.asList(5, 3, 9, 1, 7, 8, 2);
        System.out.println("top 3 of " + numbers + " = " + ToList.topN(numbers, 3, null, Integer::compare));

        System.out.println("C62.increment(\"Az\") = " + StringDigit.C62.increment("Az"));

        IdInfo info = new IdInfo();
        // The four widths add up to 5 + 5 + 41 + 12 = 63 bits, and the ids 3 and 7 both fit in 5
        // bits, whose largest value is 31.
        info.datacenterIdBits = 5;
        info.workerIdBits = 5;
        info.timestampBits = 41;
        info.sequenceBits = 12;
        info.datacenterId = 3;
        info.workerId = 7;
        SFIdProducer producer = new SFIdProducer(info);
        long id = producer.next();
        // analyze splits the id back into an IdInfo, so the printed datacenter and worker can be
        // checked against the 3 and 7 set above.
        IdInfo analyzed = producer.analyze(id);
        System.out.println("snowflake id " + id + " -> datacenter " + analyzed.datacenterId + ", worker " + analyzed.workerId);

        PageInfo<Integer> page = PageInfo.of(1, 3);
        page.page(numbers, null, n -> n);
        System.out.println("page 1 of " + page.getPages() + " (size 3) = " + page.getData());
    }
}
