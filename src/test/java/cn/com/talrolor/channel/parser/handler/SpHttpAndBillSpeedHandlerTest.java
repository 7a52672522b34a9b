/*
 * Checks that a past second queued in http_bill_time becomes one sms_http_bill_speed row per SP in
 * that second's rq_ hash. The test writes rq_ counts for two SPs but a bl_ count for only one,
 * then pushes the second and starts the handler. After waiting for both rows it checks the speeds
 * and the two time columns derived from the second. It then deletes the rows and both hashes.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A past second popped from http_bill_time becomes one sms_http_bill_speed row per SP in its rq_ hash. */
public class SpHttpAndBillSpeedHandlerTest {

	@Test
	public void pastSecondIsWrittenPerSpWithMissingBillCountAsZero() {
		// A second between 1 and 60 minutes before now, so it is already over when the handler
		// reads it.
		Date second = new Date(System.currentTimeMillis() - ThreadLocalRandom.current().nextInt(60, 3600) * 1000L);
		// The hash keys and the pushed value use the yyMMddHHmmss form of that second.
		String time = new SimpleDateFormat("yyMMddHHmmss").format(second);
		String sp = "H" + ThreadLocalRandom.current().nextInt(100000, 999999);
		// The extra "n" gives a second SP id that has no bl_ entry.
		String noBill = sp + "n";
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("rq_" + time, sp, "12");
			jedis.hset("rq_" + time, noBill, "3");
			jedis.hset("bl_" + time, sp, "9");
			jedis.lpush("http_bill_time", time);
		}
		SpHttpAndBillSpeedHandler handler = new SpHttpAndBillSpeedHandler();
		handler.setDaemon(true); // its loop has no stop
		handler.start();
		assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_http_bill_speed where sp_id in (?,?)", sp, noBill).size() == 2, 15000));
		List<Map<String, Object>> rows = TestSupport.rows(
				"select sp_id,http_speed,bill_speed,monitor_time,create_time from sms_http_bill_speed where sp_id in (?,?) order by sp_id", sp, noBill);
		assertEquals(12L, ((Number) rows.get(0).get("http_speed")).longValue());
		assertEquals(9L, ((Number) rows.get(0).get("bill_speed")).longValue());
		// monitor_time holds only the time of day of the second, while create_time holds the full
		// date and time.
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(second), rows.get(0).get("monitor_time"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(second), rows.get(0).get("create_time"));
		assertEquals(3L, ((Number) rows.get(1).get("http_speed")).longValue());
		// The SP missing from bl_ gets a bill speed of 0.
		assertEquals(0L, ((Number) rows.get(1).get("bill_speed")).longValue());
		TestSupport.update("delete from sms_http_bill_speed where sp_id in (?,?)", sp, noBill);
		try (Jedis jedis = TestSupport.redis()) {
			// http_bill_time is not cleared here, since the handler pops the pushed second.
			jedis.del("rq_" + time, "bl_" + time);
		}
	}
}
