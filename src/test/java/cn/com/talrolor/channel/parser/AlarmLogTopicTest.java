/*
 * Drives the alarm_log Redis topic end to end. Each test seeds MySQL rows, starts a
 * RedisMqConsumer on the list and pushes one JSON message with lpush. It then polls the database
 * for up to 15 seconds until the consumer's effect shows. The consumer is closed in finally before
 * the later assertions and cleanup, and random ids keep each test's rows apart from other data.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The alarm_log topic: alarms are logged to ALARM_LOG, status messages update the channel. */
public class AlarmLogTopicTest {

	private static void push(JSONObject msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("alarm_log", msg.toJSONString());
		}
	}

	@Test
	public void delayAlarmIsLoggedPerTypeWithDefaultMdnsAndLinkedToItsDelayRows() {
		// A seven-digit random suffix makes both the MDN and the alarm content unique, so queries
		// by content match only this test's rows.
		long n = ThreadLocalRandom.current().nextLong(1000000L, 9999999L);
		String mdn = "1390" + n;
		String content = "delay alarm " + n;
		// Registers the MDN as an alarm recipient; the message carries no phone, and the test
		// expects this MDN inside the comma-separated ALARM_OBJECT of the type 1 row.
		TestSupport.update("insert into alarm_mdn(mdn) values(?)", mdn);
		JSONObject msg = new JSONObject();
		msg.put("msgType", "1");
		msg.put("alarmType", "4");
		// Two object types, so two ALARM_LOG rows are expected, each linked to an alarm_log_delay
		// row that carries the alarmIds "7,8".
		msg.put("alarmObjectType", "1,3");
		msg.put("alarmContent", content);
		msg.put("alarmIds", "7,8");

		RedisMqConsumer consumer = new RedisMqConsumer("alarm_log");
		try {
			push(msg);
			// The join matches only after the consumer has written both a log row and its delay
			// row, so waiting for two matches waits for both writes of both types.
			assertTrue(TestSupport.await(() -> TestSupport.rows(
					"select 1 from alarm_log_delay d join ALARM_LOG a on a.ID=d.alarm_log_id where a.ALARM_CONTENT=?",
					content).size() == 2, 15000));
		} finally {
			consumer.close();
			TestSupport.update("delete from alarm_mdn where mdn=?", mdn);
		}

		List<Map<String, Object>> logs = TestSupport.rows(
				"select ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_OBJECT, ALARM_TIME from ALARM_LOG where ALARM_CONTENT=? order by ALARM_OBJECT_TYPE",
				content);
		assertEquals(2, logs.size());
		assertEquals("4", logs.get(0).get("ALARM_TYPE"));
		assertEquals("1", logs.get(0).get("ALARM_OBJECT_TYPE"));
		// Wrapping both sides in commas makes the check match the whole MDN as one list entry, not
		// part of a longer number.
		assertTrue(("," + logs.get(0).get("ALARM_OBJECT") + ",").contains("," + mdn + ","));
		assertEquals("3", logs.get(1).get("ALARM_OBJECT_TYPE"));
		assertEquals("推送告警机器人", logs.get(1).get("ALARM_OBJECT"));
		assertTrue(logs.get(0).get("ALARM_TIME") != null);
		assertEquals(2, TestSupport.rows("select 1 from alarm_log_delay d join ALARM_LOG a on a.ID=d.alarm_log_id "
				+ "where a.ALARM_CONTENT=? and d.alarm_ids='7,8'", content).size());
		// Delay rows are deleted first, through the join, while the ALARM_LOG rows they reference
		// still exist to match on content.
		TestSupport.update("delete d from alarm_log_delay d join ALARM_LOG a on a.ID=d.alarm_log_id where a.ALARM_CONTENT=?", content);
		TestSupport.update("delete from ALARM_LOG where ALARM_CONTENT=?", content);
	}

	@Test
	public void statusMessageUpdatesTheChannelColumn() {
		int channelId = ThreadLocalRandom.current().nextInt(900000, 999999);
		// Starts the column at '0', so a value of '1' can only come from the status message.
		TestSupport.update("insert into sms_send_channel_info(id, queue_size_status) values(?, '0')", channelId);
		JSONObject msg = new JSONObject();
		msg.put("msgType", "0");
		msg.put("dbColName", "queue_size_status");
		msg.put("channelId", String.valueOf(channelId));
		msg.put("status", "1");

		RedisMqConsumer consumer = new RedisMqConsumer("alarm_log");
		try {
			push(msg);
			assertTrue(TestSupport.await(() -> "1".equals(TestSupport.rows(
					"select queue_size_status from sms_send_channel_info where id=?", channelId)
					.get(0).get("queue_size_status")), 15000));
		} finally {
			consumer.close();
			TestSupport.update("delete from sms_send_channel_info where id=?", channelId);
		}
	}
}
