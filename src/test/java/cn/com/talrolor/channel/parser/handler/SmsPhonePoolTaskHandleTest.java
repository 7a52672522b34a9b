/*
 * Checks that a pending phone-pool task (status 0) imports its number file. The test writes six
 * lines: three new numbers, a repeat of the third, a non-number, and a number already in
 * sms_phonepool. It inserts the task for two groups in city 'hz' and starts the handler. After
 * waiting for status 2 it checks the counters, the group rows and where the numbers went. It then
 * deletes the imported numbers, groups, the known number, the task and the file.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** A pending phone-pool task imports its file: new valid numbers go into groups, the rest are counted as existing. */
public class SmsPhonePoolTaskHandleTest {

	@Test
	public void pendingTaskImportsNewNumbersIntoGroups() throws Exception {
		long n = ThreadLocalRandom.current().nextLong(1000000L, 9999999L);
		// All four numbers share the random tail n and differ only in their fourth digit, so they
		// are unique to this run.
		String p1 = "1351" + n, p2 = "1352" + n, p3 = "1353" + n, known = "1354" + n;
		File file = new File("/tmp/sms-run/data/phonepool/pool_" + n + ".txt");
		file.getParentFile().mkdirs();
		// Six lines in total: p1, p2, p3, p3 again, "abc" and known.
		Files.write(file.toPath(), String.join("\n", p1, p2, p3, p3, "abc", known).getBytes(StandardCharsets.UTF_8));
		TestSupport.update("insert into sms_phonepool(city,gid,phone,createtime) values('hz',0,?,now())", known);
		String remark = "r" + n;
		TestSupport.update("insert into sms_phonepool_task(filepath,`groups`,city,remark,channel_id,status,createtime) values(?,2,'hz',?,'9',0,now())",
				file.getPath(), remark);
		Object id = TestSupport.rows("select id from sms_phonepool_task where remark=?", remark).get(0).get("id");

		SmsPhonePoolTaskHandle handle = new SmsPhonePoolTaskHandle();
		handle.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_phonepool_task where id=? and status=2", id).size() == 1, 15000));
		} finally {
			// Stops the handler whether or not the wait succeeded.
			handle.close();
		}
		Map<String, Object> task = TestSupport.rows("select existnum,total,parsernum,finishtime from sms_phonepool_task where id=?", id).get(0);
		// existnum 3 covers the repeated p3, "abc" and the pre-existing known number. That leaves
		// parsernum 3 of total 6.
		assertEquals(3, ((Number) task.get("existnum")).intValue());
		assertEquals(6, ((Number) task.get("total")).intValue());
		assertEquals(3, ((Number) task.get("parsernum")).intValue());
		assertTrue(task.get("finishtime") != null);
		// The task asked for 2 groups, so two group rows are expected.
		assertEquals(2, TestSupport.rows("select 1 from sms_phonepool_group where taskid=? and city='hz' and channel_id='9'", id).size());
		assertEquals(3, TestSupport.rows("select 1 from sms_phonepool p join sms_phonepool_group g on g.id=p.gid where g.taskid=? and p.phone in (?,?,?)",
				id, p1, p2, p3).size());
		// The known number must not be inserted a second time.
		assertEquals(1, TestSupport.rows("select 1 from sms_phonepool where phone=?", known).size());
		TestSupport.update("delete p from sms_phonepool p join sms_phonepool_group g on g.id=p.gid where g.taskid=?", id);
		TestSupport.update("delete from sms_phonepool_group where taskid=?", id);
		TestSupport.update("delete from sms_phonepool where phone=?", known);
		TestSupport.update("delete from sms_phonepool_task where id=?", id);
		file.delete();
	}
}
