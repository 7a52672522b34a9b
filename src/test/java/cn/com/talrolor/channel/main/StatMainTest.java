/*
 * Runs StatMain.main against a pending sms_phonepool_task row whose file holds one number, then
 * waits for the task to reach status 2 and for the number to sit in sms_phonepool under a group
 * tied to the task. The task id is found again by its random remark. Cleanup stops every
 * SmsPhonePoolTaskHandle thread in this JVM, then deletes pool rows, groups, task and file.
 */
package cn.com.talrolor.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.parser.handler.SmsPhonePoolTaskHandle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** The statistics start (not a slave node) runs the phone-pool import: a pending task is imported and finished. */
public class StatMainTest {

	@Test
	public void startImportsPendingPhonePoolTask() throws Exception {
		// Seven-digit n makes the phone 1361 plus seven digits, eleven in all, e.g. 13611234567.
		long n = ThreadLocalRandom.current().nextLong(1000000L, 9999999L);
		File file = new File("/tmp/sms-run/data/phonepool/stat_" + n + ".txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("1361" + n + "\n").getBytes(StandardCharsets.UTF_8));
		String remark = "s" + n;
		// The row is inserted with status 0, the pending state the start is expected to pick up.
		TestSupport.update("insert into sms_phonepool_task(filepath,`groups`,city,remark,channel_id,status,createtime) values(?,1,'nb',?,'9',0,now())",
				file.getPath(), remark);
		Object id = TestSupport.rows("select id from sms_phonepool_task where remark=?", remark).get(0).get("id");

		StatMain.main(new String[0]);
		try {
			// Status 2 is the finished state this test waits for.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_phonepool_task where id=? and status=2", id).size() == 1, 15000));
			assertEquals(1, TestSupport.rows("select 1 from sms_phonepool p join sms_phonepool_group g on g.id=p.gid where g.taskid=? and p.phone=?", id, "1361" + n).size());
		} finally {
			// the start keeps no handle to its task thread; stop it so it does not outlive this test
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// getAllStackTraces lists only live threads, so handles that have already ended
				// are not touched.
				if (t instanceof SmsPhonePoolTaskHandle) {
					((SmsPhonePoolTaskHandle) t).close();
				}
			}
			// Pool rows are deleted through the join before their groups, because once a group is
			// gone its rows can no longer be found by taskid.
			TestSupport.update("delete p from sms_phonepool p join sms_phonepool_group g on g.id=p.gid where g.taskid=?", id);
			TestSupport.update("delete from sms_phonepool_group where taskid=?", id);
			TestSupport.update("delete from sms_phonepool_task where id=?", id);
			file.delete();
		}
	}
}
