/*
 * Runs one StatSpAlarmNumJob pass over yesterday's Redis hashes and checks the single
 * SMS_SP_SEND_NUM row it writes for the SP. Submit counters come from "channel_<day>" and arrive
 * counters from "channel_alarm_<day>". In both, the field is "<sp>_<paId>_<counter>". The Redis
 * fields are removed in a finally block right after the job, and the table row is removed after
 * the assertions.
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

public class StatSpAlarmNumJobTest {

	@Test
	public void yesterdaysSubmitAndAlarmHashesBecomeOneRowPerSpAndChannel() {
		// Yesterday is formatted as yyyy-MM-dd because that is the suffix of both hash keys the
		// job reads.
		String day = FastDateFormat.getInstance("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600000L));
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		try (Jedis jedis = TestSupport.redis()) {
			// The middle part of the field, 31, is the value expected back in PA_ID.
			jedis.hset("channel_" + day, sp + "_31_sbmtotal", "10");
			jedis.hset("channel_" + day, sp + "_31_sbmsucc", "8");
			jedis.hset("channel_" + day, sp + "_31_sbmfail", "2");
			jedis.hset("channel_alarm_" + day, sp + "_31_arvtotal", "8");
			jedis.hset("channel_alarm_" + day, sp + "_31_arvsucc", "7");
			jedis.hset("channel_alarm_" + day, sp + "_31_arvfail", "1");
		}
		try {
			new StatSpAlarmNumJob().stat();
		} finally {
			// The fields are removed whether or not stat() throws, so a failed run leaves no
			// counters for later runs.
			try (Jedis jedis = TestSupport.redis()) {
				jedis.hdel("channel_" + day, sp + "_31_sbmtotal", sp + "_31_sbmsucc", sp + "_31_sbmfail");
				jedis.hdel("channel_alarm_" + day, sp + "_31_arvtotal", sp + "_31_arvsucc", sp + "_31_arvfail");
			}
		}

		try {
			// STAT_TIME is formatted in SQL so that it compares as a plain string with the Redis
			// day.
			List<Map<String, Object>> rows = TestSupport.rows("select date_format(STAT_TIME,'%Y-%m-%d') d, PA_ID, SUBMIT_TOTAL, SUBMIT_SUCC, "
					+ "SUBMIT_FAIL, ARRIVE_TOTAL, ARRIVE_SUCC, ARRIVE_FAIL from SMS_SP_SEND_NUM where SPID=?", sp);
			assertEquals(1, rows.size());
			Map<String, Object> row = rows.get(0);
			assertEquals(day, row.get("d"));
			assertEquals(31, ((Number) row.get("PA_ID")).intValue());
			// Joining the six columns into one string checks them all at once, whatever numeric
			// type the driver returns.
			assertEquals("10,8,2,8,7,1", row.get("SUBMIT_TOTAL") + "," + row.get("SUBMIT_SUCC") + "," + row.get("SUBMIT_FAIL") + ","
					+ row.get("ARRIVE_TOTAL") + "," + row.get("ARRIVE_SUCC") + "," + row.get("ARRIVE_FAIL"));
		} finally {
			TestSupport.update("delete from SMS_SP_SEND_NUM where SPID=?", sp);
		}
	}
}
