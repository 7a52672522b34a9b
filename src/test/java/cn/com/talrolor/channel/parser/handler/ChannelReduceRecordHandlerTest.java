/*
 * Creates a reduction record through the DAO and two arrival rows for a random channel, one with
 * RESULT '0' and one with '1'. It runs the handler on the current thread, so the checks follow
 * without waiting. The record must be marked checked, with error_phones pointing to a file that
 * lists only the RESULT '0' number, and an alarm naming the task must be on alarm_log. Arrival and
 * record rows are deleted in finally.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.dao.ChannelReduceRecordDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Reduction check: numbers a channel reported delivered for a test task are filed and alarmed. */
public class ChannelReduceRecordHandlerTest {

	@Test
	public void deliveredTestNumbersAreFiledOnTheRecord() throws Exception {
		int ch = ThreadLocalRandom.current().nextInt(400000, 499999);
		// A fixed 10-digit time-like prefix followed by four random digits.
		String taskId = "2501051200" + ThreadLocalRandom.current().nextInt(1000, 9999);
		new ChannelReduceRecordDAO().insert(taskId, ch);
		TestSupport.update("insert into SMS_ARRIVE(TASKID, MDN, CHANNELID, RESULT) values(?,'13000000001',?,'0')", taskId, String.valueOf(ch));
		TestSupport.update("insert into SMS_ARRIVE(TASKID, MDN, CHANNELID, RESULT) values(?,'13000000002',?,'1')", taskId, String.valueOf(ch));
		try {
			// run() is called directly rather than started as a thread. In this handler {tid}
			// becomes the task id, as the alarm search below expects.
			new ChannelReduceRecordHandler(0, "reduce {tid}", "1", Collections.singletonList(taskId), null, "13800000000").run();

			List<Map<String, Object>> rows = TestSupport.rows(
					"select channelid, type, ischeck, checkTime, status, error_phones from channel_reduce_record where taskid=?", taskId);
			assertEquals(1, rows.size());
			Map<String, Object> row = rows.get(0);
			assertEquals(ch, ((Number) row.get("channelid")).intValue());
			assertEquals(1, ((Number) row.get("type")).intValue());
			assertEquals(1, ((Number) row.get("ischeck")).intValue());
			assertNotNull(row.get("checkTime"));
			assertEquals(1, ((Number) row.get("status")).intValue());
			String value = (String) row.get("error_phones");
			assertTrue(value.startsWith("file:"));
			File file = new File(value.substring(5));
			try {
				// The only line is the RESULT '0' number and the channel, separated by a comma.
				assertEquals(Collections.singletonList("13000000001," + ch), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			} finally {
				// The file is deleted even when the line check fails.
				file.delete();
			}
			try (Jedis jedis = TestSupport.redis()) {
				boolean found = false;
				for (String m : jedis.lrange("alarm_log", 0, -1)) {
					if (m.contains("reduce " + taskId)) {
						jedis.lrem("alarm_log", 0, m);
						found = true;
					}
				}
				assertTrue(found);
			}
		} finally {
			TestSupport.update("delete from SMS_ARRIVE where TASKID=?", taskId);
			TestSupport.update("delete from channel_reduce_record where taskid=?", taskId);
		}
	}
}
