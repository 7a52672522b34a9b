package cn.com.talrolor.util;

/**
 * 64-bit snowflake id: 41 bits of milliseconds since EPOCH, 5 bits datacenter id, 5 bits worker id
 * and a 12-bit sequence within the millisecond. The time/sequence state is shared by every
 * instance in the process, so two instances built with the same ids never hand out the same id.
 */
public class SnowflakeIdWorker {

	private static final long EPOCH = 1288834974657L;
	private static final long WORKER_ID_BITS = 5L;
	private static final long DATACENTER_ID_BITS = 5L;
	private static final long SEQUENCE_BITS = 12L;
	private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
	private static final long MAX_DATACENTER_ID = ~(-1L << DATACENTER_ID_BITS);
	private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
	private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
	private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;
	private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

	private static SnowflakeIdWorker instance;

	private static long lastTimestamp = -1L;
	private static long sequence = 0L;

	private final long workerId;
	private final long datacenterId;

	public SnowflakeIdWorker(long workerId, long datacenterId) {
		if (workerId > MAX_WORKER_ID || workerId < 0) {
			throw new IllegalArgumentException("workerId must be between 0 and " + MAX_WORKER_ID);
		}
		if (datacenterId > MAX_DATACENTER_ID || datacenterId < 0) {
			throw new IllegalArgumentException("datacenterId must be between 0 and " + MAX_DATACENTER_ID);
		}
		this.workerId = workerId;
		this.datacenterId = datacenterId;
	}

	/**
	 * The first call fixes the worker and datacenter ids of the shared instance.
	 */
	public static synchronized SnowflakeIdWorker getInstance(long workerId, long datacenterId) {
		if (instance == null) {
			instance = new SnowflakeIdWorker(workerId, datacenterId);
		}
		return instance;
	}

	public long nextId() {
		synchronized (SnowflakeIdWorker.class) {
			long timestamp = System.currentTimeMillis();
			if (timestamp < lastTimestamp) {
				throw new RuntimeException("Clock moved backwards, refusing to generate id for " + (lastTimestamp - timestamp) + "ms");
			}
			if (timestamp == lastTimestamp) {
				sequence = (sequence + 1) & SEQUENCE_MASK;
				if (sequence == 0) {
					// Sequence used up in this millisecond: wait for the next one.
					while (timestamp <= lastTimestamp) {
						timestamp = System.currentTimeMillis();
					}
				}
			} else {
				sequence = 0L;
			}
			lastTimestamp = timestamp;
			return ((timestamp - EPOCH) << TIMESTAMP_SHIFT) | (datacenterId << DATACENTER_ID_SHIFT)
					| (workerId << WORKER_ID_SHIFT) | sequence;
		}
	}
}
