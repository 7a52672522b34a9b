/*
 * Checks that SmsSendTaskSummaryThread adds the counters of a closed web_ts bucket to
 * sms_send_task rows. A counter whose task has no row is put on the web_send_task_summary_retry
 * list. The test seeds one task row and a bucket holding counters for it and for the next id, then
 * waits for the arrive count and for the retry entry. It then checks the added, copied and
 * untouched columns.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Task counters from a closed web_ts bucket are added to the task row; a task with no row goes to the retry list. */
public class SmsSendTaskSummaryThreadTest {

	/**
	 * Scans the retry list for a JSON message containing "ID":"<id>", removes the first match and
	 * returns true, or returns false when none is found; inside await it is polled until it
	 * succeeds.
	 */
	private static boolean retried(String id) {
		try (Jedis jedis = TestSupport.redis()) {
			for (String msg : jedis.lrange("web_send_task_summary_retry", 0, -1)) {
				if (msg.contains("\"ID\":\"" + id + "\"")) {
					jedis.lrem("web_send_task_summary_retry", 0, msg);
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void bucketCountersAreAddedToTheTask() {
		// A ten-digit random id; id + 1 is used as the task that has no row.
		long id = ThreadLocalRandom.current().nextLong(1000000000L, 9999999999L);
		String missing = String.valueOf(id + 1);
		// SUBMIT_SUCC starts at 2, so the bucket's ss value of 3 must bring it to 5.
		TestSupport.update("insert into sms_send_task(id,SP_ID,content,STATUS,SUBMIT_SUCC,CREATETIME) values(?,1,'x',1,2,now())", id);
		// Rounds down to a 30 s boundary and goes back 600 s, so the bucket is ten minutes old.
		long pnow = System.currentTimeMillis() / 1000 / 30 * 30 - 600;
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("web_ts_" + pnow, "ss_" + id, "3");
			// A negative counter is stored as given: SUBMIT_FAIL starts unset and is expected to
			// read -1.
			jedis.hset("web_ts_" + pnow, "sf_" + id, "-1");
			jedis.hset("web_ts_" + pnow, "as_" + id, "2");
			jedis.hset("web_ts_" + pnow, "ss_" + missing, "1");
			jedis.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
		}
		SmsSendTaskSummaryThread thread = new SmsSendTaskSummaryThread();
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_send_task where id=? and ARRIVE_SUCC=2", id).size() == 1, 15000));
			assertTrue(TestSupport.await(() -> retried(missing), 5000));
		} finally {
			thread.close();
		}
		Map<String, Object> row = TestSupport.rows("select SUBMIT_SUCC,SUBMIT_FAIL,ARRIVE_FAIL from sms_send_task where id=?", id).get(0);
		assertEquals(5, ((Number) row.get("SUBMIT_SUCC")).intValue());
		assertEquals(-1, ((Number) row.get("SUBMIT_FAIL")).intValue());
		// The bucket has no af field, so ARRIVE_FAIL stays null.
		assertEquals(null, row.get("ARRIVE_FAIL"));
		TestSupport.update("delete from sms_send_task where id=?", id);
	}
}
