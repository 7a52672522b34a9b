/*
 * Checks that charges reach the 30-second Redis buckets, in the check_sp_fee and check_sp_money
 * topics, under a field made from the SP (and sub-account user). Each test notes the current
 * slice, starts a RedisMqConsumer on the topic, makes a charge, polls until the sum over the
 * buckets from that slice to now reaches the charged amount, then closes the consumer. Every test
 * picks a random SP id and deletes only the fields and keys it wrote, so tests can share one
 * Redis. The date-based deduct flags (sp_deduct_fee_flag, sp_deduct_money_flag) are checked but
 * left in place.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.handler.SpChargeHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * check_sp_fee / check_sp_money: charges queued by SpChargeHandler are summed into the 30 s
 * buckets (spcutfee_/spcutmoney_) that SpDeductFeeThread / SpDeductMoneyThread fold into the DB.
 */
public class FeeTopicsTest {

	/**
	 * A random six-digit SP id, so that bucket fields from parallel or earlier runs never add to
	 * this run's sums.
	 */
	private static String sp() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	private static long slice() {
		// Epoch seconds rounded down to a multiple of 30, which matches the suffix of a bucket
		// key; for example, 1700000017 gives 56666667 * 30 = 1700000010.
		return System.currentTimeMillis() / 1000 / 30 * 30;
	}

	/** Sum of a field over the buckets of the slices from..to (the record lands in one of them). */
	private static long bucketed(String prefix, long from, long to, String field) {
		// The record lands in whichever slice was current when the consumer handled it, so every
		// slice from the start of the test to now is summed.
		long sum = 0;
		try (Jedis jedis = TestSupport.redis()) {
			for (long t = from; t <= to; t += 30) {
				String v = jedis.hget(prefix + t, field);
				// A slice without the field adds 0; a value that is not a number throws
				// NumberFormatException and fails the test.
				sum += v == null ? 0 : Long.parseLong(v);
			}
		}
		return sum;
	}

	private static void dropFields(String prefix, long from, long to, String... fields) {
		try (Jedis jedis = TestSupport.redis()) {
			// This goes one slice past the end, so a bucket opened just after the caller last read
			// the clock is cleaned as well.
			for (long t = from; t <= to + 30; t += 30) {
				jedis.hdel(prefix + t, fields);
			}
		}
	}

	@Test
	public void subAccountChargeIsBucketedWithItsDayUsage() {
		String sp = sp(), user = "7";
		Map<String, String> info = new HashMap<String, String>();
		info.put("spId", sp);
		info.put("user_id", user);
		info.put("day_max_send", "100");
		info.put("month_max_send", "0");
		// Puts the SP and user limits straight into the handler's in-memory map, under the key
		// made by joining the SP id and the user id, so no DB row is needed.
		SpInfoHandler.getInstance().getSpIdAndUserIdMap().put(sp + user, info);
		try (Jedis jedis = TestSupport.redis()) {
			// A leftover of 100 leaves room for the charge of 5 below; the key is removed at the
			// end of the test.
			jedis.set("CHARGE_LEFTOVER_" + sp + "_" + user, "100");
		}
		// Read before the consumer starts, so the first slice that can hold the record is
		// included.
		long from = slice();
		RedisMqConsumer consumer = new RedisMqConsumer("check_sp_fee");
		String field = "operate_null_" + sp + "_" + user;
		try {
			// A flag of 0 means the charge was accepted and queued on check_sp_fee.
			Map<String, Long> result = SpChargeHandler.validDayMonthChargeOperate(sp, user, 5L, "1");
			assertEquals(Long.valueOf(0), result.get("flag"));
			assertTrue(TestSupport.await(() -> bucketed("spcutfee_", from, slice(), field) == 5, 10000));
		} finally {
			consumer.close();
		}
		// Read after the consumer has stopped, so no later bucket can receive this charge.
		long to = slice();
		try (Jedis jedis = TestSupport.redis()) {
			String dayField = null;
			for (long t = from; t <= to; t += 30) {
				for (String f : jedis.hkeys("spcutfee_" + t)) {
					// The day field starts with "day,null," and ends with the SP id; its bucket
					// must hold the 5 charged and the slice must be marked in sp_deduct_fee_flag.
					if (f.startsWith("day,null,") && f.endsWith("," + sp)) {
						dayField = f;
						assertEquals("5", jedis.hget("spcutfee_" + t, f));
						assertTrue(jedis.hexists("sp_deduct_fee_flag", String.valueOf(t)));
					}
					// month_max_send is 0 here, and the test expects no month field for this SP in
					// any bucket.
					assertTrue(f, !f.startsWith("month,") || !f.endsWith("," + sp));
				}
			}
			// The day field also carries the SP and the user joined by underscores. If no day
			// field is found, dayField stays null and this fails before the cleanup runs.
			assertTrue(dayField != null && dayField.contains("_" + sp + "_" + user + "_"));
			dropFields("spcutfee_", from, to, field, dayField);
			jedis.del("CHARGE_LEFTOVER_" + sp + "_" + user);
		}
		// The map entry added above is removed so later tests do not see this sub-account.
		SpInfoHandler.getInstance().getSpIdAndUserIdMap().remove(sp + user);
	}

	@Test
	public void repeatedUuidIsCountedOnce() {
		String sp = sp();
		// Message b is a copy of a with a new UUID and 7 in place of 5, so the two distinct
		// messages sum to 12.
		JSONObject a = new JSONObject().fluentPut("UUID", UUID.randomUUID().toString()).fluentPut("spId", Long.valueOf(sp))
				.fluentPut("allnumber", 5L).fluentPut("acctType", "");
		JSONObject b = a.clone().fluentPut("UUID", UUID.randomUUID().toString()).fluentPut("allnumber", 7L);
		String field = "operate_null_" + sp;
		long from = slice();
		RedisMqConsumer consumer = new RedisMqConsumer("check_sp_fee");
		try {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.lpush("check_sp_fee", a.toJSONString(), b.toJSONString());
			}
			assertTrue(TestSupport.await(() -> bucketed("spcutfee_", from, slice(), field) == 12, 10000));
			// the repeat of a, handled as a consumer worker hands it on, is not counted again
			new CheckSpFeeLogParser().parseMsg(a.toJSONString());
			assertEquals(12, bucketed("spcutfee_", from, slice(), field));
		} finally {
			consumer.close();
			// Cleanup is in finally, so the field is removed even when the wait times out.
			dropFields("spcutfee_", from, slice(), field);
		}
	}

	@Test
	public void moneyChargeIsBucketed() {
		String sp = sp();
		try (Jedis jedis = TestSupport.redis()) {
			// 1000 left covers the charge of 250.
			jedis.set("MONEY_LEFTOVER_" + sp, "1000");
		}
		long from = slice();
		String field = "operate_null_" + sp;
		RedisMqConsumer consumer = new RedisMqConsumer("check_sp_money");
		try {
			assertEquals(Long.valueOf(0), SpChargeHandler.validDayMonthChargeMoney(sp, 250L).get("flag"));
			assertTrue(TestSupport.await(() -> bucketed("spcutmoney_", from, slice(), field) == 250, 10000));
		} finally {
			consumer.close();
		}
		try (Jedis jedis = TestSupport.redis()) {
			boolean flagged = false;
			for (long t = from; t <= slice(); t += 30) {
				// At least one slice must hold both the date flag and the SP's field; the flag
				// alone could come from another charge in the same slice.
				flagged |= jedis.hexists("sp_deduct_money_flag", String.valueOf(t)) && jedis.hexists("spcutmoney_" + t, field);
			}
			assertTrue(flagged);
			jedis.del("MONEY_LEFTOVER_" + sp);
		}
		dropFields("spcutmoney_", from, slice(), field);
	}
}
