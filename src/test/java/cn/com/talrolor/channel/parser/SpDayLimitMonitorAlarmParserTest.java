/*
 * Checks that a day-limit alarm with alarm_interval_time 2 reaches alarm_log only on the second
 * call to refreshThreadPool. The SP's daily DaySendLimitAlert flag is set in Redis for the whole
 * run.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.TestSupport;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Day-limit alarm: a refresh with an unchanged interval keeps the SP's handler (entries compare
 * by interval), so an interval of 2 fires on the second refresh.
 */
public class SpDayLimitMonitorAlarmParserTest {

	/**
	 * Counts and removes matching alarm_log entries, so each call sees only alarms raised since
	 * the previous call.
	 */
	private static int alarmsWith(String content) {
		int n = 0;
		try (Jedis jedis = TestSupport.redis()) {
			for (String m : jedis.lrange("alarm_log", 0, -1)) {
				if (m.contains(content)) {
					n++;
					jedis.lrem("alarm_log", 0, m);
				}
			}
		}
		return n;
	}

	@Test
	public void intervalOfTwoFiresOnTheSecondRefresh() {
		long sp = ThreadLocalRandom.current().nextLong(100000, 199999);
		String content = "day limit reached " + sp;
		// The flag key is DaySendLimitAlert:<sp>:<today as yyyyMMdd>, set for 300 s and deleted in
		// finally.
		String flag = "DaySendLimitAlert:" + sp + ":" + FastDateFormat.getInstance("yyyyMMdd").format(new Date());
		TestSupport.update("insert into alarm_day_limit(sp_id, alarm_content, alarm_type, alarm_interval_time, phone, alarm_flag) "
				+ "values(?,?,'1',2,'13800000000',1)", sp, content);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.setex(flag, 300, "1");
		}
		try {
			SpDayLimitMonitorAlarmParser parser = new SpDayLimitMonitorAlarmParser();
			parser.refreshThreadPool();
			// No alarm after the first refresh.
			assertEquals(0, alarmsWith(content));
			parser.refreshThreadPool();
			assertEquals(1, alarmsWith(content));
		} finally {
			TestSupport.update("delete from alarm_day_limit where sp_id=?", sp);
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del(flag);
			}
		}
	}
}
