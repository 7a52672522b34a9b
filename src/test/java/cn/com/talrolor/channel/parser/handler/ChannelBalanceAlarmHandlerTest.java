/*
 * Inserts a balance-alarm row and daily submit summaries for a random channel, starts the handler
 * thread, and waits up to 15 seconds for one ALARM_LOG row per configured phone with the expanded
 * content. It then checks the logged type and objects. The config row and the Redis date key are
 * removed in finally, and the log and summary rows afterwards.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Channel balance alarm: sends since init_day leave less than alarm_left, so each phone gets a logged alarm. */
public class ChannelBalanceAlarmHandlerTest {

	@Test
	public void lowChannelBalanceIsLoggedOncePerPhone() {
		int ch = ThreadLocalRandom.current().nextInt(500000, 599999);
		String content = "channel {channelId} sent {total} of {balance}";
		// balance is 1000, alarm_left is 500, init_day is yesterday and init_value is 100. Two
		// phones are listed, separated by a comma.
		TestSupport.update("insert into channel_balance_alarm(channel_id, balance, enable, alarm_left, alarm_type, alarm_content, "
				+ "alarm_interval, alarm_times, phone, init_day, init_value) "
				+ "values(?,1000,1,'500','0',?,10,3,'13800000001,13800000002',date_sub(curdate(), interval 1 day),100)", ch, content);
		TestSupport.update("insert into sms_sp_province_summary(spid, channelid, stat_time, submit_succ, submit_fail) values('1',?,curdate(),400,300)", ch);
		TestSupport.update("insert into sms_sp_province_summary(spid, channelid, stat_time, submit_succ, submit_fail) values('1',?,date_sub(curdate(), interval 1 day),100,0)", ch);
		// before init_day: not counted
		TestSupport.update("insert into sms_sp_province_summary(spid, channelid, stat_time, submit_succ, submit_fail) values('1',?,date_sub(curdate(), interval 5 day),9000,0)", ch);
		// A total of 700 leaves 1000 - 700 = 300, below alarm_left 500, which is what triggers the
		// alarm.
		String expected = "channel " + ch + " sent 700 of 1000";

		ChannelBalanceAlarmHandler handler = new ChannelBalanceAlarmHandler();
		// Daemon, so the never-ending thread cannot keep the JVM alive after the tests.
		handler.setDaemon(true);
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows(
					"select 1 from ALARM_LOG where ALARM_CONTENT=?", expected).size() == 2, 15000));
		} finally {
			// the handler loops for ever; without its row it finds nothing on later passes
			TestSupport.update("delete from channel_balance_alarm where channel_id=?", ch);
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("bl_alarm_date_" + ch);
			}
		}
		List<Map<String, Object>> logs = TestSupport.rows(
				"select ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_OBJECT from ALARM_LOG where ALARM_CONTENT=? order by ALARM_OBJECT", expected);
		assertEquals("5", logs.get(0).get("ALARM_TYPE"));
		assertEquals("1", logs.get(0).get("ALARM_OBJECT_TYPE"));
		assertEquals("13800000001", logs.get(0).get("ALARM_OBJECT"));
		assertEquals("13800000002", logs.get(1).get("ALARM_OBJECT"));
		TestSupport.update("delete from ALARM_LOG where ALARM_CONTENT=?", expected);
		TestSupport.update("delete from sms_sp_province_summary where channelid=?", ch);
	}
}
