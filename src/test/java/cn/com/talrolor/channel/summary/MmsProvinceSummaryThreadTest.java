/*
 * Checks that MmsProvinceSummaryThread reads a closed provc_mms_sum Redis bucket and writes
 * mms_sp_province_summary rows. Fields sharing an SP, channel, carrier, province and day key fill
 * a single row, while a second province produces a second row. The test seeds the bucket and its
 * flag entry, waits until every field is stored, then checks the column values.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A closed provc_mms_sum bucket becomes one summary row per SP, channel, carrier, province and day. */
public class MmsProvinceSummaryThreadTest {

	@Test
	public void bucketIsInsertedThenAddedToTheSameRow() {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
		// From the assertions, the key suffix carries channel 12, otype 2, the province and the
		// day 2024-01-05; the prefix ss fills submit_succ and as fills arrive_succ.
		String key = "_" + sp + "_12_2_广东_20240105";
		// Rounds the current time in seconds down to a 30 s boundary and goes back 600 s, so the
		// bucket is ten minutes old; for example, 1704456017 becomes 1704456000 and then
		// 1704455400.
		long pnow = System.currentTimeMillis() / 1000 / 30 * 30 - 600;
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("provc_mms_sum_" + pnow, "ss" + key, "5");
			jedis.hset("provc_mms_sum_" + pnow, "as" + key, "4");
			// Uses the same SP with another province and only a submit count, so its row keeps
			// arrive_succ null and the wait below counts two submit rows but one arrive row.
			jedis.hset("provc_mms_sum_" + pnow, "ss_" + sp + "_12_2_浙江_20240105", "1");
			// Lists the bucket's timestamp in provc_mms_sum_flag with the value 0, next to the
			// bucket data.
			jedis.hset("provc_mms_sum_flag", String.valueOf(pnow), "0");
		}
		MmsProvinceSummaryThread thread = new MmsProvinceSummaryThread();
		thread.start();
		try {
			// The bucket's three fields are read in hash order: wait until all of them are stored.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from mms_sp_province_summary where spid=? and submit_succ is not null", sp).size() == 2
					&& TestSupport.rows("select 1 from mms_sp_province_summary where spid=? and arrive_succ is not null", sp).size() == 1, 15000));
		} finally {
			thread.close();
		}
		// Ordering by submit_succ descending puts 广东 (5) before 浙江 (1), which fixes the row
		// indexes the assertions use.
		List<Map<String, Object>> rows = TestSupport.rows(
				"select province,stat_time,channelid,otype,submit_succ,arrive_succ from mms_sp_province_summary where spid=? order by submit_succ desc", sp);
		assertEquals(2, rows.size());
		assertEquals("广东", rows.get(0).get("province"));
		assertEquals("2024-01-05", rows.get(0).get("stat_time").toString());
		assertEquals("12", rows.get(0).get("channelid"));
		assertEquals("2", rows.get(0).get("otype"));
		assertEquals(5L, ((Number) rows.get(0).get("submit_succ")).longValue());
		assertEquals(4L, ((Number) rows.get(0).get("arrive_succ")).longValue());
		assertEquals("浙江", rows.get(1).get("province"));
		TestSupport.update("delete from mms_sp_province_summary where spid=?", sp);
	}
}
