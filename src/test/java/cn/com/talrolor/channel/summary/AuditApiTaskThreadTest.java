/*
 * Drives an AuditApiTaskThread built for status 2 over two new sms_api_audit_task rows. The row
 * with no cron_time must land on the apipc_yx_1 Redis list. The row due in an hour must move to
 * sms_api_audit_task_cron with its fields kept. Both source rows have to be gone before the queue
 * and the cron table are checked.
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

/** Passed SMS API audit tasks: sent to the apipc queue or scheduled in the cron table, then deleted. */
public class AuditApiTaskThreadTest {

	/**
	 * Scans the whole list for a message that quotes the task id and removes the first match, so
	 * each check also clears the queue for later runs.
	 */
	private static boolean queued(String taskId) {
		try (Jedis jedis = TestSupport.redis()) {
			for (String msg : jedis.lrange("apipc_yx_1", 0, -1)) {
				if (msg.contains("\"" + taskId + "\"")) {
					jedis.lrem("apipc_yx_1", 0, msg);
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void passedTasksAreQueuedOrScheduledAndDeleted() {
		// A random nine-digit number keeps ids and numbers distinct across runs; e.g. n=123456789
		// gives the ids A123456789 and B123456789.
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		String now = "A" + n, later = "B" + n;
		String insert = "insert into sms_api_audit_task(id,sp_id,content,mobilenumber,mobilemdns,otype,status,createtime,cron_time)"
				+ " values(?,?,'hello',1,?,'2',2,now(),%s)";
		TestSupport.update(String.format(insert, "null"), now, "77", "1380" + n % 10000000);
		TestSupport.update(String.format(insert, "DATE_ADD(now(),INTERVAL 1 HOUR)"), later, "77", "1390" + n % 10000000);

		AuditApiTaskThread thread = new AuditApiTaskThread(2);
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_api_audit_task where id in (?,?)", now, later).isEmpty(), 15000));
		} finally {
			thread.close();
		}
		assertTrue(queued(now));
		assertTrue(!queued(later));
		List<Map<String, Object>> cron = TestSupport.rows("select sp_id,otype,status,cron_time from sms_api_audit_task_cron where id=?", later);
		assertEquals(1, cron.size());
		assertEquals("2", cron.get(0).get("otype"));
		assertEquals(2, ((Number) cron.get(0).get("status")).intValue());
		assertTrue(cron.get(0).get("cron_time") != null);
		TestSupport.update("delete from sms_api_audit_task_cron where id=?", later);
	}
}
