/*
 * Drives each report topic end to end through Redis: a test pushes a tab-separated report line
 * onto a list, starts a RedisMqConsumer on that topic, and polls with TestSupport.await until the
 * expected list entry, database row or file line appears. It then closes the consumer and deletes
 * what it created. Class setup writes a temporary SP file holding two random SP ids and reloads it
 * through SpInfoHandler, so the parsers see them, and teardown puts the old file back. The helpers
 * build report lines, push, read back or remove list entries by task id, and count matching file
 * lines. Tests share Redis and the database, so each keys its data on a fresh task id and phone
 * number.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.util.SystemMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Report topics in redis mode: sms_report (ArriveLogParser) forwards to platform_arrive*, platform_arrive*
 * (ArriveInsertLogParser) stores SMS_ARRIVE, again_sms_report writes the no-report file, long_sms_fail stores
 * SMS_ARRIVE_LONG_FAIL.
 */
public class ReportTopicsTest {
	/**
	 * Random base from 700000 to 799989, since the upper bound is exclusive, so SP_YX and SP_LONG
	 * (base+1 and base+2) stay at or below 799991 and differ between runs.
	 */
	private static final int BASE = ThreadLocalRandom.current().nextInt(700000, 799990);
	private static final String SP_YX = String.valueOf(BASE + 1);
	private static final String SP_LONG = String.valueOf(BASE + 2);

	/**
	 * The SP file sits under the sync_file_path setting, and setup creates its parent directory if
	 * it is missing.
	 */
	private static final File SP_FILE = new File(SystemMessage.getString("sync_file_path"), "sp/sp_file");
	private static byte[] oldSpFile;

	@BeforeClass
	public static void spFile() throws Exception {
		SP_FILE.getParentFile().mkdirs();
		new File(SP_FILE.getParentFile(), "sp_file.done").delete();
		// The previous contents are kept so restoreSpFile can put them back after all tests have
		// run.
		oldSpFile = TestSupport.read(SP_FILE);
		// Two SP entries: SP_YX with sp_type=2 for the marketing-topic test, and SP_LONG with
		// sp_type=1 and long_sms_success=1 for the long-SMS tests.
		Files.write(SP_FILE.toPath(), ("spId=" + SP_YX + "\tsp_type=2\n"
				+ "spId=" + SP_LONG + "\tsp_type=1\tlong_sms_success=1\n").getBytes(StandardCharsets.UTF_8));
		// Reloads SP info so both entries are known before any test pushes a report.
		SpInfoHandler.getInstance().process();
	}

	@AfterClass
	public static void restoreSpFile() {
		// Restores the saved file and reloads, so later test classes see the original SP data
		// again.
		TestSupport.restore(SP_FILE, oldSpFile);
		SpInfoHandler.getInstance().process();
	}

	/** A task id starting with today's yyMMdd, as the counters and DAOs expect. */
	static String taskId() {
		return TestSupport.taskId();
	}

	/**
	 * CHANNELID is fixed at 71, and the rptn_71_ and long_sms_..._71_ keys in the tests rely on
	 * it. MESSAGEID is "m" + task id + part number, so for part 0 it is m<t>0.
	 */
	static String report(String spId, String taskId, String mdn, int num, int sizes, String result, String desc, long sendTime) {
		return "SPID=" + spId + "\tTASKID=" + taskId + "\tMDN=" + mdn + "\tNUM=" + num + "\tMESSAGEID=m" + taskId + num
				+ "\tCHANNELID=71\tRESULT=" + result + "\tDESC=" + desc + "\tSENDTIME=" + sendTime
				+ "\tARRIVE_TIME=20250101120005\tSIZES=" + sizes + "\tSOURCE=web\tCALLMDN=10690071\tUID=0";
	}

	static void push(String topic, String msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg);
		}
	}

	/** The entries of a Redis list (db 0) that belong to the task, parsed. */
	static List<Map<String, Object>> queued(String list, String taskId) {
		List<Map<String, Object>> found = new java.util.ArrayList<Map<String, Object>>();
		try (Jedis jedis = TestSupport.redis()) {
			for (String line : jedis.lrange(list, 0, -1)) {
				// Requires a tab or the line end after the task id, so a task id that is a prefix
				// of a longer one does not match.
				if (line.contains("TASKID=" + taskId + "\t") || line.endsWith("TASKID=" + taskId)) {
					// Each match becomes a field map through LogParser.parse, and tests read keys
					// such as SPID, RESULT and NUM from it.
					found.add(LogParser.parse(line));
				}
			}
		}
		return found;
	}

	static void drop(String list, String taskId) {
		try (Jedis jedis = TestSupport.redis()) {
			for (String line : jedis.lrange(list, 0, -1)) {
				if (line.contains("TASKID=" + taskId)) {
					// A count of 0 makes lrem remove every equal copy, so duplicates of one report
					// go in a single call.
					jedis.lrem(list, 0, line);
				}
			}
		}
	}

	/** Lines of the files in dir whose name starts with prefix that contain all texts. */
	static long fileLines(String dir, String prefix, String... texts) {
		// listFiles returns null when dir does not exist or is not a directory, and that case
		// counts as zero lines below.
		File[] files = new File(dir).listFiles((d, n) -> n.startsWith(prefix));
		long n = 0;
		for (File f : files == null ? new File[0] : files) {
			try {
				// A line counts only if it contains every given text; with no texts, allMatch is
				// true and every line counts.
				n += Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream().filter(l -> java.util.Arrays.stream(texts).allMatch(l::contains)).count();
			} catch (Exception e) {
				// A read failure is rethrown unchecked so the method can be called inside the
				// lambdas passed to await.
				throw new RuntimeException(e);
			}
		}
		return n;
	}

	@Test
	public void smsReportIsForwardedToPlatformArrive() {
		String t = taskId();
		// The phone number is a five-digit prefix plus characters 10 to 15 of the task id, so each
		// run gets its own number. The task id must therefore be at least 16 characters long.
		String msg = report("8", t, "13900" + t.substring(10, 16), 0, 1, "0", "DELIVRD", System.currentTimeMillis());
		// The consumer is created before the push and closed in finally, so a failed wait still
		// stops it.
		RedisMqConsumer consumer = new RedisMqConsumer("sms_report");
		try {
			push("sms_report", msg);
			assertTrue(TestSupport.await(() -> !queued("platform_arrive", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		try (Jedis jedis = TestSupport.redis()) {
			// Removing the exact pushed text shows the report was forwarded unchanged and exactly
			// once, and it also cleans the entry up.
			assertEquals(1L, jedis.lrem("platform_arrive", 0, msg).longValue());
		}
	}

	@Test
	public void marketingSpGoesToPlatformArriveYxAndARepeatedReportIsDropped() {
		String t = taskId();
		String msg = report(SP_YX, t, "13901" + t.substring(10, 16), 0, 1, "0", "DELIVRD", System.currentTimeMillis());
		// SP_YX has sp_type=2 in the SP file, and its report is expected on platform_arrive_yx
		// instead of platform_arrive.
		RedisMqConsumer consumer = new RedisMqConsumer("sms_report_yx");
		try {
			push("sms_report_yx", msg);
			assertTrue(TestSupport.await(() -> !queued("platform_arrive_yx", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		// the copy, handled as a consumer worker hands it on, is dropped as a repeat
		new ArriveLogParser().parseMsg(msg);
		// Still one entry, so the second parseMsg added nothing.
		assertEquals(1, queued("platform_arrive_yx", t).size());
		assertTrue(queued("platform_arrive", t).isEmpty());
		drop("platform_arrive_yx", t);
	}

	@Test
	public void secondCopyOfAReportAwaitedAsNoReportIsRecordedAsTimeout() {
		String t = taskId();
		String mdn = "13910" + t.substring(10, 16);
		// rptn_ + channel 71 + task id + phone + part 0, built from the same fields as the report
		// line.
		String rptn = "rptn_71_" + t + "_" + mdn + "_0";
		String msg = report("8", t, mdn, 0, 1, "0", "DELIVRD", System.currentTimeMillis());
		RedisMqConsumer consumer = new RedisMqConsumer("sms_report");
		try (Jedis jedis = TestSupport.redis()) {
			// Marks the report as awaited for 600 s; the key is deleted after the wait so it does
			// not outlive the test.
			jedis.setex(rptn, 600, "1");
			// The same report is pushed twice; one copy is expected on platform_arrive and the
			// other in sms_arrive_timeout_record.
			jedis.lpush("sms_report", msg);
			jedis.lpush("sms_report", msg);
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from sms_arrive_timeout_record where TASKID=?", t).isEmpty(), 10000));
			jedis.del(rptn);
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from sms_arrive_timeout_record where TASKID=?", t).get(0);
		assertEquals(mdn, row.get("MDN"));
		assertEquals("DELIVRD", row.get("STAT_DESC"));
		assertEquals("2", row.get("OTYPE"));
		assertEquals(1, queued("platform_arrive", t).size());
		drop("platform_arrive", t);
		TestSupport.update("delete from sms_arrive_timeout_record where TASKID=?", t);
	}

	@Test
	public void reportWithoutSpidIsRebuiltFromTheCachedSendRequest() throws Exception {
		String t = taskId();
		String mdn = "13902" + t.substring(10, 16);
		// arv_ + channel 72 + the MESSAGEID value cm<t>. This key is the only link from the bare
		// report to the cached request.
		String key = "arv_72_cm" + t;
		SendRequest req = new SendRequest();
		req.setSpId("9");
		req.setTaskId(t);
		req.setMdn(mdn);
		req.setCallMdn("10690072");
		req.setChannelId("72");
		req.setNum(0);
		req.setSize(1);
		req.setSendTime(System.currentTimeMillis());
		req.setSource("web");
		// ObjectOutputStream needs SendRequest to be Serializable, and the parser is expected to
		// read these bytes back.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(req);
		}
		try (Jedis jedis = TestSupport.redis()) {
			// The cached request goes into Redis db 6, apart from the report lists.
			jedis.select(6);
			jedis.setex(key.getBytes(StandardCharsets.UTF_8), 600, bytes.toByteArray());
		}

		RedisMqConsumer consumer = new RedisMqConsumer("sms_report");
		try {
			// The report holds only channel, message id and DESC, so the SPID, MDN and CALLMDN
			// asserted below can only come from the cached request.
			push("sms_report", "CHANNELID=72\tMESSAGEID=cm" + t + "\tDESC=DELIVRD");
			assertTrue(TestSupport.await(() -> !queued("platform_arrive", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> fwd = queued("platform_arrive", t).get(0);
		assertEquals("9", fwd.get("SPID"));
		assertEquals(mdn, fwd.get("MDN"));
		assertEquals("10690072", fwd.get("CALLMDN"));
		assertEquals("0", fwd.get("RESULT"));
		assertEquals("1", fwd.get("ARRIVETIMEOUT"));
		try (Jedis jedis = TestSupport.redis()) {
			jedis.select(6);
			// The cache entry is expected to be gone once the report has used it.
			assertFalse(jedis.exists(key));
		}
		drop("platform_arrive", t);
	}

	@Test
	public void longSmsPartsFailFirstParkedThenRewrittenAfterASuccess() {
		String t = taskId();
		String mdn = "13903" + t.substring(10, 16);
		long now = System.currentTimeMillis();
		RedisMqConsumer consumer = new RedisMqConsumer("sms_report");
		try {
			// a failed part before any success is parked in the long-SMS fail file
			push("sms_report", report(SP_LONG, t, mdn, 0, 3, "1", "UNDELIV", now));
			// Exactly one line with this task and PROCESSED=1 in the long_fail_ files means the
			// failed part 0 was parked.
			assertTrue(TestSupport.await(() -> fileLines(SystemMessage.getString("long_sms_fail_path"), "long_fail_",
					"TASKID=" + t, "PROCESSED=1") == 1, 10000));
			// Part 1 succeeds and becomes the first forwarded entry.
			push("sms_report", report(SP_LONG, t, mdn, 1, 3, "0", "DELIVRD", now));
			assertTrue(TestSupport.await(() -> queued("platform_arrive", t).size() == 1, 10000));
			// a failed part after a success is turned into a success and also queued to long_sms_fail
			push("sms_report", report(SP_LONG, t, mdn, 2, 3, "1", "UNDELIV", now));
			// The rewritten part 2 is the second forwarded entry.
			assertTrue(TestSupport.await(() -> queued("platform_arrive", t).size() == 2, 10000));
		} finally {
			consumer.close();
		}
		List<Map<String, Object>> longFail = queued("long_sms_fail", t);
		assertEquals(1, longFail.size());
		assertEquals("2", longFail.get(0).get("NUM"));
		assertEquals("0", longFail.get(0).get("RESULT"));
		assertEquals("DELIVRD", longFail.get(0).get("DESC"));
		// Both forwarded parts carry RESULT=0, the rewritten part 2 included.
		for (Map<String, Object> fwd : queued("platform_arrive", t)) {
			assertEquals("0", fwd.get("RESULT"));
		}
		drop("platform_arrive", t);
		drop("long_sms_fail", t);
		try (Jedis jedis = TestSupport.redis()) {
			// Both keys end in task, phone, channel 71 and the SIZES value 3; they are deleted so
			// no state is left behind.
			jedis.del("long_sms_" + t + "_" + mdn + "_71_3", "long_sms_succ_" + t + "_" + mdn + "_71_3");
		}
	}

	@Test
	public void platformArriveStoresTheReportAndClearsItsNoReportRow() {
		String t = taskId();
		String mdn = "13904" + t.substring(10, 16);
		// A pending no-report row for part 0, which storing the report is expected to remove.
		TestSupport.update("insert into sms_submit_noreport(taskid, mdn, num, sp_id, create_time) values(?,?,0,'8',now())", t, mdn);
		RedisMqConsumer consumer = new RedisMqConsumer("platform_arrive");
		try {
			push("platform_arrive", report("8", t, mdn, 0, 1, "0", "DELIVRD", System.currentTimeMillis()));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE where TASKID=?", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_ARRIVE where TASKID=?", t).get(0);
		assertEquals("8", row.get("SP_ID"));
		assertEquals(mdn, row.get("MDN"));
		assertEquals("0", row.get("RESULT"));
		assertEquals("DELIVRD", row.get("STAT_DESC"));
		assertEquals("71", row.get("CHANNELID"));
		assertEquals("2", row.get("OTYPE"));
		assertNotNull(row.get("CREATE_TIME"));
		// The no-report row for this task is gone after the report was stored.
		assertTrue(TestSupport.rows("select 1 from sms_submit_noreport where taskid=?", t).isEmpty());
		TestSupport.update("delete from SMS_ARRIVE where TASKID=?", t);
	}

	@Test
	public void reportOlderThanTheWindowGoesToTimeoutTableAndNoReportFile() {
		String t = taskId();
		String mdn = "13905" + t.substring(10, 16);
		// 2 * 24 * 3600 * 1000 = 172800000 ms. The L suffix makes the last multiply long, and the
		// result puts SENDTIME two days back.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		RedisMqConsumer consumer = new RedisMqConsumer("platform_arrive_yx");
		try {
			push("platform_arrive_yx", report("8", t, mdn, 0, 1, "1", "UNDELIV", twoDaysAgo));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE_TIMEOUT where TASKID=?", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_ARRIVE_TIMEOUT where TASKID=?", t).get(0);
		assertEquals("UNDELIV", row.get("STAT_DESC"));
		assertEquals("1", row.get("RESULT"));
		// A late report is not also stored in SMS_ARRIVE.
		assertTrue(TestSupport.rows("select 1 from SMS_ARRIVE where TASKID=?", t).isEmpty());
		// no sms_submit_noreport row to clear: the report is written to the no-report file instead
		assertEquals(1, fileLines(SystemMessage.getString("fail_path") + "/report_norpt", "norpt_report_",
				"TASKID=" + t + "\tMDN=" + mdn + "\tNUM=0"));
		TestSupport.update("delete from SMS_ARRIVE_TIMEOUT where TASKID=?", t);
	}

	@Test
	public void againSmsReportWritesTheNoReportFile() {
		String t = taskId();
		// The file line must contain this TASKID, MDN and NUM sequence; CHANNELID is only appended
		// to the pushed message.
		String line = "TASKID=" + t + "\tMDN=13906" + t.substring(10, 16) + "\tNUM=1";
		RedisMqConsumer consumer = new RedisMqConsumer("again_sms_report");
		try {
			push("again_sms_report", line + "\tCHANNELID=3");
			assertTrue(TestSupport.await(() -> fileLines(SystemMessage.getString("fail_path") + "/report_norpt",
					"norpt_report_", line) == 1, 10000));
		} finally {
			consumer.close();
		}
	}

	@Test
	public void longSmsFailStoresThePart() {
		String t = taskId();
		String mdn = "13907" + t.substring(10, 16);
		RedisMqConsumer consumer = new RedisMqConsumer("long_sms_fail");
		try {
			// CONTENT begins with a bracketed sign, and that bracketed part is expected in the
			// SIGN column.
			push("long_sms_fail", report(SP_LONG, t, mdn, 2, 3, "0", "DELIVRD", System.currentTimeMillis()) + "\tCONTENT=【签名】第三段");
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE_LONG_FAIL where TASKID=?", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_ARRIVE_LONG_FAIL where TASKID=?", t).get(0);
		assertEquals(SP_LONG, row.get("SP_ID"));
		// Numeric columns come back as some Number subtype, hence the cast before comparing.
		assertEquals(2L, ((Number) row.get("NUM")).longValue());
		assertEquals(3L, ((Number) row.get("SIZES")).longValue());
		assertEquals("DELIVRD", row.get("STAT_DESC"));
		assertEquals("2", row.get("OTYPE"));
		assertEquals("【签名】", row.get("SIGN"));
		TestSupport.update("delete from SMS_ARRIVE_LONG_FAIL where TASKID=?", t);
	}
}
