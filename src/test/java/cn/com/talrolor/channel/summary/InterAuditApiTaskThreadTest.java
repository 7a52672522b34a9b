/*
 * Checks that InterAuditApiTaskThread(2) queues passed international audit rows for sending and
 * deletes them. Three rows share one id under a fresh SP written through FeeThreadsTest.spFile;
 * two rows have status 2 and one has status 3. The test waits until only one row is left, then
 * counts and removes the Redis messages on apipc_hy_2 that mention the id. Two messages must be
 * queued and the status 3 row must remain. The finally block deletes the rows and the SP lines.
 */
package cn.com.talrolor.channel.summary;

import static cn.com.talrolor.channel.summary.FeeThreadsTest.dropSpLines;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.spFile;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Passed international audit rows (one per number) are queued for sending and deleted by iid. */
public class InterAuditApiTaskThreadTest {

	@Test
	public void passedNumbersAreQueuedAndDeleted() throws Exception {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		// n % 100000 + 700000 gives an SP id from 700000 to 799999; the same n, prefixed with "I",
		// forms the task id.
		String sp = String.valueOf(n % 100000 + 700000), taskId = "I" + n;
		spFile("spId=" + sp + "\tis_api_billing=1\tsp_type=1\tsend_priority=2");
		// The status goes in through %d, so a single template serves both the passed rows and the
		// one left alone.
		String insert = "insert into inter_api_audit_task(id,sp_id,intermdns,content,status,createtime) values(?,?,?,'hi',%d,now())";
		TestSupport.update(String.format(insert, 2), taskId, sp, "85291234567");
		TestSupport.update(String.format(insert, 2), taskId, sp, "85291234568");
		TestSupport.update(String.format(insert, 3), taskId, sp, "85291234569");

		try {
			InterAuditApiTaskThread thread = new InterAuditApiTaskThread(2);
			thread.start();
			try {
				// Waiting for exactly one remaining row means that both status 2 rows were
				// deleted.
				assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from inter_api_audit_task where id=?", taskId).size() == 1, 15000));
			} finally {
				thread.close();
			}
			int queued = 0;
			try (Jedis jedis = TestSupport.redis()) {
				// Each matching message is also removed with lrem, so the shared list is left
				// without this test's entries.
				for (String msg : jedis.lrange("apipc_hy_2", 0, -1)) {
					if (msg.contains("\"" + taskId + "\"")) {
						queued++;
						jedis.lrem("apipc_hy_2", 0, msg);
					}
				}
			}
			assertTrue(queued == 2);
			assertTrue(TestSupport.rows("select 1 from inter_api_audit_task where id=? and status=3", taskId).size() == 1);
		} finally {
			TestSupport.update("delete from inter_api_audit_task where id=?", taskId);
			dropSpLines(sp);
		}
	}
}
