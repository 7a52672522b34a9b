/*
 * Runs each alarm monitor parser for one reload pass and checks what that pass produces. The pass
 * reads seeded MySQL config rows, Redis per-minute counters and queue lengths. The tests check the
 * resulting alarm_log messages, ALARM_LOG rows, test sends or mails. The counters helper writes
 * yyyyMMddHHmm keys for two adjacent minutes and records every key so finally can delete them. The
 * alarms helper pulls matching messages off the shared alarm_log list, so one pass's output is not
 * counted again later. Cleanup deletes config rows before calling the parser's refresh again, so
 * that pass runs with no config for the test's SP or channel.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The alarm monitors started in RedisMain's non-slave block: each reload pass reads its config,
 * keeps one handler per SP or channel, and the handlers turn counters, rows and backlogs into
 * alarm_log messages (or ALARM_LOG rows and test sends).
 */
public class AlarmParsersTest {

	/**
	 * Six-digit random SP or channel ids in [100000, 999999) keep each test's rows and keys apart
	 * from other data.
	 */
	private static int n() {
		return ThreadLocalRandom.current().nextInt(100000, 999999);
	}

	/**
	 * Formats now plus offset minutes as yyyyMMddHHmm, the suffix of the per-minute counter keys;
	 * offset -1 gives the previous minute.
	 */
	private static String minute(int offset) {
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + offset * 60000L));
	}

	/** Sets the counter for this minute and the next, so a minute change during the test still finds it. */
	private static void counters(String prefix, int from, String value, List<String> keys) {
		// Example: at 12:34 with from -1, this writes the keys ending 1233 and 1234, each with a
		// 300 second expiry, and adds both to keys.
		try (Jedis jedis = TestSupport.redis()) {
			for (int i = from; i <= from + 1; i++) {
				jedis.setex(prefix + minute(i), 300, value);
				keys.add(prefix + minute(i));
			}
		}
	}

	private static void del(List<String> keys) {
		try (Jedis jedis = TestSupport.redis()) {
			for (String key : keys) {
				jedis.del(key);
			}
		}
	}

	/** Removes and returns the alarm_log messages that contain the marker. */
	private static List<JSONObject> alarms(String marker) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try (Jedis jedis = TestSupport.redis()) {
			// Reads the whole list (0 to -1) and removes each match with lrem count 0, which
			// deletes every copy of that exact message.
			for (String m : jedis.lrange("alarm_log", 0, -1)) {
				if (m.contains(marker)) {
					found.add(JSONObject.parseObject(m));
					jedis.lrem("alarm_log", 0, m);
				}
			}
		}
		return found;
	}

	@Test
	public void apiSubmitRateBelowTheThresholdAlarms() {
		int sp = n();
		List<String> keys = new ArrayList<String>();
		// The success-rate threshold is 90; the placeholders {submitPercent} and {allnumber} in
		// the template are filled in by the parser.
		TestSupport.update("insert into alarm_sp_api(sp_id,alarm_content,submit_succ_ratetime,submit_succ_rate,alarm_type,phone,alarm_flag)"
				+ " values(?,?,1,90,'1','13800005555',1)", sp, "api" + sp + " 成功率{submitPercent} 总{allnumber}");
		// Success 1 and failure 9 give 1 / (1 + 9) = 10% of a total of 10, below the threshold of
		// 90; the expected '10%' and '10' confirm this.
		counters("sapi_ss_" + sp + "_", -1, "1", keys);
		counters("sapi_sf_" + sp + "_", -1, "9", keys);
		try {
			// The pass runs synchronously, so the message is checked right after it with no
			// waiting.
			new SpApiSmsMonitorAlarmParser().refreshThreadPool();
			List<JSONObject> sent = alarms("api" + sp + " ");
			assertEquals(1, sent.size());
			assertEquals("api" + sp + " 成功率10% 总10", sent.get(0).getString("alarmContent"));
			assertEquals("13800005555", sent.get(0).getString("alarmMdn"));
		} finally {
			TestSupport.update("delete from alarm_sp_api where sp_id=?", sp);
			del(keys);
		}
	}

	@Test
	public void spSubmitRateBelowTheThresholdAlarmsWithItsDimension() {
		int sp = n();
		List<String> keys = new ArrayList<String>();
		TestSupport.update("insert into alarm_sp_arrive(sp_id,alarm_type,alarm_interval_time,alarm_content,submit_succ_rateTtme,submit_succ_rate,phone,delay_time,alarm_flag)"
				+ " values(?,'1',1,?,1,90,'13800006666',0,1)", sp, "sp" + sp + " 提交{submitPercent} 全天{allPercent}");
		// Today's summary row has 5 arrived out of 10, giving the 50% that fills {allPercent}.
		TestSupport.update("insert into SMS_SP_SUMMARY(SPID,STAT_TIME,ALLNUMBER,ARRIVE_SUCC) values(?,CURDATE(),10,5)", sp);
		// Offset 0 covers the current and next minute. The submit rate is again 1 / (1 + 9) = 10%,
		// and the expected content ends with the suffix naming the submit-success-rate dimension.
		counters("sp_all_" + sp + "_", 0, "10", keys);
		counters("sp_ss_" + sp + "_", 0, "1", keys);
		counters("sp_sf_" + sp + "_", 0, "9", keys);
		try {
			new SpSmsArriveAlarmParser().refreshThreadPool();
			List<JSONObject> sent = alarms("sp" + sp + " ");
			assertEquals(1, sent.size());
			assertEquals("sp" + sp + " 提交10% 全天50% -- 来自提交成功率维度的告警", sent.get(0).getString("alarmContent"));
		} finally {
			TestSupport.update("delete from alarm_sp_arrive where sp_id=?", sp);
			TestSupport.update("delete from SMS_SP_SUMMARY where SPID=?", sp);
			del(keys);
		}
	}

	@Test
	public void deliveryUnderTenSecondsBelowTheRateAlarmsWithTheStatRows() {
		int sp = n();
		TestSupport.update("insert into alarm_delay_ratio(alarm_flag,sp_id,alarm_type,alarm_content,phone,ten_arrive_succ,ten_scan_time,min_num,delay_time)"
				+ " values(1,?,'1',?,'13800007777',90,5,0,0)", sp, "delay" + sp + " 总{allnumber} 10s内{reportnumber}={reportPercent}");
		// The stat row is two minutes old. five_less 10 plus ten_less 10 gives 20 of all_number
		// 100, which is 20%, under the ten_arrive_succ threshold of 90, as in the expected
		// '10s内20=20%'.
		TestSupport.update("insert into sms_sp_delay_ratio(SPID,CREATETIME,CHANNELID,five_less,ten_less,ten_to_twenty,twenty_to_thirty,thirty_to_sisty,"
				+ "all_number,submit_fail,arrive_succ,arrive_fail) values(?,DATE_SUB(NOW(),INTERVAL 2 MINUTE),'5',10,10,30,0,0,100,0,60,0)", sp);
		Object rowId = TestSupport.rows("select id from sms_sp_delay_ratio where SPID=?", sp).get(0).get("id");
		try {
			SpDelayAlarmParser parser = new SpDelayAlarmParser();
			// Four passes must emit nothing and the fifth exactly one alarm; the config sets
			// ten_scan_time to 5. Each check also drains anything emitted so far.
			for (int i = 0; i < 5; i++) {
				assertEquals(0, alarms("delay" + sp + " ").size());
				parser.refreshThreadPool();
			}
			List<JSONObject> sent = alarms("delay" + sp + " ");
			assertEquals(1, sent.size());
			assertEquals("小于10s告警,delay" + sp + " 总100 10s内20=20%", sent.get(0).getString("alarmContent"));
			assertEquals("4", sent.get(0).getString("alarmType"));
			// alarmIds carries the id of the stat row behind the alarm.
			assertEquals(String.valueOf(rowId), sent.get(0).getString("alarmIds"));
		} finally {
			TestSupport.update("delete from alarm_delay_ratio where sp_id=?", sp);
			TestSupport.update("delete from sms_sp_delay_ratio where SPID=?", sp);
		}
	}

	@Test
	public void channelBacklogAtTheThresholdMarksTheChannelAndAlarmsOnce() {
		int ch = n();
		// The backlog threshold is 2; channel_alarm_config supplies the recipient phone.
		TestSupport.update("insert into alarm_channel_queue_size(channel_id,alarm_queue_size,alarm_object_type,alarm_interval_time,alarm_content,alarm_flag,data_scan_time)"
				+ " values(?,2,'1',30,?,1,'10')", ch, "ch" + ch + " 积压{num}");
		TestSupport.update("insert into channel_alarm_config(channelid,phone) values(?,'13800008888')", ch);
		ChannelOverStockAlarmParser parser = new ChannelOverStockAlarmParser();
		try (Jedis jedis = TestSupport.redis()) {
			// One entry in db 3's pm_ list plus one in db 0's channel_hy_ list make the backlog of
			// 2 in the expected '积压2', which reaches the threshold.
			jedis.select(3);
			jedis.lpush("pm_" + ch, "a");
			jedis.select(0);
			jedis.lpush("channel_hy_" + ch, "b");
			parser.refereshThreadPool();
			List<JSONObject> sent = new ArrayList<JSONObject>();
			// Each poll moves newly found messages into sent. addAll is false when a poll finds
			// nothing, so the condition holds only once both the alarm and the status message have
			// been collected.
			assertTrue(TestSupport.await(() -> sent.addAll(alarms("\"channelId\":\"" + ch + "\"")) && sent.size() == 2, 10000));
			// The alarm is whichever message has msgType '1'. XOR with 1 turns its index 0 into 1,
			// or 1 into 0, which picks out the other, status message.
			JSONObject alarm = sent.get("1".equals(sent.get(0).getString("msgType")) ? 0 : 1), status = sent.get(sent.indexOf(alarm) ^ 1);
			assertEquals("ch" + ch + " 积压2", alarm.getString("alarmContent"));
			assertEquals("13800008888", alarm.getString("alarmMdn"));
			assertEquals("queue_size_status", status.getString("dbColName"));
			assertEquals("1", status.getString("status"));
		} finally {
			TestSupport.update("delete from alarm_channel_queue_size where channel_id=?", ch);
			TestSupport.update("delete from channel_alarm_config where channelid=?", ch);
			// Runs a pass after the config rows are gone and before the Redis keys are deleted;
			// over_stack_<ch> is deleted along with the list keys.
			parser.refereshThreadPool();
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("channel_hy_" + ch, "over_stack_" + ch);
				jedis.select(3);
				jedis.del("pm_" + ch);
			}
		}
	}

	private static boolean jedisExists(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			return jedis.exists(key);
		}
	}

	@Test
	public void reduceCheckSendsTestSmsAtItsScanTimeAndRecordsTheTask() {
		int ch = n();
		// scan_time lists the current and the next HH:mm, so the send still falls due if the
		// minute changes during the test.
		String now = new SimpleDateFormat("HH:mm").format(new Date()), next = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 60000));
		// The channel's mobile_prefix is expected back as the callMdn of the test SMS.
		TestSupport.update("insert into sms_send_channel_info(id,status,is_support_mobile,mobile_prefix) values(?,1,1,?)", ch, "1069" + ch);
		TestSupport.update("insert into channel_reduce_config(test_content,scan_time,open_flag,null_phone_cmcc,delay_time,alarm_content,mobile_flag,"
				+ "mobile_channel_id,mobile_error_code,mobile_limit,mibilePullChannel) values(?,?,1,'13800000001',60,'扣量',1,?,'MK:0001',5,?)",
				"测试" + ch, now + "," + next, ch, ch);
		ChannelReduceAlarmParser parser = new ChannelReduceAlarmParser();
		try {
			parser.refereshThreadPool();
			// Waits for the task record; the test SMS itself is then read from the channel's pm_
			// list in db 3.
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from channel_reduce_record where channelid=?", ch).isEmpty(), 10000));
			Map<String, Object> record = TestSupport.rows("select * from channel_reduce_record where channelid=?", ch).get(0);
			assertEquals(1, ((Number) record.get("type")).intValue());
			try (Jedis jedis = TestSupport.redis()) {
				jedis.select(3);
				JSONObject sent = JSONObject.parseObject(jedis.rpop("pm_" + ch));
				assertEquals("13800000001", sent.getString("mdn"));
				assertEquals("测试" + ch, sent.getString("content"));
				assertEquals("1069" + ch, sent.getString("callMdn"));
				// The task id in the record must equal the one in the queued message, tying the
				// send to its record.
				assertEquals(record.get("taskid"), sent.getString("taskId"));
				// spId must be the test_sp setting, or '1' when that setting is unset.
				assertEquals(SystemMessage.getString("test_sp", "1"), sent.getString("spId"));
			}
		} finally {
			// Switches the check off and runs a pass before the config row is deleted.
			TestSupport.update("update channel_reduce_config set open_flag=0 where mobile_channel_id=?", ch);
			parser.refereshThreadPool();
			TestSupport.update("delete from channel_reduce_config where mobile_channel_id=?", ch);
			TestSupport.update("delete from channel_reduce_record where channelid=?", ch);
			TestSupport.update("delete from sms_send_channel_info where id=?", ch);
		}
	}

	@Test
	public void spBalanceBelowItsAlarmNumberIsMailedUnderTheSubjectOfTheSettings() throws Exception {
		int sp = n();
		String receiver = "sp-" + sp + "@sms.local";
		TestSupport.update("insert into sms_sp_info(id,sp_name,status) values(?,?,1)", sp, "余额" + sp);
		// 3 messages left against an alarm number of 100 triggers the mail; its body names the SP
		// by sp_name along with the count 3.
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num) values(?,3)", sp);
		TestSupport.update("insert into sms_sp_alarm_info(alarmnumber,email,mdn,spid,scan_time) values(100,?,'13800009999',?,60)", receiver, String.valueOf(sp));
		SpRemainAlarmParser parser = new SpRemainAlarmParser();
		try {
			parser.refereshThreadPool();
			// Waits up to 10 seconds for mail sent to this SP's unique receiver address.
			List<MimeMessage> mails = StubSupport.awaitMails(receiver, 10000);
			assertEquals(1, mails.size());
			assertEquals("余额提醒", mails.get(0).getSubject());
			assertTrue(String.valueOf(mails.get(0).getContent()).contains("余额" + sp + "的剩余条数为3"));
		} finally {
			TestSupport.update("delete from sms_sp_alarm_info where spid=?", String.valueOf(sp));
			parser.refereshThreadPool();
			TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
			TestSupport.update("delete from sms_sp_info where id=?", sp);
		}
	}

	@Test
	public void internationalBalanceBelowItsLimitIsAlarmedAndLoggedOncePerHour() {
		int sp = n();
		TestSupport.update("insert into sms_sp_info(id,sp_name,status) values(?,?,1)", sp, "国际" + sp);
		// Money 5 is below the number 100 in inter_sp_alarm_info, so an ALARM_LOG row is expected,
		// found by the SP name in its content.
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,5)", sp);
		TestSupport.update("insert into inter_sp_alarm_info(name,mdn,spid,number,scan_time,status) values('n','13800009999',?,100,60,0)", sp);
		InterRemainAlarmParser parser = new InterRemainAlarmParser();
		try {
			parser.refreshThreadPool();
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from ALARM_LOG where ALARM_CONTENT like ?", "%国际" + sp + "%").isEmpty(), 10000));
			Map<String, Object> row = TestSupport.rows("select * from ALARM_LOG where ALARM_CONTENT like ?", "%国际" + sp + "%").get(0);
			assertEquals("5", row.get("ALARM_TYPE"));
			assertEquals("1", row.get("ALARM_OBJECT_TYPE"));
			assertEquals("13800009999", row.get("ALARM_OBJECT"));
			assertTrue(((String) row.get("ALARM_CONTENT")).contains("国际" + sp + "的国际余额低于100"));
			try (Jedis jedis = TestSupport.redis()) {
				// The flag alarmInter_<sp> must be '1' with more than 3500 seconds left, close to
				// the hour in the test's once-per-hour rule.
				assertEquals("1", jedis.get("alarmInter_" + sp));
				assertTrue(jedis.ttl("alarmInter_" + sp) > 3500);
			}
		} finally {
			TestSupport.update("delete from inter_sp_alarm_info where spid=?", sp);
			parser.refreshThreadPool();
			TestSupport.update("delete from ALARM_LOG where ALARM_CONTENT like ?", "%国际" + sp + "%");
			TestSupport.update("delete from sms_sp_money where spid=?", sp);
			TestSupport.update("delete from sms_sp_info where id=?", sp);
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("alarmInter_" + sp);
			}
		}
	}

	@Test
	public void sendCountOverItsBaseAlarmsFromTheFileConfig() throws Exception {
		String sp = String.valueOf(n());
		List<String> keys = new ArrayList<String>();
		// The config file is sync_file_path/send_count_alarm/send_count_alarm; its old bytes are
		// kept so finally can put them back.
		File dir = new File(SystemMessage.getString("sync_file_path"), "send_count_alarm");
		dir.mkdirs();
		File file = new File(dir, "send_count_alarm");
		byte[] old = TestSupport.read(file);
		// One JSON line per config. countBase 100 plus countIncr 0 is the limit the counter has to
		// pass, and the template fills {configName}, {spId} and {overCount}.
		Files.write(file.toPath(), ("{\"spId\":\"" + sp + "\",\"configName\":\"量控" + sp + "\",\"delayTime\":\"1\",\"countBase\":100,"
				+ "\"countIncr\":0,\"alarmType\":\"1\",\"alarmPhone\":\"13800004444\",\"alarmSleep\":\"5\",\"alarmContent\":\"{configName}:{spId} 已发{overCount}条\"}\n")
				.getBytes(StandardCharsets.UTF_8));
		SendCountStrategyConfigHandler config = SendCountStrategyConfigHandler.getInstance();
		// Loads the file into the singleton before the parser pass reads its configs.
		config.process();
		// A counter of 150 for the previous and current minute exceeds the base of 100, so the
		// expected text reports 150.
		counters("sendCountSt_" + sp + "_", -1, "150", keys);
		keys.add("sendCountAlarm_" + sp);
		SendCountStrategyConfigMonitorParser parser = new SendCountStrategyConfigMonitorParser();
		try {
			parser.refreshThreadPool();
			// sendCountAlarm_<sp> appears once the alarm is raised; it is also in keys, so cleanup
			// removes it.
			assertTrue(TestSupport.await(() -> jedisExists("sendCountAlarm_" + sp), 10000));
			List<JSONObject> sent = alarms("量控" + sp + ":");
			assertEquals(1, sent.size());
			assertEquals("量控" + sp + ":" + sp + " 已发150条", sent.get(0).getString("alarmContent"));
			assertEquals("20", sent.get(0).getString("alarmType"));
			assertEquals("13800004444", sent.get(0).getString("alarmMdn"));
		} finally {
			TestSupport.restore(file, old);
			config.process();
			// After the file is restored and reprocessed, the SP is also taken out of the
			// singleton's map, so the following pass has no config for it.
			config.getConfigs().remove(sp);
			parser.refreshThreadPool();
			del(keys);
		}
	}
}
