/*
 * Exercises the bucket-summary threads one pass each: counters are written to a Redis bucket hash
 * named after a past 30-second slot, the slot is registered in the thread's flag hash, and the
 * thread is run until its output appears. The output is a database summary row for most threads
 * and, for the API task thread, a JSON message on the update_api_task list. Each test uses random
 * SP or task ids, so runs do not share rows. Each test deletes its rows after asserting.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.main.HookThread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Closed counter buckets (flag hash → bucket hash) become summary rows or task records, one pass each. */
public class SummaryThreadsTest {

	/**
	 * The current epoch second is rounded down to a 30-second boundary and then moved back 600 s,
	 * so the slot is well past. For example, 1700000017 becomes 1700000010 and then 1699999410.
	 */
	private static final long PNOW = System.currentTimeMillis() / 1000 / 30 * 30 - 600;

	/**
	 * A random six-digit id is returned as a string, because it is used both in Redis field names
	 * and in SQL parameters.
	 */
	private static String sp() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	/** Writes the bucket fields (name, value, name, value...), flags it and runs one pass of the thread until done. */
	private static void pass(HookThread thread, String flag, String bucket, BooleanSupplier done, String... fields) {
		// fields alternates name and value, so i steps by 2 and needs an even length. The flag
		// entry is written only after the whole bucket, so the thread never finds a flagged slot
		// with partial data.
		try (Jedis jedis = TestSupport.redis()) {
			for (int i = 0; i < fields.length; i += 2) {
				jedis.hset(bucket, fields[i], fields[i + 1]);
			}
			jedis.hset(flag, String.valueOf(PNOW), "0");
		}
		thread.start();
		try {
			assertTrue(TestSupport.await(done, 15000));
		} finally {
			// Only close() is called here, with no join, so the thread can still be finishing
			// while the test reads the results.
			thread.close();
		}
	}

	/**
	 * JDBC may return Integer, Long or BigDecimal for these columns, and all of them reduce to a
	 * long here.
	 */
	private static long num(Object o) {
		return ((Number) o).longValue();
	}

	@Test
	public void apiTaskBucketBecomesOneRecordPerTaskOnUpdateApiTask() {
		// Appending "77" gives an eight-digit task id that cannot be confused with a six-digit
		// sp() value.
		String task = sp() + "77";
		// A one-element array lets the lambda hand the parsed message back to the test method.
		JSONObject[] found = new JSONObject[1];
		BooleanSupplier sent = () -> {
			try (Jedis jedis = TestSupport.redis()) {
				for (String msg : jedis.lrange("update_api_task", 0, -1)) {
					if (msg.contains("\"ID\":\"" + task + "\"")) {
						// The matching message is removed so it does not stay on the shared queue
						// for other consumers or later runs.
						jedis.lrem("update_api_task", 0, msg);
						found[0] = JSON.parseObject(msg);
						return true;
					}
				}
			}
			return false;
		};
		// The bucket holds succ_<task> = 3 and fail_<task> = 1, and these must come back as SUCC
		// and FAIL in the message.
		pass(new SmsApiSendTaskSummaryThread(), "send_task_summary_flag", "ts_" + PNOW, sent, "succ_" + task, "3", "fail_" + task, "1");
		assertEquals("3", found[0].getString("SUCC"));
		assertEquals("1", found[0].getString("FAIL"));
		assertNotNull(found[0].getString("UUID"));
	}

	@Test
	public void cmppPushReportCountersMergeIntoOneDayRowAndTwoDigitYearIsWidened() {
		String sp = sp();
		// The fields are "rs_"/"rf_" + sp + "_yyMMdd". The date 190305 must be stored as
		// 2019-03-05, and both counters must land in one row.
		pass(new CmppSpSummaryThread(), "crpt_sum_flag", "crpt_" + PNOW,
				() -> TestSupport.rows("select 1 from sms_sp_pushreport_summary where SPID=? and SUCCNUM is not null and FAILNUM is not null", sp).size() == 1,
				"rs_" + sp + "_190305", "5", "rf_" + sp + "_190305", "2");
		List<Map<String, Object>> rows = TestSupport.rows("select STAT_TIME,SUCCNUM,FAILNUM from sms_sp_pushreport_summary where SPID=?", sp);
		assertEquals(1, rows.size());
		assertEquals("2019-03-05", rows.get(0).get("STAT_TIME").toString());
		assertEquals(5, num(rows.get(0).get("SUCCNUM")));
		assertEquals(2, num(rows.get(0).get("FAILNUM")));
		TestSupport.update("delete from sms_sp_pushreport_summary where SPID=?", sp);
	}

	@Test
	public void spUidCountersGoToTheirUidRowAndMissingUidIsZero() {
		String sp = sp();
		// Fields end in _<date>_<uid> or just _<date>. The bare "ss_..._20240105" field must
		// become a UID 0 row, so two rows are expected.
		pass(new SmsSpUidSummaryThread(), "sp_uid_sum_flag", "sp_uid_sum_" + PNOW,
				() -> TestSupport.rows("select 1 from SMS_SP_USER_SUMMARY where SPID=? and UID=77 and ARRIVE_SUCC is not null", sp).size() == 1
						&& TestSupport.rows("select 1 from SMS_SP_USER_SUMMARY where SPID=? and UID=0", sp).size() == 1,
				"ss_" + sp + "_20240105_77", "4", "as_" + sp + "_20240105_77", "3", "ss_" + sp + "_20240105", "2");
		// Ordering by UID puts the UID 0 row (SUCC 2) first and the UID 77 row (SUCC 4,
		// ARRIVE_SUCC 3) second.
		List<Map<String, Object>> rows = TestSupport.rows("select UID,SUCC,ARRIVE_SUCC from SMS_SP_USER_SUMMARY where SPID=? order by UID", sp);
		assertEquals(2, rows.size());
		assertEquals(2, num(rows.get(0).get("SUCC")));
		assertEquals(4, num(rows.get(1).get("SUCC")));
		assertEquals(3, num(rows.get(1).get("ARRIVE_SUCC")));
		TestSupport.update("delete from SMS_SP_USER_SUMMARY where SPID=?", sp);
	}

	@Test
	public void spSummaryAddsToTheExistingDayRow() {
		String sp = sp();
		// The row is seeded with SUCC 10, so the pass must add its 4 to it and give 14, not
		// overwrite it.
		TestSupport.update("insert into SMS_SP_SUMMARY(SPID,STAT_TIME,SUCC) values(?,'2024-01-05',10)", sp);
		pass(new SmsSpSummaryThread(), "sp_sum_flag", "sp_sum_" + PNOW,
				() -> TestSupport.rows("select 1 from SMS_SP_SUMMARY where SPID=? and ARRIVE_FAIL is not null", sp).size() == 1,
				"ss_" + sp + "_20240105", "4", "af_" + sp + "_20240105", "1");
		List<Map<String, Object>> rows = TestSupport.rows("select SUCC,ARRIVE_FAIL from SMS_SP_SUMMARY where SPID=?", sp);
		assertEquals(1, rows.size());
		assertEquals(14, num(rows.get(0).get("SUCC")));
		assertEquals(1, num(rows.get(0).get("ARRIVE_FAIL")));
		TestSupport.update("delete from SMS_SP_SUMMARY where SPID=?", sp);
	}

	@Test
	public void mmsSpSummaryInsertsThenAddsToTheDayRow() {
		String sp = sp();
		// There is no existing row here, so the pass inserts TOTAL 6 and SUCC 5 into one
		// MMS_SP_SUMMARY row for 2024-01-05.
		pass(new MmsSpSummaryThread(), "sp_mms_sum_flag", "sp_mms_sum_" + PNOW,
				() -> TestSupport.rows("select 1 from MMS_SP_SUMMARY where SPID=? and TOTAL is not null and SUCC is not null", sp).size() == 1,
				"total_" + sp + "_20240105", "6", "ss_" + sp + "_20240105", "5");
		Map<String, Object> row = TestSupport.rows("select TOTAL,SUCC,STAT_TIME from MMS_SP_SUMMARY where SPID=?", sp).get(0);
		assertEquals(6, num(row.get("TOTAL")));
		assertEquals(5, num(row.get("SUCC")));
		assertEquals("2024-01-05", row.get("STAT_TIME").toString());
		TestSupport.update("delete from MMS_SP_SUMMARY where SPID=?", sp);
	}

	@Test
	public void taskSummaryInsertsOneRowPerCounterField() {
		String task = sp() + "88";
		// Each counter field becomes its own row, so two fields mean two rows. The field layout is
		// task_channel_otype_province_date.
		pass(new SmsTaskSummaryThread(), "task_sum_flag", "task_sum_" + PNOW,
				() -> TestSupport.rows("select 1 from sms_task_summary where taskId=?", task).size() == 2,
				"tss_" + task + "_12_1_广东_20240105", "3", "tas_" + task + "_12_1_广东_20240105", "2");
		List<Map<String, Object>> rows = TestSupport.rows(
				"select channelId,otype,province,statTime,succ,arriveSucc from sms_task_summary where taskId=? order by succ desc", task);
		assertEquals("12", rows.get(0).get("channelId"));
		assertEquals("1", rows.get(0).get("otype"));
		assertEquals("广东", rows.get(0).get("province"));
		assertEquals("20240105", rows.get(0).get("statTime"));
		assertEquals(3, num(rows.get(0).get("succ")));
		assertEquals(2, num(rows.get(1).get("arriveSucc")));
		TestSupport.update("delete from sms_task_summary where taskId=?", task);
	}
}
