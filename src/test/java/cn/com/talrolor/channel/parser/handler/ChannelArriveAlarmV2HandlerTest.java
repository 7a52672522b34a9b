/*
 * Seeds per-minute Redis counters for a made-up channel, builds a config that checks only the
 * arrive-success rate, starts the handler thread and polls alarm_log for up to 10 seconds. The
 * poll looks for an alarm whose content carries the channel marker, then checks the expanded text,
 * phone and object type. The thread is stopped and the matching alarm_log messages are consumed in
 * finally, even when the checks fail.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ChannelArriveAlarmV2HandlerTest {

	@Test
	public void lowArriveRateOfTheChannelRaisesAnAlarmOnAlarmLog() {
		String ch = String.valueOf(800000 + System.nanoTime() % 100000);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		long now = System.currentTimeMillis();
		try (Jedis jedis = TestSupport.redis()) {
			// current and next minute, so a minute change before the scan does not matter
			for (long t : new long[] { now, now + 60000 }) {
				String min = fmt.format(new Date(t));
				// Each key expires after 600 seconds, so no cleanup is needed. The counts are 10
				// sent, 4 arrived, 2 failed.
				jedis.setex("cha_ss_" + ch + "_" + min, 600, "10");
				jedis.setex("cha_as_" + ch + "_" + min, 600, "4");
				jedis.setex("cha_af_" + ch + "_" + min, 600, "2");
			}
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put("channelid", ch);
		config.put("arrive_succ_ratetime", "1");
		// 4 of 10 is 40 percent, below the 90 set here, so an alarm is raised. {arrivePercent}
		// becomes 40% and {allnumber} becomes 10.
		config.put("arrive_succ_rate", "90");
		config.put("submit_succ_ratetime", "0");
		config.put("receipt_rate_time", "0");
		config.put("delay_time", "0");
		config.put("alarm_interval_time", "1");
		config.put("alarm_type", "1");
		config.put("alarm_content", "ch" + ch + " arrive {arrivePercent} of {allnumber}");
		config.put("phone", "13800000009");

		ChannelArriveAlarmV2Handler handler = new ChannelArriveAlarmV2Handler(config);
		// The loop flag must be true before start, or the thread has no pass to run.
		handler.setRuning(true);
		handler.start();
		try {
			// A one-element array lets the polling lambda hand the matched message back.
			String[] found = new String[1];
			assertTrue(TestSupport.await(() -> {
				try (Jedis jedis = TestSupport.redis()) {
					List<String> alarms = jedis.lrange("alarm_log", 0, -1);
					for (String a : alarms) {
						if (a.contains("ch" + ch + " ")) {
							found[0] = a;
							return true;
						}
					}
				}
				return false;
			}, 10000));
			JSONObject alarm = JSONObject.parseObject(found[0]);
			assertTrue(alarm.getString("alarmContent").startsWith("ch" + ch + " arrive 40% of 10"));
			assertEquals("13800000009", alarm.getString("alarmMdn"));
			assertEquals("1", alarm.getString("alarmObjectType"));
		} finally {
			handler.setRuning(false);
			AuditAndAlarmHandlersTest.alarms("ch" + ch + " ");
		}
	}
}
