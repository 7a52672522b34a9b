/*
 * Checks that two StatSpChannelNumJob passes over the same day's hash produce a single
 * SMS_SP_CHANNEL_SUMMARY row holding twice the counts. Each field is
 * "<sp>_<channel>_<day>_<counter>" under "channel_<day>". The hash is left in place between
 * passes, so the second pass reads the same counts again.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.TestSupport;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class StatSpChannelNumJobTest {

	/** The first pass inserts the summary row (SpSmsStatisticDAO), the second adds to it (SmsSpChannelDAO). */
	@Test
	public void firstPassInsertsTheSummaryAndASecondPassAddsToIt() {
		String day = FastDateFormat.getInstance("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600000L));
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		String key = "channel_" + day;
		// The day is repeated inside each field name, as well as in the key.
		String[] fields = { sp + "_42_" + day + "_sbmsucc", sp + "_42_" + day + "_sbmfail",
				sp + "_42_" + day + "_arvsucc", sp + "_42_" + day + "_arvfail" };
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset(key, fields[0], "9");
			jedis.hset(key, fields[1], "1");
			jedis.hset(key, fields[2], "6");
			jedis.hset(key, fields[3], "3");
		}
		try {
			// The second run must update the existing row rather than insert another one, which is
			// why the test expects rows.size() to be 1.
			new StatSpChannelNumJob().stat();
			new StatSpChannelNumJob().stat();
		} finally {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.hdel(key, fields);
			}
		}

		try {
			List<Map<String, Object>> rows = TestSupport.rows("select STAT_TIME, SUBMIT_TOTAL, SUBMIT_SUCC, SUBMIT_FAIL, ARRIVE_TOTAL, "
					+ "ARRIVE_SUCC, ARRIVE_FAIL from SMS_SP_CHANNEL_SUMMARY where SPID=? and CHANNELID=42", sp);
			assertEquals(1, rows.size());
			Map<String, Object> row = rows.get(0);
			assertEquals(day, row.get("STAT_TIME"));
			// Totals are derived from success plus fail: submit is 9 + 1 = 10 and arrive is 6 + 3
			// = 9. Doubled by the two passes, this gives 20,18,2 for submit and 18,12,6 for
			// arrive.
			assertEquals("20,18,2,18,12,6", row.get("SUBMIT_TOTAL") + "," + row.get("SUBMIT_SUCC") + "," + row.get("SUBMIT_FAIL") + ","
					+ row.get("ARRIVE_TOTAL") + "," + row.get("ARRIVE_SUCC") + "," + row.get("ARRIVE_FAIL"));
		} finally {
			TestSupport.update("delete from SMS_SP_CHANNEL_SUMMARY where SPID=?", sp);
		}
	}
}
