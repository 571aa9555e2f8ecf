/*
 * Generates long IDs by packing elapsed milliseconds since startTimestamp, datacenter id, worker
 * id and a per-millisecond sequence into one number, and analyze unpacks them. The constructor
 * validates the bit widths and precomputes the shifted node parts. next is synchronized and
 * carries lastTimestamp and sequence from call to call. saveLastTimestamp is an empty hook that
 * next calls whenever it moves to a new millisecond, and setLastTimestamp seeds the last-used
 * time.
 */
package shz.core.id;

import shz.core.Help;

/**
 * 雪花id
 */
public class SFIdProducer implements IdProducer<Long, IdInfo> {
    private final long totalBits;
    private final long datacenterIdResult;
    private final long workerIdResult;
    protected final IdInfo idInfo;
    /**
     * 开始时间截(2020-11-08 08:00:00)
     */
    protected long startTimestamp = 1604764800000L;
    /**
     * 上次生成ID的时间截
     */
    private long lastTimestamp;
    /**
     * 处理并发序列
     */
    private long sequence;

    public SFIdProducer(IdInfo idInfo) {
        totalBits = idInfo.datacenterIdBits + idInfo.workerIdBits + idInfo.timestampBits + idInfo.sequenceBits;
        // Total width must fit below the sign bit, so with at most 63 bits every ID is
        // non-negative.
        if (totalBits > 63 || totalBits < 52) throw new IllegalArgumentException("id位数取值范围:52-63");
        // ~(-1L << bits) is the largest value that fits in bits, e.g. 5 bits gives 31.
        if (idInfo.datacenterId > ~(-1L << idInfo.datacenterIdBits) || idInfo.datacenterId < 0) {
            throw new IllegalArgumentException(Help.format("中心节点取值范围:0-%d", ~(-1L << idInfo.datacenterIdBits)));
        }
        if (idInfo.workerId > ~(-1L << idInfo.workerIdBits) || idInfo.workerId < 0) {
            throw new IllegalArgumentException(Help.format("工作节点取值范围:0-%d", ~(-1L << idInfo.workerIdBits)));
        }
        this.idInfo = idInfo;
        // Sequence takes the low bits, worker sits above it and datacenter above worker, e.g. 12
        // sequence and 5 worker bits put the datacenter at bit 17.
        this.datacenterIdResult = this.idInfo.datacenterId << (this.idInfo.sequenceBits + this.idInfo.workerIdBits);
        this.workerIdResult = this.idInfo.workerId << this.idInfo.sequenceBits;
    }

    /**
     * 设置开始时间截
     */
    public final void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public final void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    protected void saveLastTimestamp(long lastTimestamp) {
    }

    @Override
    public final synchronized Long next() {
        long timestamp = System.currentTimeMillis();
        // Refuses to issue IDs when the clock is behind the last used millisecond, since reused
        // times could repeat IDs.
        if (timestamp < this.lastTimestamp) throw new RuntimeException(Help.format("时钟回拨:%d毫秒", this.lastTimestamp - timestamp));
        if (timestamp == this.lastTimestamp) {
            // 同一时间截并发
            this.sequence = (this.sequence + 1) & ~(-1L << this.idInfo.sequenceBits);
            if (this.sequence == 0L) {
                // 等待下一毫秒
                do {
                    timestamp = System.currentTimeMillis();
                } while (timestamp <= this.lastTimestamp);
                this.saveLastTimestamp(timestamp);
            }
        } else {
            // 时间戳前移，并发归零
            this.sequence = 0L;
            this.saveLastTimestamp(timestamp);
        }
        // 上次生成ID的时间截
        this.lastTimestamp = timestamp;
        // 移位并通过或运算拼凑到一起组成ID
        long timestampVal = (timestamp - this.startTimestamp) << (this.idInfo.sequenceBits + this.idInfo.workerIdBits +
                this.idInfo.datacenterIdBits);
        // The mask keeps only the low totalBits bits of the shifted timestamp before the node and
        // sequence parts are OR-ed in.
        return timestampVal & ~(-1L << this.totalBits) | this.datacenterIdResult | this.workerIdResult | this.sequence;
    }

    @Override
    public final IdInfo analyze(Long id) {
        if (id == null) return null;
        IdInfo idInfo = new IdInfo();
        // Unsigned shifts undo the layout from next, with the same masks, and startTimestamp is
        // added back to the elapsed time.
        idInfo.timestamp = (id >>> (this.idInfo.sequenceBits + this.idInfo.workerIdBits + this.idInfo.datacenterIdBits))
                + this.startTimestamp;
        idInfo.datacenterId = (id >>> (this.idInfo.sequenceBits + this.idInfo.workerIdBits)) &
                ~(-1L << this.idInfo.datacenterIdBits);
        idInfo.workerId = (id >>> this.idInfo.sequenceBits) & ~(-1L << this.idInfo.workerIdBits);
        idInfo.sequence = id & ~(-1L << this.idInfo.sequenceBits);
        idInfo.datacenterIdBits = this.idInfo.datacenterIdBits;
        idInfo.workerIdBits = this.idInfo.workerIdBits;
        idInfo.timestampBits = this.idInfo.timestampBits;
        idInfo.sequenceBits = this.idInfo.sequenceBits;
        return idInfo;
    }
}
