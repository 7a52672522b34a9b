/*
 * Checks that SpDeductFeeThread applies summed charges from a closed spcutfee Redis bucket. An
 * operate field lowers the SP balance in sms_sp_charge, and a day field adds to send_num of the
 * matching sms_sp_user_charge row. After the bucket is gone, the test calls
 * SpReturnFeeThread.updateSpCharge with a refund and checks that both values move back. The
 * finally block deletes the rows, the CHARGE_LEFTOVER key and the SP lines.
 */
package cn.com.talrolor.channel.summary;

import static cn.com.talrolor.channel.summary.FeeThreadsTest.dropSpLines;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.spFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Summed charges from the check_sp_fee buckets move the SP balance and its day usage; refunds go back. */
public class SpDeductFeeThreadTest {

	/**
	 * Returns the first column of the first row as a long; an empty result throws
	 * IndexOutOfBoundsException.
	 */
	private static long number(String sql, Object... args) {
		return ((Number) TestSupport.rows(sql, args).get(0).values().iterator().next()).longValue();
	}

	@Test
	public void bucketDeductsBalanceAndAddsDayUsage() throws Exception {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
		// The same key names the day usage row in charge_key and is passed as daySendKey in the
		// refund.
		String dayKey = "OPERATOR_DAY_SEND_" + sp + "__20240101";
		spFile("spId=" + sp + "\tday_max_send=100\tmonth_max_send=0");
		// Starts the balance at 1000, so a charge of 30 leaves 970.
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num) values(?,1000)", sp);
		long pnow = System.currentTimeMillis() / 1000 / 30 * 30 - 600;
		try {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.hset("spcutfee_" + pnow, "operate_null_" + sp, "30");
				// The comma-separated day field carries the day key and the SP, and its value of
				// 30 becomes send_num 30 on that key's row.
				jedis.hset("spcutfee_" + pnow, "day,null," + dayKey + "," + sp, "30");
				jedis.hset("sp_deduct_fee_flag", String.valueOf(pnow), "0");
			}
			SpDeductFeeThread thread = new SpDeductFeeThread();
			thread.start();
			try {
				// the bucket is deleted once all its fields, in whatever order, are applied
				assertTrue(TestSupport.await(() -> {
					try (Jedis jedis = TestSupport.redis()) {
						return !jedis.exists("spcutfee_" + pnow);
					}
				}, 15000));
			} finally {
				thread.close();
			}
			assertEquals(970, number("select leftover_num from sms_sp_charge where sp_id=?", sp));
			assertEquals(30, number("select send_num from sms_sp_user_charge where charge_key=?", dayKey));

			// a refund of 10 adds it back to the balance and takes it off the day usage
			JSONObject refund = new JSONObject();
			refund.put("spId", Long.valueOf(sp));
			refund.put("userId", "");
			refund.put("allnumber", 10L);
			refund.put("operateType", "returnAmount");
			refund.put("daySendKey", dayKey);
			// The refund of 10 gives 970 + 10 = 980 for the balance and 30 - 10 = 20 for the day
			// usage; updateSpCharge is called directly and returns true.
			assertTrue(SpReturnFeeThread.updateSpCharge(refund));
			assertEquals(980, number("select leftover_num from sms_sp_charge where sp_id=?", sp));
			assertEquals(20, number("select send_num from sms_sp_user_charge where charge_key=?", dayKey));
		} finally {
			TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
			TestSupport.update("delete from sms_sp_user_charge where sp_id=?", sp);
			try (Jedis jedis = TestSupport.redis()) {
				// The CHARGE_LEFTOVER key for this SP is also deleted from Redis during cleanup.
				jedis.del("CHARGE_LEFTOVER_" + sp);
			}
			dropSpLines(sp);
		}
	}
}
