/*
 * Integration tests for the submit ingestion topics. Each builds a tab-separated KEY=value submit
 * record and feeds it either through a RedisMqConsumer on the topic or straight to a parser's
 * parseMsg. It then checks the SMS_SUBMIT or INTER_SUBMIT rows, Redis counters, queues and files
 * that result. Shared helpers build records (kv, submit, mdn, id), read effects back (submitRows,
 * lrange, fileLines, bucketSum) and clean up (deleteSubmits). Random SP ids and per-test task ids
 * keep the tests apart in shared tables and keys. Consumers are closed in finally before any
 * direct parser call or final check, so only the test thread touches the rows being asserted.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Submit ingestion topics: sms_submit (and its _yx/_as/_yx_as/_hl family), submit_batch_<SPID>, insert_submit, again_sms_submit, inter_submit. */
public class SubmitTopicsTest {

	/**
	 * Second-precision yyyyMMddHHmmss stamps, used for SEND_TIME and for the day part of counter
	 * fields; a static FastDateFormat is fine to share because it is thread-safe.
	 */
	static final FastDateFormat TIME = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Needs an even count of arguments, as alternating key and value; an odd count fails reading
	 * pairs[i + 1]. Example: kv("A","1","B","2") gives A=1, a tab, then B=2.
	 */
	static String kv(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// The tab goes before every pair but the first, so there is no leading or trailing
			// separator.
			sb.append(i == 0 ? "" : "\t").append(pairs[i]).append('=').append(pairs[i + 1]);
		}
		return sb.toString();
	}

	static String id(long from, long to) {
		// nextLong excludes the upper bound, so id(800000, 899999) yields 800000 to 899998.
		return String.valueOf(ThreadLocalRandom.current().nextLong(from, to));
	}

	/** A submit record as the gateways log it, for a Hubei China Mobile number. */
	static String submit(String spId, String taskId, String mdn, String... extra) {
		String base = kv("SPID", spId, "TASKID", taskId, "MDN", mdn, "NUM", "0", "SIZES", "1", "MESSAGEID", "mid" + taskId,
				"CHANNELID", "7701", "RESULT", "0", "DESC", "DELIVRD", "CONTENT", "【测试】验证码1234", "CALLMDN", "106900",
				"SEND_TIME", TIME.format(System.currentTimeMillis()), "SOURCE", "api", "UID", "0");
		// Extra pairs are appended after the base fields, so a key passed here that is also in the
		// base appears twice in the record. Tests that must change a base value use String.replace
		// on the result instead.
		return extra.length == 0 ? base : base + "\t" + kv(extra);
	}

	static String mdn() {
		// 1390027 plus a number from 1000 to 9998 always gives an 11-digit number.
		return "1390027" + id(1000, 9999);
	}

	/** Lines of the files under dir whose name starts with prefix and that contain marker. */
	static List<String> fileLines(String dir, String prefix, String marker) {
		List<String> lines = new ArrayList<String>();
		// listFiles returns null when dir is missing or not a directory; that yields an empty
		// list, so await can keep polling until the file appears.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.getName().startsWith(prefix)) {
					continue;
				}
				try {
					for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
						if (line.contains(marker)) {
							lines.add(line);
						}
					}
				} catch (Exception e) {
					// Read errors are rethrown unchecked so the helper works inside await lambdas.
					throw new RuntimeException(e);
				}
			}
		}
		return lines;
	}

	/** The field summed over the hash buckets <prefix><pnow> from `since` (epoch ms) until now. */
	static long bucketSum(String prefix, String field, long since) {
		long sum = 0;
		// Starts at since, in epoch seconds, rounded down to a 30-second boundary, and steps by 30
		// up to the current second, so every bucket written since the test began is covered.
		// Example: since 1000000061000 ms becomes 1000000061 s, rounded to 1000000050, then
		// 1000000080, and so on.
		for (long p = since / 1000 / 30 * 30; p <= System.currentTimeMillis() / 1000; p += 30) {
			String v = JedisUtil.hget(prefix + p, field);
			// A missing bucket or field counts as zero.
			sum += v == null ? 0 : Long.parseLong(v);
		}
		return sum;
	}

	static List<String> lrange(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			// The range 0 to -1 returns the whole list.
			return jedis.lrange(key, 0, -1);
		}
	}

	static List<Map<String, Object>> submitRows(String taskId) {
		return TestSupport.rows("select * from SMS_SUBMIT where TASKID=?", taskId);
	}

	@Test
	public void smsSubmitStoresTheRecordOnceAndCountsIt() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn();
		// Taken before the push so bucketSum scans from the first bucket the count could land in.
		long since = System.currentTimeMillis();
		String msg = submit(spId, taskId, mdn);
		RedisMqConsumer consumer = new RedisMqConsumer("sms_submit");
		try {
			JedisUtil.lpush("sms_submit", msg);
			assertTrue(TestSupport.await(() -> submitRows(taskId).size() == 1, 15000));
			// The field joins ss_, the SP id, 20 and the first six characters of the task id. The
			// sum over all buckets must reach exactly 1.
			assertTrue(TestSupport.await(() -> bucketSum("sp_day_sum_", "ss_" + spId + "_20" + taskId.substring(0, 6) + "_", since) == 1, 5000));
		} finally {
			consumer.close();
		}
		try {
			// the copy, handled as a consumer worker hands it on
			new SubmitLogParser().parseMsg(msg);
			// The direct call ran on this thread, so the rows below already reflect it and need no
			// wait.
			List<Map<String, Object>> rows = submitRows(taskId);
			assertEquals("the copy is dropped as a repeat", 1, rows.size());
			Map<String, Object> row = rows.get(0);
			assertEquals(spId, row.get("SP_ID"));
			assertEquals(mdn, row.get("MDN"));
			assertEquals("0", row.get("RES_RESULT"));
			// OTYPE, PROVINCE and SIGN are not fields of the record, so these stored values were
			// derived while parsing.
			assertEquals("2", row.get("OTYPE"));
			assertEquals("湖北", row.get("PROVINCE"));
			assertEquals("【测试】", row.get("SIGN"));
			assertEquals("1", row.get("REPORT_RESULT"));
			// the repeat key counts both arrivals
			assertEquals("2", JedisUtil.get(7, "m_" + taskId + "_" + mdn + "_0_mid" + taskId + "_7701"));
			// This per-channel counter is still 1 after two arrivals, so the dropped copy was not
			// counted here either.
			assertEquals(1, bucketSum("pa_day_sum_", "ss_7701_" + TIME.format(since).substring(0, 8) + "_" + spId + "_湖北_2_1", since));
		} finally {
			deleteSubmits(taskId);
		}
	}

	@Test
	public void lateSmsSubmitIsStoredOnlyWhenNoRowHasIt() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), stored = mdn(), missing = mdn();
		// A SEND_TIME two hours in the past makes both records late.
		String late = TIME.format(System.currentTimeMillis() - 2 * 3600 * 1000L);
		// Only stored has a row beforehand; missing has none.
		TestSupport.update("insert into SMS_SUBMIT(SP_ID,TASKID,MDN,MESSAGEID,NUM,CREATE_TIME) values(?,?,?,?,'0',now())", spId, taskId, stored, "mid" + taskId);
		try {
			SubmitLogParser parser = new SubmitLogParser();
			parser.parseMsg(submit(spId, taskId, stored, "SEND_TIME", late));
			parser.parseMsg(submit(spId, taskId, missing, "SEND_TIME", late));
			// The missing number gains one row while the stored one still has exactly one, so a
			// late record is inserted only where no row exists.
			assertEquals(1, TestSupport.rows("select 1 from SMS_SUBMIT where TASKID=? and MDN=?", taskId, missing).size());
			assertEquals(1, TestSupport.rows("select 1 from SMS_SUBMIT where TASKID=? and MDN=?", taskId, stored).size());
		} finally {
			deleteSubmits(taskId);
		}
	}

	@Test
	public void smsSubmitThatCannotBeStoredGoesToTheFailFileAndLeavesTheRepeatCache() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn();
		// Replacing SIZES with a non-number makes storing fail, the case this test covers.
		String msg = submit(spId, taskId, mdn).replace("SIZES=1", "SIZES=x");
		RedisMqConsumer consumer = new RedisMqConsumer("sms_submit");
		try {
			JedisUtil.lpush("sms_submit", msg);
			// The wait is on the fail file, since no table row is expected; taskId picks this
			// test's line out of the shared files.
			assertTrue(TestSupport.await(() -> !fileLines(SystemMessage.getString("submit_fail_path"), "submit_fail_", taskId).isEmpty(), 15000));
		} finally {
			consumer.close();
		}
		String line = fileLines(SystemMessage.getString("submit_fail_path"), "submit_fail_", taskId).get(0);
		// The stored line carries the record followed by a jushu=1 field.
		assertTrue(line.endsWith("\tjushu=1"));
		assertTrue(submitRows(taskId).isEmpty());
		// No repeat key is left in database 7 for the failed record.
		assertNull(JedisUtil.get(7, "m_" + taskId + "_" + mdn + "_0_mid" + taskId + "_7701"));
		deleteSubmits(taskId);
	}

	@Test
	public void deductFeedbackIsQueuedForTheDeductRecordAndNotStored() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn();
		String found = null;
		// AGAIN_SEND=deduct routes the record to the deduct_sms_record list as JSON instead of the
		// table.
		new SubmitLogParser().parseMsg(submit(spId, taskId, mdn, "AGAIN_SEND", "deduct"));
		try (Jedis jedis = TestSupport.redis()) {
			// The list is shared, so this test's entry is found by task id, and every match is
			// removed to leave the list as it was.
			for (String s : jedis.lrange("deduct_sms_record", 0, -1)) {
				if (s.contains(taskId)) {
					found = s;
					jedis.lrem("deduct_sms_record", 0, s);
				}
			}
		}
		JSONObject json = JSONObject.parseObject(found);
		assertEquals("submit", json.getString("TYPE"));
		assertEquals(spId, json.getString("SPID"));
		assertEquals(mdn, json.getString("MDN"));
		assertEquals("0", json.getString("RESULT"));
		// No SMS_SUBMIT row is written for a deduct record.
		assertTrue(submitRows(taskId).isEmpty());
	}

	@Test
	public void resendReportUpdatesTheStoredSubmitResult() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn();
		// The stored row starts failed on channel 7701, with no caller number or MESSAGEID.
		TestSupport.update("insert into SMS_SUBMIT(SP_ID,TASKID,MDN,NUM,SIZES,RES_RESULT,RES_DESC,CHANNELID,CREATE_TIME) values(?,?,?,'0','1','1','FAIL','7701',now())",
				spId, taskId, mdn);
		RedisMqConsumer consumer = new RedisMqConsumer("sms_submit");
		try {
			// AGAIN_SEND=arrive with a new channel and caller number; the other fields, including
			// MESSAGEID and RESULT=0, stay as built.
			JedisUtil.lpush("sms_submit", submit(spId, taskId, mdn, "AGAIN_SEND", "arrive").replace("CHANNELID=7701", "CHANNELID=7702")
					.replace("CALLMDN=106900", "CALLMDN=106911"));
			assertTrue(TestSupport.await(() -> "0".equals(submitRows(taskId).get(0).get("RES_RESULT")), 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = submitRows(taskId).get(0);
		// Still one row: the report updated it instead of inserting a new one.
		assertEquals(1, submitRows(taskId).size());
		assertEquals("7702", row.get("CHANNELID"));
		assertEquals("106911", row.get("CALLMDN"));
		assertEquals("DELIVRD", row.get("RES_DESC"));
		// MESSAGEID was not set on insert, so this shows it is copied from the report too.
		assertEquals("mid" + taskId, row.get("MESSAGEID"));
		deleteSubmits(taskId);
	}

	@Test
	public void successOnAForwardingChannelIsResentOnTheSendChannelInsteadOfStored() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn();
		// Forwarding and send channel ids are random in 60000 to 69998; arv is the per-message key
		// built from the forwarding channel and message id.
		String forward = id(60000, 69999), send = id(60000, 69999), arv = "arv_" + forward + "_mid" + taskId;
		String queue = "channel_yx_" + send;
		// These two config rows name forward as the forwarding channel and send as the channel to
		// resend on.
		TestSupport.update("insert into sms_system_config(config_key, value) values('xuni_zhuanfa_channelid', ?), ('xuni_sendChannelid', ?)", forward, send);
		// Timeout entries in Redis databases 5 and 6 are set so the test can check that handling
		// the success removes both.
		JedisUtil.hset(5, "arrive_timeout_" + forward, arv, "1");
		JedisUtil.set(6, arv, "1");
		RedisMqConsumer consumer = new RedisMqConsumer("sms_submit");
		try {
			// Config is reloaded after the rows are inserted and before the push, so the consumer
			// sees the new channel ids.
			SystemConfigRefreshUtil.getInstance().process();
			JedisUtil.lpush("sms_submit", submit(spId, taskId, mdn).replace("CHANNELID=7701", "CHANNELID=" + forward));
			assertTrue(TestSupport.await(() -> JedisUtil.llen(queue) > 0, 15000));
		} finally {
			consumer.close();
			// Rows are deleted and config reloaded in finally, so later tests do not see these
			// channels.
			TestSupport.update("delete from sms_system_config where config_key in ('xuni_zhuanfa_channelid','xuni_sendChannelid') and value in (?, ?)", forward, send);
			SystemConfigRefreshUtil.getInstance().process();
		}
		JSONObject sent = JSONObject.parseObject(JedisUtil.rpop(queue));
		assertEquals(mdn, sent.getString("mdn"));
		assertEquals(taskId, sent.getString("taskId"));
		assertEquals(spId, sent.getString("spId"));
		assertEquals("【测试】验证码1234", sent.getString("content"));
		assertEquals("smsapp", sent.getString("version"));
		try (Jedis jedis = JedisUtil.getJedis(5)) {
			// Both timeout entries are gone and no row was stored for the forwarded success.
			assertFalse(jedis.hexists("arrive_timeout_" + forward, arv));
		}
		assertNull(JedisUtil.get(6, arv));
		assertTrue(submitRows(taskId).isEmpty());
	}

	/** A record as SubmitLogParser queues it for the batch insert (JSON of the parsed record). */
	static String batchRecord(String spId, String taskId, String mdn) {
		// Round-trips LogParser.parse's result through JSON to get a mutable JSONObject, then adds
		// OTYPE, PROVINCE and SIGN, which the plain record does not carry.
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(LogParser.parse(submit(spId, taskId, mdn))));
		json.put("OTYPE", "2");
		json.put("PROVINCE", "湖北");
		json.put("SIGN", "【测试】");
		return json.toJSONString();
	}

	@Test
	public void submitBatchQueueIsStoredInBatches() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId();
		String topic = "submit_batch_" + spId;
		String[] records = new String[12];
		for (int i = 0; i < records.length; i++) {
			// Twelve numbers, 13900271000 to 13900271011; 13900271005 is the sixth and is read
			// back below.
			records[i] = batchRecord(spId, taskId, "1390027" + (1000 + i));
		}
		// All twelve are on the list before the consumer starts.
		JedisUtil.lpush(topic, records);
		RedisMqConsumer consumer = new RedisMqConsumer(topic);
		try {
			assertTrue(TestSupport.await(() -> submitRows(taskId).size() == 12, 15000));
		} finally {
			consumer.close();
		}
		// The list is empty, so every record was taken off it.
		assertEquals(0L, (long) JedisUtil.llen(topic));
		Map<String, Object> row = TestSupport.rows("select * from SMS_SUBMIT where TASKID=? and MDN='13900271005'", taskId).get(0);
		assertEquals(spId, row.get("SP_ID"));
		assertEquals("湖北", row.get("PROVINCE"));
		assertEquals("【测试】验证码1234", row.get("RES_CONTENT"));
		deleteSubmits(taskId);
	}

	@Test
	public void insertSubmitStoresTheRecordAndSkipsAResupplyOfAStoredOne() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = mdn(), other = mdn();
		RedisMqConsumer consumer = new RedisMqConsumer("insert_submit");
		try {
			// OTYPE and PROVINCE travel inside the record on this topic.
			JedisUtil.lpush("insert_submit", submit(spId, taskId, mdn, "OTYPE", "2", "PROVINCE", "湖北"));
			assertTrue(TestSupport.await(() -> submitRows(taskId).size() == 1, 15000));
		} finally {
			consumer.close();
		}
		try {
			// resupplies (BUFA), handled as a consumer worker hands them on
			SubmitInsertLogParser parser = new SubmitInsertLogParser();
			parser.parseMsg(submit(spId, taskId, mdn, "BUFA", "1"));
			// mdn already has a row and other does not; after both calls each has exactly one.
			parser.parseMsg(submit(spId, taskId, other, "BUFA", "1"));
			assertEquals(1, TestSupport.rows("select 1 from SMS_SUBMIT where TASKID=? and MDN=?", taskId, mdn).size());
			assertEquals(1, TestSupport.rows("select 1 from SMS_SUBMIT where TASKID=? and MDN=?", taskId, other).size());
			assertEquals("湖北", submitRows(taskId).get(0).get("PROVINCE"));
		} finally {
			deleteSubmits(taskId);
		}
	}

	@Test
	public void againSmsSubmitIsWrittenToTheNoReportFile() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId();
		String msg = submit(spId, taskId, mdn());
		// No-report files sit in submit_norpt under fail_path.
		String dir = SystemMessage.getString("fail_path") + "/submit_norpt";
		RedisMqConsumer consumer = new RedisMqConsumer("again_sms_submit");
		try {
			JedisUtil.lpush("again_sms_submit", msg);
			assertTrue(TestSupport.await(() -> !fileLines(dir, "norpt_submit_", taskId).isEmpty(), 15000));
		} finally {
			consumer.close();
		}
		// The line written is the record unchanged.
		assertEquals(msg, fileLines(dir, "norpt_submit_", taskId).get(0));
	}

	@Test
	public void interSubmitStoresTheRecordWithItsCountryAndCountsIt() throws Exception {
		// The country table file is replaced with one holding only 852,香港 and restored in finally.
		File countryFile = new File(SystemMessage.getString("sync_file_path"), "CountryCode/country");
		countryFile.getParentFile().mkdirs();
		new File(countryFile.getParentFile(), "country.done").delete();
		// The previous content is kept for the restore.
		byte[] old = TestSupport.read(countryFile);
		Files.write(countryFile.toPath(), "852,香港\n".getBytes(StandardCharsets.UTF_8));
		// 852 followed by eight random digits, matching the single code in the file.
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = "852" + id(10000000, 99999999);
		long since = System.currentTimeMillis();
		RedisMqConsumer consumer = new RedisMqConsumer("inter_submit");
		try {
			// Reloaded after the file is written, so the new table applies before the push.
			cn.com.talrolor.util.CountryCodeHandler.getInstance().process();
			// NUM=123 is appended as an extra field and the base NUM=0 is removed, so the record
			// carries only NUM=123.
			JedisUtil.lpush("inter_submit", submit(spId, taskId, mdn, "NUM", "123").replace("NUM=0\t", ""));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from INTER_SUBMIT where TASKID=?", taskId).isEmpty(), 15000));
			// The country counter field joins ss_, the SP id, channel 7701, the country name and
			// 20 plus the first six characters of the task id.
			assertTrue(TestSupport.await(() -> bucketSum("country_sum_", "ss_" + spId + "_7701_香港_20" + taskId.substring(0, 6), since) == 1, 5000));
		} finally {
			consumer.close();
			TestSupport.restore(countryFile, old);
			// The reload in finally puts the original table back for later tests.
			cn.com.talrolor.util.CountryCodeHandler.getInstance().process();
		}
		Map<String, Object> row = TestSupport.rows("select * from INTER_SUBMIT where TASKID=?", taskId).get(0);
		assertEquals(spId, row.get("SP_ID"));
		assertEquals(mdn, row.get("MDN"));
		assertEquals("香港", row.get("COUNTRYCODE"));
		assertEquals("【测试】", row.get("SIGN"));
		assertEquals(12L, ((Number) row.get("NUM")).longValue());
		assertEquals("0", row.get("RES_RESULT"));
		TestSupport.update("delete from INTER_SUBMIT where TASKID=?", taskId);
	}

	@Test
	public void interResendReportUpdatesTheEarlierRowInsteadOfAddingOne() {
		String spId = id(800000, 899999), taskId = TestSupport.taskId(), mdn = "852" + id(10000000, 99999999);
		String select = "select CHANNELID, RES_RESULT from INTER_SUBMIT where TASKID=?";
		RedisMqConsumer consumer = new RedisMqConsumer("inter_submit");
		try {
			// The first record fails, with RESULT=1, on channel 711.
			JedisUtil.lpush("inter_submit", submit(spId, taskId, mdn).replace("CHANNELID=7701", "CHANNELID=711").replace("RESULT=0", "RESULT=1"));
			assertTrue(TestSupport.await(() -> !TestSupport.rows(select, taskId).isEmpty(), 15000));
			// The resend report comes on channel 712 and keeps the base RESULT=0.
			JedisUtil.lpush("inter_submit", submit(spId, taskId, mdn, "AGAIN_SEND", "arrive").replace("CHANNELID=7701", "CHANNELID=712"));
			// Waiting for RES_RESULT to turn 0 proves the second record was handled.
			assertTrue(TestSupport.await(() -> "0".equals(TestSupport.rows(select, taskId).get(0).get("RES_RESULT")), 15000));
		} finally {
			consumer.close();
		}
		List<Map<String, Object>> rows = TestSupport.rows(select, taskId);
		// Rows are deleted before asserting, so a failed assertion leaves nothing behind.
		TestSupport.update("delete from INTER_SUBMIT where TASKID=?", taskId);
		assertEquals(1, rows.size());
		assertEquals("712", rows.get(0).get("CHANNELID"));
	}

	/** The task's SMS_SUBMIT rows, and the copies the submit path queued on sign_extend. */
	static void deleteSubmits(String taskId) {
		TestSupport.update("delete from SMS_SUBMIT where TASKID=?", taskId);
		ReportTopicsTest.drop("sign_extend", taskId);
	}
}
