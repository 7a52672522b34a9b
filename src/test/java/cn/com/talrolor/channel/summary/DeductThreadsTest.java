/*
 * Runs DeductSmsProcessThread over due sms_deduct_arrive rows and checks the submit and report
 * lines it writes to Redis lists. It also checks the status each row ends in: 5 after success, 4
 * after failure. A second test shows an SP above its success percentage getting a failed report. A
 * third feeds submit and arrive records to UpdateDeductTaskThread and checks the result columns it
 * appends to the row.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Deducted messages: the three DeductSmsProcessThread instances of RedisMain (status 0 success, 3 fail, 6 ahead-success)
 * turn due sms_deduct_arrive rows into synthetic submit/report lines; UpdateDeductTaskThread writes the results back.
 */
public class DeductThreadsTest {

	/**
	 * Placeholders: sp_id, taskid, sizes, status, source, sn; send_time is 60 s and create_time 30
	 * s in the past.
	 */
	private static final String INSERT = "insert into sms_deduct_arrive(sp_id,taskid,mdn,callmdn,sizes,send_time,res_content,status,create_time,source,sn,price)"
			+ " values(?,?,'13800138000','1069001',?,DATE_SUB(now(),INTERVAL 60 SECOND),'hi',?,DATE_SUB(now(),INTERVAL 30 SECOND),?,?,'0.05')";

	private static String status(String taskId) {
		// Returns the status of the first row with that task id as text, e.g. "5", so callers
		// compare it with strings.
		return String.valueOf(TestSupport.rows("select status from sms_deduct_arrive where taskid=?", taskId).get(0).get("status"));
	}

	/** Lines of a Redis list (db 0) carrying TASKID=taskId; they are removed from the list. */
	private static List<String> take(String list, String taskId) {
		List<String> found = new ArrayList<String>();
		try (Jedis jedis = TestSupport.redis()) {
			for (String line : jedis.lrange(list, 0, -1)) {
				if (line.contains("TASKID=" + taskId + "\t")) {
					found.add(line);
					jedis.lrem(list, 0, line);
				}
			}
		}
		return found;
	}

	@Test
	public void dueDeductRowsBecomeSubmitAndReportLines() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		// The prefixes only keep the four task ids apart, and n keeps them unique across runs.
		String sp = String.valueOf(700000 + n % 90000), t0 = "2601101200" + n, t3 = "2601131200" + n, t6 = "2601161200" + n, tn = "2601101201" + n;
		// SP config with deduct_flag 1 and succ_channel 77; the success reports must show 77 as
		// CHANNELID.
		TestSupport.update("insert into sms_sp_special_config(sp_id,deduct_flag,delay_second,succ_channel) values(?,1,1,'77')", sp);
		TestSupport.update(INSERT, sp, t0, 2, 0, "api", "cmpp:2:1069:a,b,c");
		TestSupport.update(INSERT, sp, t3, 1, 3, "interapi", null);
		TestSupport.update(INSERT, sp, t6, 1, 6, "api", null);
		TestSupport.update(INSERT, sp, tn, 1, 0, null, null);
		// One thread per status: 0 for t0 and tn, 3 for t3, 6 for t6.
		DeductSmsProcessThread[] threads = {new DeductSmsProcessThread(0), new DeductSmsProcessThread(3), new DeductSmsProcessThread(6)};
		for (DeductSmsProcessThread t : threads) {
			t.start();
		}
		try {
			// Done when every row has its end status: 5 for the success, ahead-success and
			// sourceless rows, 4 for the failed one.
			assertTrue(TestSupport.await(() -> "5".equals(status(t0)) && "4".equals(status(t3)) && "5".equals(status(t6)) && "5".equals(status(tn)), 20000));
		} finally {
			for (DeductSmsProcessThread t : threads) {
				t.close();
			}
			TestSupport.update("delete from sms_sp_special_config where sp_id=?", sp);
		}
		// success: one submit and one report per segment on the SP's success channel; the cmpp sn is split per segment
		List<String> submits = take("sms_submit_yx", t0), reports = take("sms_report_yx", t0);
		assertEquals(2, submits.size());
		assertEquals(2, reports.size());
		String all = String.join("\n", submits) + "\n" + String.join("\n", reports);
		// sizes 2 means two segments; the sn items a,b,c are split so that the first segment gets
		// a and the second gets b,c.
		assertTrue(all.contains("SN=cmpp:2:1069:a\t") && all.contains("SN=cmpp:2:1069:b,c\t"));
		for (String r : reports) {
			assertTrue(r, r.contains("CHANNELID=77\t") && r.contains("RESULT=0\t") && r.contains("DESC=DELIVRD\t"));
		}
		// fail: international source, channel 0 with GB:0012
		List<String> failReports = take("inter_report", t3);
		assertEquals(1, take("inter_submit", t3).size());
		assertEquals(1, failReports.size());
		assertTrue(failReports.get(0).contains("CHANNELID=0\t") && failReports.get(0).contains("DESC=GB:0012\t"));
		// ahead-success
		assertEquals(1, take("sms_submit_yx", t6).size());
		assertEquals(1, take("sms_report_yx", t6).size());
		// a row without a source is sent as a domestic one
		assertEquals(1, take("sms_submit_yx", tn).size());
		assertEquals(1, take("sms_report_yx", tn).size());
		TestSupport.update("delete from sms_deduct_arrive where sp_id=?", sp);
	}

	@Test
	public void successRateAboveTheSpLimitTurnsTheReportIntoAFailure() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		String sp = String.valueOf(800000 + n % 90000), t = "2602011200" + n, day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String cutKey = "statSpCut_" + sp + "_" + day, failKey = "statSpCutFail_" + sp + "_" + day;
		// succ_percent 90 is this SP's success limit, and the cut counter set below already puts
		// it above that limit.
		TestSupport.update("insert into sms_sp_special_config(sp_id,deduct_flag,delay_second,succ_percent) values(?,1,1,90)", sp);
		TestSupport.update(INSERT, sp, t, 1, 0, "api", null);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set(cutKey, "10"); // 10 cut, none failed yet: rate 100 > 90
		}
		DeductSmsProcessThread thread = new DeductSmsProcessThread(0);
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> "5".equals(status(t)), 15000));
		} finally {
			thread.close();
			TestSupport.update("delete from sms_sp_special_config where sp_id=?", sp);
		}
		List<String> reports = take("sms_report_yx", t), submits = take("sms_submit_yx", t);
		assertEquals(1, reports.size());
		assertTrue(reports.get(0).contains("RESULT=1\t") && reports.get(0).contains("DESC=UNDELIV\t"));
		// Only the report fails; the submit stays RESULT=0, and today's fail counter rises to 1.
		assertTrue(submits.get(0).contains("RESULT=0\t"));
		try (Jedis jedis = TestSupport.redis()) {
			assertEquals("1", jedis.get(failKey));
			jedis.del(cutKey, failKey);
		}
		TestSupport.update("delete from sms_deduct_arrive where sp_id=?", sp);
	}

	@Test
	public void submitAndArriveResultsAreAppendedToTheDeductRow() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		String sp = String.valueOf(600000 + n % 90000), t = "2603011200" + n;
		TestSupport.update(INSERT, sp, t, 2, 5, "api", null);
		try (Jedis jedis = TestSupport.redis()) {
			String msg = "{\"TYPE\":\"%s\",\"SPID\":\"" + sp + "\",\"TASKID\":\"" + t + "\",\"MDN\":\"13800138000\",\"NUM\":\"%s\",\"RESULT\":\"%s\",\"DESC\":\"%s\"}";
			// One lpush adds all three records: submits for segments 0 and 1, and an arrive for
			// segment 0 with RESULT 1.
			jedis.lpush("deduct_sms_record", String.format(msg, "submit", "0", "0", "OK"), String.format(msg, "submit", "1", "0", "OK"),
					String.format(msg, "arrive", "0", "1", "UNDELIV"));
		}
		UpdateDeductTaskThread thread = new UpdateDeductTaskThread();
		thread.start();
		try {
			// Done once RES_RESULT ends with segment 1's entry and RESULT is set, which means all
			// three records have been applied.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_deduct_arrive where taskid=? and RES_RESULT like '%1:0,' and RESULT is not null", t).size() == 1, 15000));
		} finally {
			thread.close();
		}
		java.util.Map<String, Object> row = TestSupport.rows("select RES_RESULT,RES_DESC,RESULT,STAT_DESC from sms_deduct_arrive where taskid=?", t).get(0);
		// Each column collects "<segment>:<value>," entries; the submits fill RES_RESULT and
		// RES_DESC, and the arrive fills RESULT and STAT_DESC.
		assertEquals("0:0,1:0,", row.get("RES_RESULT"));
		assertEquals("0:OK,1:OK,", row.get("RES_DESC"));
		assertEquals("0:1,", row.get("RESULT"));
		assertEquals("0:UNDELIV,", row.get("STAT_DESC"));
		TestSupport.update("delete from sms_deduct_arrive where taskid=?", t);
	}
}
