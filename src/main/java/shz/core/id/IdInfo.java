/*
 * Public mutable fields describing a snowflake id: the bit width of each part and the value of
 * each part.
 */
package shz.core.id;

/**
 * 雪花id信息
 */
public class IdInfo {
    public int datacenterIdBits;
    public int workerIdBits;
    public int timestampBits;
    public int sequenceBits;
    public long datacenterId;
    public long workerId;
    public long timestamp;
    public long sequence;
}
