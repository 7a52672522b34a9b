/*
 * Integration tests that seed database rows and Redis entries keyed by a random number, drive a
 * handler, then poll tables, files and the alarm_log Redis list for the outcome and delete what
 * they seeded. Each content-modify test inserts two rows: one whose new text keeps the billing
 * segment count and one padded with 70 extra characters. The first must be applied and the second
 * rejected with a remark. Handler threads are stopped in finally blocks, and the contract test
 * also restores the default time zone there. alarms() is shared with other test classes so they
 * can consume the alarm_log messages they caused, leaving none behind for later runs.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.ArriveInsertLogParser;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Content-modification handlers of the audit tables, and the handlers that raise alarms or drop sign
 * extensions from outside input: contract expiry, channel error codes of failed reports, auto sign removal.
 */
public class AuditAndAlarmHandlersTest {

	/**
	 * Returns a random value from 100000 to 999998, since the upper bound of nextInt is exclusive.
	 * It is used to build SP ids, contents and keys so that rows from one run never match another
	 * run's queries.
	 */
	private static int n() {
		return ThreadLocalRandom.current().nextInt(100000, 999999);
	}

	/** Removes and returns the alarm_log messages that contain the marker. */
	static List<JSONObject> alarms(String marker) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try (Jedis jedis = TestSupport.redis()) {
			// lrange with 0 and -1 reads the whole list. lrem with count 0 then deletes every copy
			// of that exact message, so a matched alarm cannot be counted again.
			for (String m : jedis.lrange("alarm_log", 0, -1)) {
				if (m.contains(marker)) {
					found.add(JSONObject.parseObject(m));
					jedis.lrem("alarm_log", 0, m);
				}
			}
		}
		return found;
	}

	private static Map<String, Object> modifyRow(String src) {
		// get(0) throws if no row matches. Each src_content carries n, so at most one row per run
		// is expected.
		return TestSupport.rows("select * from sms_audit_content_modify where src_content=?", src).get(0);
	}

	@Test
	public void apiAuditContentIsReplacedWithItsNewSignOnlyWhenTheSegmentCountIsKept() {
		int n = n();
		// same differs from src only in the sign's character, so its length and segment count are
		// unchanged. longer appends 70 copies of one character to src and is expected to change
		// the count.
		String sp = String.valueOf(n), src = "【甲】验证码" + n, same = "【乙】验证码" + n, longer = src + String.join("", java.util.Collections.nCopies(70, "长"));
		// Both rows share spids=sp, so the wait below can count them together.
		String insert = "insert into sms_audit_content_modify(src_content,mobile_content,content_type,spids,otype,status,source_type) values(?,?,'0',?,'2',1,0)";
		TestSupport.update(insert, src, same, sp);
		TestSupport.update(insert, src + "x", longer, sp);
		// The task's content equals src, the source text of the first modify row.
		TestSupport.update("insert into sms_api_audit_task(id,sp_id,content,otype,status) values(?,?,?,'2',1)", "M" + n, sp, src);
		ModifyAuditTaskHandler handler = new ModifyAuditTaskHandler();
		handler.start();
		try {
			// Status 3 is reached by both rows whether accepted or rejected. Waiting for a count
			// of 2 means the handler has finished both, polled for up to 15 seconds.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_audit_content_modify where spids=? and status=3", sp).size() == 2, 15000));
		} finally {
			// Clears the loop flag even when the wait fails, so the thread does not keep running
			// into other tests. The setter is spelled setRuning for this handler.
			handler.setRuning(false);
		}
		Map<String, Object> task = TestSupport.rows("select content,sign from sms_api_audit_task where id=?", "M" + n).get(0);
		assertEquals(same, task.get("content"));
		// The sign is the bracketed prefix of the new content same.
		assertEquals("【乙】", task.get("sign"));
		assertEquals(1L, ((Number) modifyRow(src).get("donenum")).longValue());
		Map<String, Object> rejected = modifyRow(src + "x");
		// The padded row changes no task and keeps the segment-mismatch text in remark.
		assertEquals(0L, ((Number) rejected.get("donenum")).longValue());
		assertTrue(((String) rejected.get("remark")).contains("计费条数不一致"));
		TestSupport.update("delete from sms_audit_content_modify where spids=?", sp);
		TestSupport.update("delete from sms_api_audit_task where id=?", "M" + n);
	}

	/** Writes the task's mobile send file and runs the handler until the task's modify row is done. */
	private static File runPlatformTask(String sp, long taskId, String... lines) throws Exception {
		// The path is sendObject_path + /sendObject/<sp>/task_<sp>_<taskId>_2. Each line is
		// MDN=<number>, a tab, then COUNT=<content>.
		File dir = new File(SystemMessage.getString("sendObject_path") + "/sendObject/" + sp);
		dir.mkdirs();
		File file = new File(dir, "task_" + sp + "_" + taskId + "_2");
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		ModifyAuditPlatformTaskHandler handler = new ModifyAuditPlatformTaskHandler();
		handler.start();
		try {
			// Only the row for this taskId is awaited. The rejected row under taskId + 1 is
			// checked by the caller.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_audit_content_modify where task_id=? and status=3", taskId).size() == 1, 15000));
		} finally {
			// This handler's setter is setRunning, with two n's, unlike the API handler's
			// setRuning.
			handler.setRunning(false);
		}
		return file;
	}

	/**
	 * Removes only what is keyed by taskId. Callers delete the taskId + 1 row themselves.
	 */
	private static void deletePlatformTask(File file, long taskId) {
		file.delete();
		TestSupport.update("delete from sms_audit_content_modify where task_id=?", taskId);
		TestSupport.update("delete from sms_send_audit_task where ID=?", taskId);
		TestSupport.update("delete from sms_send_task where id=?", taskId);
	}

	@Test
	public void platformTaskContentIsReplacedInTablesAndInTheTaskFileOnlyWhenTheCarrierTextKeepsTheSegmentCount() throws Exception {
		int n = n();
		// 7000000000 + n is beyond int range, so the task id is a long.
		long taskId = 7000000000L + n;
		String sp = String.valueOf(n), src = "【甲】通知" + n, dst = "【乙】通知" + n;
		TestSupport.update("insert into sms_audit_content_modify(src_content,mobile_content,unicom_content,telcom_content,content_type,spids,task_id,otype,status,source_type)"
				+ " values(?,?,?,?,'0',?,?,'2',1,1)", src, dst, dst, dst, sp, taskId);
		TestSupport.update("insert into sms_send_audit_task(ID,sp_id,content,otype,status) values(?,?,?,'2',1)", taskId, sp, src);
		TestSupport.update("insert into sms_send_task(id,SP_ID,content,MOBILENUMBER,UNICOMNUMBER,TELECOMNUMBER,INTERNUMBER) values(?,?,?,2,0,0,0)", taskId, n, src);
		String longer = dst + String.join("", java.util.Collections.nCopies(70, "长"));
		// Here the unicom text is the padded one while the mobile text is dst. The rejection
		// therefore shows that each carrier's text is checked, not only mobile_content.
		TestSupport.update("insert into sms_audit_content_modify(src_content,mobile_content,unicom_content,telcom_content,content_type,spids,task_id,otype,status,source_type)"
				+ " values(?,?,?,?,'0',?,?,'1',1,1)", src + "x", dst, longer, dst, sp, taskId + 1);
		File file = runPlatformTask(sp, taskId, "MDN=13800000001\tCOUNT=" + src, "MDN=13800000003\tCOUNT=" + src);
		// Polls for the remark rather than reading it once, allowing time for the rejected row to
		// be written.
		assertTrue(TestSupport.await(() -> String.valueOf(modifyRow(src + "x").get("remark")).contains("计费条数不一致"), 15000));
		// Deleted at once because deletePlatformTask only clears rows for taskId.
		TestSupport.update("delete from sms_audit_content_modify where task_id=?", taskId + 1);
		// donenum is 2 here and 1 in the dynamic test, matching the number of file lines rewritten
		// in each.
		assertEquals(2L, ((Number) modifyRow(src).get("donenum")).longValue());
		// Both lines keep their MDN and now carry dst in place of src.
		assertEquals(Arrays.asList("MDN=13800000001\tCOUNT=" + dst, "MDN=13800000003\tCOUNT=" + dst), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		assertEquals(dst, TestSupport.rows("select content from sms_send_audit_task where ID=?", taskId).get(0).get("content"));
		Map<String, Object> sendTask = TestSupport.rows("select content,sign from sms_send_task where id=?", taskId).get(0);
		assertEquals(dst, sendTask.get("content"));
		assertEquals("【乙】", sendTask.get("sign"));
		deletePlatformTask(file, taskId);
	}

	@Test
	public void dynamicTaskRewritesTheLinesOfItsTemplateAndKeepsTheOthersOnlyWhenTheCarrierTextKeepsTheSegmentCount() throws Exception {
		int n = n();
		long taskId = 7100000000L + n;
		// src and dst are bare signs. The template puts the variable part {x} after the sign.
		String sp = String.valueOf(n), src = "【甲" + n + "】", dst = "【乙" + n + "】";
		TestSupport.update("insert into sms_audit_content_modify(src_content,mobile_content,unicom_content,telcom_content,content_type,spids,task_id,template_content,otype,status,source_type)"
				+ " values(?,?,?,?,'1',?,?,?,'2',1,1)", src, dst, dst, dst, sp, taskId, src + "验证码{x}");
		TestSupport.update("insert into sms_send_audit_task(ID,sp_id,content,otype,status) values(?,?,?,'2',1)", taskId, sp, src + "验证码{x}");
		TestSupport.update("insert into sms_send_task(id,SP_ID,content,MOBILENUMBER,UNICOMNUMBER,TELECOMNUMBER,INTERNUMBER) values(?,?,?,2,0,0,0)", taskId, n, src + "验证码{x}");
		String longer = dst + String.join("", java.util.Collections.nCopies(70, "长"));
		// This time the telcom text is the padded one, on otype '3'.
		TestSupport.update("insert into sms_audit_content_modify(src_content,mobile_content,unicom_content,telcom_content,content_type,spids,task_id,template_content,otype,status,source_type)"
				+ " values(?,?,?,?,'1',?,?,?,'3',1,1)", src + "x", dst, dst, longer, sp, taskId + 1, src + "验证码{x}");
		// The first line matches the template: sign src followed by 验证码1234. The second line has
		// another sign, 【丙】, and must stay unchanged.
		File file = runPlatformTask(sp, taskId, "MDN=13800000001\tCOUNT=" + src + "验证码1234", "MDN=13800000002\tCOUNT=【丙】通知");
		assertTrue(TestSupport.await(() -> String.valueOf(modifyRow(src + "x").get("remark")).contains("计费条数不一致"), 15000));
		TestSupport.update("delete from sms_audit_content_modify where task_id=?", taskId + 1);
		assertEquals(1L, ((Number) modifyRow(src).get("donenum")).longValue());
		// Only the sign is swapped, and the filled-in value 1234 is kept.
		assertEquals(Arrays.asList("MDN=13800000001\tCOUNT=" + dst + "验证码1234", "MDN=13800000002\tCOUNT=【丙】通知"), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		deletePlatformTask(file, taskId);
	}

	@Test
	public void expiringContractAlarmsByPhoneAndMailOncePerDay() {
		String name = "合同企业" + n();
		// The contract ends 3 days from today, under the 7-day limit named in the alarm text.
		TestSupport.update("insert into sms_enterprise(full_name,is_sign,state,contract_end_time,alarmMdn,alarmEmail) values(?,1,0,DATE_ADD(CURDATE(),INTERVAL 3 DAY),'13800001111','c@t.local')", name);
		Object id = TestSupport.rows("select id from sms_enterprise where full_name=?", name).get(0).get("id");
		TimeZone zone = TimeZone.getDefault();
		// alarms go out between 06:00 and 23:00 local time only: run the passes at local noon
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
		try {
			ContractExpireCheckHandler handler = new ContractExpireCheckHandler();
			handler.process();
			List<JSONObject> sent = alarms(name);
			// One pass yields two messages: index 0 carries the mail address and index 1 the
			// phone.
			assertEquals(2, sent.size());
			assertEquals("c@t.local", sent.get(0).getString("alarmEmail"));
			assertEquals("13800001111", sent.get(1).getString("alarmMdn"));
			assertEquals("11", sent.get(1).getString("alarmType"));
			assertTrue(sent.get(1).getString("alarmContent").contains("有效期不足7天"));
			// A second pass on the same day sends nothing. The once-per-day record is kept in
			// Redis keys contract_<id>_*, which the finally block removes.
			handler.process();
			assertEquals(0, alarms(name).size());
		} finally {
			// Restored first so that no later test runs under the shifted zone.
			TimeZone.setDefault(zone);
			TestSupport.update("delete from sms_enterprise where id=?", id);
			try (Jedis jedis = TestSupport.redis()) {
				for (String key : jedis.keys("contract_" + id + "_*")) {
					jedis.del(key);
				}
			}
		}
	}

	@Test
	public void failedReportWithAConfiguredErrorCodeAlarmsOncePerInterval() {
		int ch = n();
		// t is yyMMddHHmm followed by ch, used as a TASKID unique to this run.
		String code = "EC" + ch, t = new java.text.SimpleDateFormat("yyMMddHHmm").format(new java.util.Date()) + ch;
		// With the test's CALLMDN, {3} becomes the port 1069<ch>, {1} the code and {2} the reason
		// text. For example, the content begins "端口1069<ch>错误码EC<ch>:".
		TestSupport.update("insert into alarm_channel_errcode(channelid,errcode,alarm_type,alarm_content,alarm_interval_time,alarm_flag) values(?,?,'1','端口{3}错误码{1}:{2}',5,1)", ch, code);
		TestSupport.update("insert into channel_alarm_config(channelid,phone) values(?,'13800002222')", ch);
		TestSupport.update("insert into sms_err_code(reason,process_mode,supplier,errcode) values('号码停机','换号',?,?)", ch, code);
		// The reload runs after the inserts, so any of these rows it caches are present when the
		// reports arrive.
		ChannelBackCodeHandler.getInstance().process();
		String[] reports = new String[2];
		for (int i = 0; i < 2; i++) {
			// Tab-separated key=value fields. RESULT=1 with DESC set to the configured code makes
			// the report a failure, and each report gets its own MDN and MESSAGEID.
			reports[i] = "SPID=8\tTASKID=" + t + "\tMDN=1390000000" + i + "\tNUM=0\tMESSAGEID=e" + t + i + "\tCHANNELID=" + ch
					+ "\tRESULT=1\tDESC=" + code + "\tSENDTIME=" + System.currentTimeMillis() + "\tARRIVE_TIME=20250101120005\tSIZES=1\tSOURCE=api\tCALLMDN=1069" + ch;
		}
		RedisMqConsumer consumer = new RedisMqConsumer("platform_arrive");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("platform_arrive", reports[0]);
			// the alarm's time is kept under <channel>_<code> once it is sent
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from SMS_ARRIVE where TASKID=?", t).size() == 1 && jedis.exists(ch + "_" + code), 15000));
		} finally {
			consumer.close();
		}
		// the second failure within the interval, handled as a consumer worker hands it on
		new ArriveInsertLogParser().parseMsg(reports[1]);
		assertEquals(2, TestSupport.rows("select 1 from SMS_ARRIVE where TASKID=?", t).size());
		List<JSONObject> sent = alarms("错误码" + code);
		// Only the first failure alarms, because the second comes while the <ch>_<code> key is
		// set.
		assertEquals(1, sent.size());
		assertEquals("13800002222", sent.get(0).getString("alarmMdn"));
		assertTrue(sent.get(0).getString("alarmContent").startsWith("端口1069" + ch + "错误码" + code + ":"));
		// The reason and solution come from the sms_err_code row inserted above.
		assertTrue(sent.get(0).getString("alarmContent").contains("错误码原因：号码停机。 解决方案: 换号"));
		TestSupport.update("delete from SMS_ARRIVE where TASKID=?", t);
		TestSupport.update("delete from alarm_channel_errcode where channelid=?", ch);
		TestSupport.update("delete from channel_alarm_config where channelid=?", ch);
		TestSupport.update("delete from sms_err_code where supplier=?", ch);
		try (Jedis jedis = TestSupport.redis()) {
			// Removing the key lets a rerun's first failure alarm again.
			jedis.del(ch + "_" + code);
		}
	}

	@Test
	public void signExtensionReportedByTheArrivePathIsSwitchedOff() {
		int ch = n();
		// The key has the form autoRemoveSignExtend_<channel>_<sign>_<suffix>, with the suffix 321
		// used below.
		String sign = "【扩" + ch + "】", key = "autoRemoveSignExtend_" + ch + "_" + sign + "_321";
		TestSupport.update("insert into sms_send_channel_info(id,status,unicom_prefix) values(?,1,'10655')", ch);
		TestSupport.update("insert into sms_sign_bypass(sign,mobilechannel,mobile_suffix,status) values(?,?,'321',1)", sign, ch);
		try (Jedis jedis = TestSupport.redis()) {
			// callMdn 10655321 is the channel's prefix 10655 followed by the bypass row's suffix
			// 321.
			jedis.lpush("auto_remove_sign_extend", new JSONObject().fluentPut("channelId", "" + ch).fluentPut("sign", sign)
					.fluentPut("callMdn", "10655321").fluentPut("taskId", "t" + ch).fluentPut("errCode", "UNDELIV").toJSONString());
		}
		AutoRemoveSignExtendHandler handler = new AutoRemoveSignExtendHandler();
		handler.start();
		try {
			// The bypass row's status goes from 1 to 0.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_sign_bypass where sign=? and status=0", sign).size() == 1, 10000));
		} finally {
			handler.close();
		}
		try (Jedis jedis = TestSupport.redis()) {
			// The handler leaves this key behind after switching the sign off, and the test
			// deletes it.
			assertTrue(jedis.exists(key));
			jedis.del(key);
		}
		TestSupport.update("delete from sms_sign_bypass where sign=?", sign);
		TestSupport.update("delete from sms_send_channel_info where id=?", ch);
	}
}
