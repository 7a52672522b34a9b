/*
 * Runs StatSpGetReportNumJob over yesterday's "report_log_<yyyyMMdd>" hash and expects one
 * SMS_SP_GET_REPORT row with the SP's report count. The Redis field is deleted in a finally block
 * right after the job, and the row is deleted after the check.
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

public class StatSpGetReportNumJobTest {

	@Test
	public void yesterdaysReportCountsAreStoredPerSp() {
		// This key uses yyyyMMdd with no dashes, unlike the channel hashes.
		String day = FastDateFormat.getInstance("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24 * 3600000L));
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		try (Jedis jedis = TestSupport.redis()) {
			// The field is the SP id and the value is that SP's report count for the day.
			jedis.hset("report_log_" + day, sp, "42");
		}
		try {
			new StatSpGetReportNumJob().stat();
		} finally {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.hdel("report_log_" + day, sp);
			}
		}

		try {
			List<Map<String, Object>> rows = TestSupport.rows(
					"select date_format(STAT_TIME,'%Y%m%d') d, REPORT_NUM from SMS_SP_GET_REPORT where SPID=?", sp);
			assertEquals(1, rows.size());
			assertEquals(day, rows.get(0).get("d"));
			// The count is widened through Number because the column's driver type is not fixed.
			assertEquals(42L, ((Number) rows.get(0).get("REPORT_NUM")).longValue());
		} finally {
			TestSupport.update("delete from SMS_SP_GET_REPORT where SPID=?", sp);
		}
	}
}
