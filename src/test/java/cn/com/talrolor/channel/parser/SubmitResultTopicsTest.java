/*
 * Integration tests that push one message onto a Redis list topic, let a RedisMqConsumer
 * subscribed to that topic process it, and then check the database row or Redis key it changed.
 * Each test sets up its own row or unique id first, starts the consumer, pushes, and polls with
 * TestSupport.await for up to 15 seconds for one telltale change. The consumer is closed in
 * finally so its workers do not outlive the test. The remaining columns are asserted after close,
 * once the polled change has shown the message was handled.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Topics that change stored submits and tasks: update_submit, update_api_task, updateTaskStatus. */
public class SubmitResultTopicsTest {

	@Test
	public void updateSubmitSetsTheResultOfTheSubmitRow() {
		// A fresh task id keeps this row apart from other tests; it starts with RES_RESULT 1 and
		// channel 7701, so every column asserted below has to change.
		String taskId = TestSupport.taskId();
		TestSupport.update("insert into SMS_SUBMIT(SP_ID,TASKID,MDN,NUM,RES_RESULT,RES_DESC,CHANNELID,CALLMDN,MESSAGEID,CREATE_TIME) "
				+ "values('800001',?,'13900270001','0','1','FAIL','7701','106900','m1',now())", taskId);
		// The generated key is read back because the update_submit message addresses the row by
		// ID, not by task.
		Object id = TestSupport.rows("select ID from SMS_SUBMIT where TASKID=?", taskId).get(0).get("ID");
		RedisMqConsumer consumer = new RedisMqConsumer("update_submit");
		try {
			// Pipe-separated fields: row ID, new result, channel, caller number, status text and
			// message id, matching the columns asserted below.
			JedisUtil.lpush("update_submit", id + "|0|7703|106922|DELIVRD|m2");
			// Polling on RES_RESULT alone is enough because it starts at 1; once it reads 0 the
			// update has landed.
			assertTrue(TestSupport.await(() -> "0".equals(TestSupport.rows("select RES_RESULT from SMS_SUBMIT where ID=?", id).get(0).get("RES_RESULT")), 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_SUBMIT where ID=?", id).get(0);
		assertEquals("7703", row.get("CHANNELID"));
		assertEquals("106922", row.get("CALLMDN"));
		assertEquals("DELIVRD", row.get("RES_DESC"));
		assertEquals("m2", row.get("MESSAGEID"));
		// Removes the task's rows and any sign_extend copies queued for it.
		SubmitTopicsTest.deleteSubmits(taskId);
	}

	@Test
	public void updateApiTaskMarksTheUuidAsSeen() {
		// nanoTime makes the uuid, and with it the key ud<uuid> in Redis database 1, unique to
		// this run.
		String uuid = "t" + System.nanoTime();
		RedisMqConsumer consumer = new RedisMqConsumer("update_api_task");
		try {
			JedisUtil.lpush("update_api_task", "{\"UUID\":\"" + uuid + "\",\"TASKID\":\"1\"}");
			// the key is counted first and given its expiry after: wait for both
			assertTrue(TestSupport.await(() -> {
				try (Jedis jedis = JedisUtil.getJedis(1)) {
					// Redis ttl gives -2 for a missing key and -1 for a key without expiry, so
					// only a positive value shows both steps are done.
					return jedis.ttl("ud" + uuid) > 0;
				}
			}, 15000));
		} finally {
			consumer.close();
		}
		// The value 1 shows the uuid was counted exactly once.
		assertEquals("1", JedisUtil.get(1, "ud" + uuid));
		try (Jedis jedis = JedisUtil.getJedis(1)) {
			long ttl = jedis.ttl("ud" + uuid);
			// The expiry is 3600 seconds; the lower bound allows up to 100 seconds between setting
			// it and reading it here.
			assertTrue(ttl > 3500 && ttl <= 3600);
		}
	}

	@Test
	public void updateTaskStatusMarksTheTaskSent() {
		String content = "task " + System.nanoTime();
		// The task starts at STATUS 0, and the nanoTime content lets the row be found by content
		// alone.
		TestSupport.update("insert into sms_send_task(SP_ID, content, STATUS, CREATETIME) values(800001, ?, 0, now())", content);
		Object id = TestSupport.rows("select id from sms_send_task where content=?", content).get(0).get("id");
		RedisMqConsumer consumer = new RedisMqConsumer("updateTaskStatus");
		try {
			// The message body is only the task id as text.
			JedisUtil.lpush("updateTaskStatus", String.valueOf(id));
			// STATUS is read through Number so the check does not depend on the driver's integer
			// type; 4 is the value the test waits for.
			assertTrue(TestSupport.await(() -> ((Number) TestSupport.rows("select STATUS from sms_send_task where id=?", id).get(0).get("STATUS")).intValue() == 4, 15000));
		} finally {
			consumer.close();
			// The task row is deleted even when the wait fails.
			TestSupport.update("delete from sms_send_task where id=?", id);
		}
	}
}
