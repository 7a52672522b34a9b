/*
 * Checks that AuditTaskCountThread counts an SP's sms_api_audit_task rows from the previous minute
 * and stores that count in Redis under sapi_au_<sp>_<yyyyMMddHHmm>.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.JedisUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class AuditTaskCountThreadTest {

	@Test
	public void passCountsLastMinutesAuditTasksPerSp() throws Exception {
		// the pass counts the minute before the one it runs in: keep clear of a minute change
		assertTrue(TestSupport.await(() -> System.currentTimeMillis() % 60000 < 50000, 15000));
		// An SP id from the nanosecond clock ties the Redis key and the cleanup delete to this run
		// only.
		String sp = String.valueOf(700000 + System.nanoTime() % 100000);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -1);
		// Second 30 puts the three rows mid-minute; e.g. at 10:05:20 they get 10:04:30 and the key
		// minute ends in 1004, while the fourth row below gets 10:03:30.
		c.set(Calendar.SECOND, 30);
		String createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
		String minute = new SimpleDateFormat("yyyyMMddHHmm").format(c.getTime());
		for (int i = 0; i < 3; i++) {
			TestSupport.update("insert into sms_api_audit_task(id,sp_id,content,status,otype,createtime) values(?,?,'x',0,'2',?)",
					sp + i, sp, createtime);
		}
		c.add(Calendar.MINUTE, -1);
		TestSupport.update("insert into sms_api_audit_task(id,sp_id,content,status,otype,createtime) values(?,?,'x',0,'2',?)",
				sp + "9", sp, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));

		AuditTaskCountThread t = new AuditTaskCountThread();
		t.start();
		try {
			assertTrue(TestSupport.await(() -> JedisUtil.get("sapi_au_" + sp + "_" + minute) != null, 10000));
			// A count of three rather than four shows that the row from the earlier minute is left
			// out.
			assertEquals("3", JedisUtil.get("sapi_au_" + sp + "_" + minute));
		} finally {
			t.close();
			TestSupport.update("delete from sms_api_audit_task where sp_id=?", sp);
			JedisUtil.del("sapi_au_" + sp + "_" + minute);
		}
	}
}
