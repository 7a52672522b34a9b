/*
 * Each test seeds its channels, puts an SP entry straight into SpInfoHandler's live map, inserts
 * failed report and submit rows, and adds one task row. It then runs one handler on its own thread
 * until the task's status becomes 3 or 5. After the handler is closed, it checks the task row, the
 * remaining sms_arrive rows, the channel queue in Redis db 3, the again_send_indb list in db 0,
 * the sp_sum buckets and the dump files. The helpers that read Redis fields, list entries or files
 * also remove them, so repeated runs stay independent.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Resend of failed messages from a fail-again task, as the three handlers RedisMain starts do it: V1 (long SMS,
 * sms_type 1), V2 (single SMS, sms_type 0) and the MMS V2 handler. Each failed report (sms_arrive result 1 joined with its
 * sms_submit row) is queued on the resend channel's list in db 3, its report copied to again_send_indb, the failed report
 * rows deleted and the task closed (status 3) with its count.
 */
public class FailAgainSendTest {

	/**
	 * Placeholders in order: SP_ID, TASKID, CALLMDN, SIZES, NUM, MESSAGEID, CHANNELID. RESULT is
	 * fixed at '1' with STAT_DESC 'UNDELIV'.
	 */
	private static final String ARRIVE = "insert into sms_arrive(SP_ID,TASKID,MDN,CALLMDN,SIZES,NUM,MESSAGEID,RESULT,STAT_DESC,CHANNELID,OTYPE,PROVINCE,"
			+ "CREATE_TIME,SOURCE,SIGN) values(?,?,'13800138000',?,?,?,?,'1','UNDELIV',?,'2','zj',now(),'api','【t】')";
	private static final String SUBMIT = "insert into sms_submit(SP_ID,TASKID,MDN,SIZES,NUM,RES_CONTENT,SEND_TIME,CHANNELID,CREATE_TIME,UID)"
			+ " values(?,?,'13800138000',?,?,?,'2026-01-01 10:00:00',?,now(),'0')";
	/**
	 * The format fills in the table plus an optional extra column and value. For example,
	 * ("sms_fail_again_send", ",sms_type", ",'1'") adds sms_type '1', while the MMS test passes
	 * two empty strings. The placeholders left are spid, oldchannel and newchannel.
	 */
	private static final String TASK = "insert into %s(status,spid,oldchannel,newchannel,againType,errorcode%s) values(1,?,?,?,'0','UNDELIV'%s)";

	/**
	 * Seven-digit value; the tests derive ids for the SP, task and channels from it.
	 */
	private static long rand() {
		return ThreadLocalRandom.current().nextLong(1000000L, 9999999L);
	}

	/**
	 * kv is read in key/value pairs, so it needs an even length. Writing into the singleton's map
	 * lets the handler see the SP without a file pass.
	 */
	private static void spInfo(String sp, String... kv) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("spId", sp);
		info.put("sp_type", "2");
		for (int i = 0; i < kv.length; i += 2) {
			info.put(kv[i], kv[i + 1]);
		}
		SpInfoHandler.getInstance().getSpIdMap().put(sp, info);
	}

	/** One failed report of a message part and its submit row. */
	private static void failed(String sp, String taskId, String ch, String sizes, String num, String content) {
		// Each part gets caller number "1069"+channel+"88" and message id "m"+taskId+num, so the
		// parts of one message differ only by num.
		TestSupport.update(ARRIVE, sp, taskId, "1069" + ch + "88", sizes, num, "m" + taskId + num, ch);
		TestSupport.update(SUBMIT, sp, taskId, sizes, num, content, ch);
	}

	private static Object taskId(String table, String sp) {
		// get(0) expects the task row to exist; the random SP keeps it the only one for that spid.
		return TestSupport.rows("select id from " + table + " where spid=?", sp).get(0).get("id");
	}

	private static boolean done(String table, Object id) {
		// Status 3 means the task was closed after resending; status 5 means it was refused.
		// Either one ends the wait.
		return TestSupport.rows("select 1 from " + table + " where id=? and status in (3,5)", id).size() == 1;
	}

	/** Entries of a Redis list mentioning the text; they are removed from the list. */
	private static List<String> take(int db, String list, String text) {
		List<String> found = new ArrayList<String>();
		try (Jedis jedis = TestSupport.redis()) {
			// Channel queues live in db 3, so the database is selected before reading.
			jedis.select(db);
			for (String s : jedis.lrange(list, 0, -1)) {
				if (s.contains(text)) {
					found.add(s);
					jedis.lrem(list, 0, s);
				}
			}
		}
		return found;
	}

	/** The SP's day count in the 30-second sp_sum buckets of the last minute (the repaired summary); the fields are removed. */
	private static long spSum(String sp, String taskId) {
		// p is now floored to a 30-second boundary. For example, 1700000017 gives 1700000010, and
		// the loop reads the buckets p, p-30 and p-60.
		long sum = 0, p = System.currentTimeMillis() / 1000 / 30 * 30;
		// The field joins the SP and "20" plus the task id's first six characters. For example,
		// task "250101..." gives "af_<sp>_20250101".
		String field = "af_" + sp + "_20" + taskId.substring(0, 6);
		try (Jedis jedis = TestSupport.redis()) {
			for (long b = p; b >= p - 60; b -= 30) {
				String v = jedis.hget("sp_sum_" + b, field);
				sum += v == null ? 0 : Long.parseLong(v);
				// Each field is deleted as it is read, so a later run starts from zero.
				jedis.hdel("sp_sum_" + b, field);
			}
		}
		return sum;
	}

	private static boolean dumped(String folder, String text) throws Exception {
		for (File f : new File(folder).listFiles()) {
			if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
				// Only the first matching file is deleted before returning.
				f.delete();
				return true;
			}
		}
		return false;
	}

	@Test
	public void longSmsTaskIsResentOnAChannelOfTheGroup() {
		long n = rand();
		// old and nu share the suffix n % 1000000 under different prefixes, so they are distinct
		// channels that can be traced back to the same run.
		String sp = String.valueOf(n % 100000 + 500000), t = "250101" + n, old = String.valueOf(31000000 + n % 1000000), nu = String.valueOf(32000000 + n % 1000000);
		TestSupport.update("insert into sms_send_channel_info(id,accessnumber) values(?,?),(?,?)", old, "1069" + old, nu, "1069" + nu);
		// Reloaded after the insert so the handlers can find the new channels' access numbers.
		ChannelBackCodeHandler.getInstance().process();
		TestSupport.update("insert into sms_channel_group(channels,weight,modifyTime,status) values(?,'1,1',?,1)", old + "," + nu, "m" + n);
		Object gid = TestSupport.rows("select id from sms_channel_group where modifyTime=?", "m" + n).get(0).get("id");
		spInfo(sp, "is_api_billing", "1");
		// Two parts (num 0 and 1) of one long message of size 2.
		failed(sp, t, old, "2", "0", "【t】hello");
		failed(sp, t, old, "2", "1", "【t】hello");
		// The new channel is given as "g" plus the group id rather than a channel id.
		TestSupport.update(String.format(TASK, "sms_fail_again_send", ",sms_type", ",'1'"), sp, old, "g" + gid);
		Object id = taskId("sms_fail_again_send", sp);

		FailReportAgainSendHandler handler = new FailReportAgainSendHandler();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> done("sms_fail_again_send", id), 20000));
		} finally {
			handler.close();
		}
		// Status 3 and a count of 2, one for each failed report row.
		assertEquals("3,2", TestSupport.rows("select concat(status,',',number) s from sms_fail_again_send where id=?", id).get(0).get("s"));
		assertTrue(TestSupport.rows("select 1 from sms_arrive where TASKID=?", t).isEmpty());
		// the whole message is sent once, on the group's other channel, with the caller number moved to its prefix
		List<String> queued = take(3, "pm_" + nu, t);
		assertEquals(1, queued.size());
		JSONObject json = JSONObject.parseObject(queued.get(0));
		// The old channel's caller number "1069"+old+"88" becomes "1069"+nu+"88": the prefix is
		// replaced and the "88" suffix is kept.
		assertEquals("1069" + nu + "88", json.getString("callMdn"));
		assertEquals("【t】hello", json.getString("content"));
		assertEquals("2", json.getString("size"));
		// The trailing tab keeps a longer task id that starts with the same digits from matching.
		List<String> copies = take(0, "again_send_indb", "TASKID=" + t + "\t");
		assertEquals(1, copies.size());
		assertTrue(copies.get(0).endsWith("RESEND_CHANNELID=" + nu));
		// the failed sends are taken off the SP's counts
		assertEquals(-2, spSum(sp, t));
		TestSupport.update("delete from sms_submit where TASKID=?", t);
		TestSupport.update("delete from sms_fail_again_send where id=?", id);
		TestSupport.update("delete from sms_channel_group where id=?", gid);
		TestSupport.update("delete from sms_send_channel_info where id in (?,?)", old, nu);
	}

	@Test
	public void prepaidTaskIsChargedThenResent() throws Exception {
		long n = rand();
		String sp = String.valueOf(n % 100000 + 400000), t = "250102" + n, old = String.valueOf(33000000 + n % 1000000), nu = String.valueOf(34000000 + n % 1000000);
		TestSupport.update("insert into sms_send_channel_info(id,accessnumber) values(?,?),(?,?)", old, "1069" + old, nu, "1069" + nu);
		ChannelBackCodeHandler.getInstance().process();
		// Prepaid setup: is_api_billing 0 with return_fee_type 0, and a balance of 10 set next.
		spInfo(sp, "is_api_billing", "0", "return_fee_type", "0", "user_id", "5");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set("CHARGE_LEFTOVER_" + sp, "10");
		}
		failed(sp, t, old, "1", "0", "【t】single");
		TestSupport.update(String.format(TASK, "sms_fail_again_send", ",sms_type", ",'0'"), sp, old, nu);
		Object id = taskId("sms_fail_again_send", sp);

		FailReportAgainSendHandlerV2 handler = new FailReportAgainSendHandlerV2();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> done("sms_fail_again_send", id), 20000));
		} finally {
			handler.close();
		}
		assertEquals("3,1", TestSupport.rows("select concat(status,',',number) s from sms_fail_again_send where id=?", id).get(0).get("s"));
		assertTrue(TestSupport.rows("select 1 from sms_arrive where TASKID=?", t).isEmpty());
		List<String> queued = take(3, "pm_" + nu, t);
		assertEquals(1, queued.size());
		assertEquals("1069" + nu + "88", JSONObject.parseObject(queued.get(0)).getString("callMdn"));
		assertEquals(1, take(0, "again_send_indb", "TASKID=" + t + "\t").size());
		assertTrue(dumped("/tmp/sms-run/data/fail/again_send_json", t));
		assertEquals(-1, spSum(sp, t));
		try (Jedis jedis = TestSupport.redis()) {
			// Balance 10 minus the single resent part leaves 9.
			assertEquals("9", jedis.get("CHARGE_LEFTOVER_" + sp));
			jedis.del("CHARGE_LEFTOVER_" + sp);
		}
		// Drains this SP's check_sp_fee entries; the result is not needed.
		take(0, "check_sp_fee", "\"spId\":" + sp);
		TestSupport.update("delete from sms_submit where TASKID=?", t);
		TestSupport.update("delete from sms_fail_again_send where id=?", id);
		TestSupport.update("delete from sms_send_channel_info where id in (?,?)", old, nu);
	}

	@Test
	public void prepaidTaskWithoutBalanceIsRefusedAndNothingIsSent() {
		long n = rand();
		// These channels are never inserted; nothing is expected to reach them.
		String sp = String.valueOf(n % 100000 + 300000), t = "250103" + n, old = "35" + n, nu = "36" + n;
		spInfo(sp, "is_api_billing", "0", "return_fee_type", "0", "user_id", "5");
		try (Jedis jedis = TestSupport.redis()) {
			// A zero balance should make the handler refuse the task.
			jedis.set("CHARGE_LEFTOVER_" + sp, "0");
		}
		failed(sp, t, old, "1", "0", "【t】single");
		TestSupport.update(String.format(TASK, "sms_fail_again_send", ",sms_type", ",'0'"), sp, old, nu);
		Object id = taskId("sms_fail_again_send", sp);

		FailReportAgainSendHandlerV2 handler = new FailReportAgainSendHandlerV2();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> done("sms_fail_again_send", id), 20000));
		} finally {
			handler.close();
		}
		// Status 5 with the failed report left in place, nothing queued and the balance still "0".
		assertEquals(5, ((Number) TestSupport.rows("select status from sms_fail_again_send where id=?", id).get(0).get("status")).intValue());
		assertEquals(1, TestSupport.rows("select 1 from sms_arrive where TASKID=?", t).size());
		assertTrue(take(3, "pm_" + nu, t).isEmpty());
		try (Jedis jedis = TestSupport.redis()) {
			assertEquals("0", jedis.get("CHARGE_LEFTOVER_" + sp));
			jedis.del("CHARGE_LEFTOVER_" + sp);
		}
		TestSupport.update("delete from sms_arrive where TASKID=?", t);
		TestSupport.update("delete from sms_submit where TASKID=?", t);
		TestSupport.update("delete from sms_fail_again_send where id=?", id);
	}

	@Test
	public void mmsTaskIsResentWithTheNewChannelsTemplate() throws Exception {
		long n = rand();
		String sp = String.valueOf(n % 100000 + 200000), t = "250104" + n, old = String.valueOf(37000000 + n % 1000000), nu = String.valueOf(38000000 + n % 1000000);
		// Both MMS channels use protocol_type 4. The new one has access number prefix "1066",
		// which the queued caller number must take.
		TestSupport.update("insert into mms_send_channel_info(id,accessnumber,protocol_type) values(?,?,4),(?,?,4)", old, "1069" + old, nu, "1066" + nu);
		ChannelBackCodeHandler.getInstance().process();
		// Maps local template "tpl"+n on the new channel to remote id "R"+n.
		TestSupport.update("insert into template_remote(local_template,channelid,remote_templateid,status) values(?,?,?,1)", "tpl" + n, nu, "R" + n);
		spInfo(sp, "is_api_billing", "1");
		// The content is the template name, then "#", then the variable value "v1".
		failed(sp, t, old, "1", "0", "tpl" + n + "#v1");
		TestSupport.update(String.format(TASK, "mms_fail_again_send", "", ""), sp, old, nu);
		Object id = taskId("mms_fail_again_send", sp);

		MmsFailReportAgainSendHandlerV2 handler = new MmsFailReportAgainSendHandlerV2();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> done("mms_fail_again_send", id), 20000));
		} finally {
			handler.close();
		}
		assertEquals("3,1", TestSupport.rows("select concat(status,',',number) s from mms_fail_again_send where id=?", id).get(0).get("s"));
		assertTrue(TestSupport.rows("select 1 from sms_arrive where TASKID=?", t).isEmpty());
		List<String> queued = take(3, "mmspm_" + nu, t);
		assertEquals(1, queued.size());
		JSONObject json = JSONObject.parseObject(queued.get(0));
		// The queued content is only the template name, while the remote id and the split-off
		// variables travel in their own fields.
		assertEquals("tpl" + n, json.getString("content"));
		assertEquals("R" + n, json.getString("remoteId"));
		assertEquals("v1", json.getJSONArray("vars").getString(0));
		assertEquals("1066" + nu + "88", json.getString("callMdn"));
		List<String> copies = take(0, "again_send_indb", "TASKID=" + t + "\t");
		assertEquals(1, copies.size());
		assertTrue(copies.get(0).contains("PROTOCOLTYPE=4"));
		assertTrue(dumped("/tmp/sms-run/data/fail/mms_again_send_json", t));
		try (Jedis jedis = TestSupport.redis()) {
			// Removes the mmsrids_ key for this channel and template so later runs start without
			// it.
			jedis.del("mmsrids_" + nu + "_tpl" + n);
		}
		TestSupport.update("delete from sms_submit where TASKID=?", t);
		TestSupport.update("delete from mms_fail_again_send where id=?", id);
		TestSupport.update("delete from template_remote where channelid=?", nu);
		TestSupport.update("delete from mms_send_channel_info where id in (?,?)", old, nu);
	}
}
