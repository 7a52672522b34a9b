/*
 * Drives two consumers that read Redis lists end to end: a speed-counter key pushed onto
 * sms_channel_report_speed must show up on sms_channel_speed with its value appended, and a deduct
 * record pushed onto deduct_sms_indb must become exactly one sms_deduct_arrive row. Each test
 * seeds Redis, creates the consumer, polls with TestSupport.await, and in finally closes the
 * consumer and removes what it wrote. Random ids keep the rows and keys of repeated runs apart.
 */
package cn.com.talrolor.channel.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The extra consumers RedisMain adds: the channel-speed relay, and deduct_sms_indb (a record without UID
 * is stored with uid 0).
 */
public class ConsumerPlumbingTest {

	/**
	 * Nine-digit random value from 100000000 to 999999998, used as a unique key part and sp_id.
	 */
	private static String id() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000000, 999999999));
	}

	@Test
	public void finishedSpeedCountersAreRelayedWithTheirValue() {
		// The key ends in Unix seconds five seconds in the past, e.g. cspeed_123456789_1700000000
		// when the clock reads 1700000005, so it names a second that has already ended.
		String key = "cspeed_" + id() + "_" + (System.currentTimeMillis() / 1000 - 5);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set(key, "17");
			jedis.lpush("sms_channel_report_speed", key);
			// Creating the consumer is all the test does before waiting, so the entry pushed above
			// is already on the list for it.
			ChannelSpeedMqConsumer consumer = new ChannelSpeedMqConsumer();
			try {
				assertTrue(TestSupport.await(() -> {
					try (Jedis j = TestSupport.redis()) {
						// The relayed entry is the key, an underscore and the counter's value,
						// here key_17 for the value 17 set above.
						return j.lrange("sms_channel_speed", 0, -1).contains(key + "_17");
					}
				}, 10000));
			} finally {
				consumer.close();
				// A count of 0 makes lrem remove every matching entry, not just the first.
				jedis.lrem("sms_channel_speed", 0, key + "_17");
				jedis.del(key);
			}
		}
	}

	@Test
	public void deductedRecordsAreStoredFromDeductSmsIndb() {
		String sp = id();
		JSONObject record = new JSONObject();
		record.put("indb", "1");
		record.put("SPID", sp);
		record.put("TASKID", TestSupport.taskId());
		record.put("MDN", "13900012345");
		record.put("CALLMDN", "1069");
		record.put("SIZES", "1");
		record.put("CHANNELID", "77");
		record.put("OTYPE", "1");
		record.put("CONTENT", "【测试】验证码");
		record.put("SENDTIME", "2024-01-01 10:00:00");
		record.put("CREATETIME", "2024-01-01 10:00:00");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("deduct_sms_indb", record.toJSONString());
		}
		RedisMqConsumer consumer = new RedisMqConsumer("deduct_sms_indb");
		try {
			// Exactly one row for the random sp shows the record was stored once.
			assertTrue(TestSupport.await(() -> count("select count(*) from sms_deduct_arrive where sp_id=?", sp) == 1, 15000));
			Map<String, Object> row = TestSupport.rows("select mdn, status, uid from sms_deduct_arrive where sp_id=?", sp).get(0);
			assertEquals("13900012345", row.get("mdn"));
			// String.valueOf lets the check pass whether the driver returns these columns as
			// numbers or text.
			assertEquals("0", String.valueOf(row.get("status")));
			assertEquals("0", String.valueOf(row.get("uid")));
		} finally {
			consumer.close();
			TestSupport.update("delete from sms_deduct_arrive where sp_id=?", sp);
		}
	}

	/**
	 * Takes the first column of the first row as a number, which fits a single count(*) select
	 * whatever integer type the driver returns.
	 */
	private static long count(String sql, Object... args) {
		return ((Number) TestSupport.rows(sql, args).get(0).values().iterator().next()).longValue();
	}
}
