/*
 * Covers the resend topics through JedisUtil and the database. again_send is expected to find the
 * content for a resend request and queue it on channel_yx_<resend channel> without the UUID and
 * resend_channelId fields. again_send_indb is expected to store a resend report and count its
 * error code, and sms_sub_port_no_match to record a port mismatch only once. Ids, phone numbers
 * and key-value lines come from the SubmitTopicsTest helpers, and each test deletes the rows it
 * inserted.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The resend path: again_send, again_send_indb, sms_sub_port_no_match. */
public class ResendTopicsTest {

	/**
	 * SP id 800002 matches the rows the tests insert; UUID and resend_channelId are the fields
	 * expected to be stripped before queueing.
	 */
	static JSONObject resend(String uuid, String taskId, String mdn, String channelId) {
		JSONObject json = new JSONObject();
		json.put("UUID", uuid);
		json.put("mdn", mdn);
		json.put("taskId", taskId);
		json.put("spId", "800002");
		json.put("resend_channelId", channelId);
		json.put("callMdn", "106900");
		return json;
	}

	/** Pushes the resend message and returns what reached the channel queue. */
	static JSONObject againSend(JSONObject msg) {
		// The output queue follows the resend channel, for example channel_yx_612345 for channel
		// 612345.
		String queue = "channel_yx_" + msg.getString("resend_channelId");
		RedisMqConsumer consumer = new RedisMqConsumer("again_send");
		try {
			JedisUtil.lpush("again_send", msg.toJSONString());
			// Waits up to 15 s for anything on the queue; rpop then takes one entry from its tail.
			assertTrue(TestSupport.await(() -> JedisUtil.llen(queue) > 0, 15000));
			return JSONObject.parseObject(JedisUtil.rpop(queue));
		} finally {
			consumer.close();
			// The queue is deleted even on failure, so leftover entries cannot satisfy a later
			// wait.
			JedisUtil.del(queue);
		}
	}

	@Test
	public void againSendQueuesTheSubmittedContentOnTheResendChannel() {
		String taskId = TestSupport.taskId(), mdn = SubmitTopicsTest.mdn();
		String uuid = "u" + System.nanoTime(), channelId = SubmitTopicsTest.id(600000, 699999);
		// This SMS_SUBMIT row for the task and phone is the expected source of the content.
		TestSupport.update("insert into SMS_SUBMIT(SP_ID,TASKID,MDN,NUM,RES_CONTENT,CREATE_TIME) values('800002',?,?,'0','【测试】重发内容',now())", taskId, mdn);
		JSONObject sent = againSend(resend(uuid, taskId, mdn, channelId));
		assertEquals("【测试】重发内容", sent.getString("content"));
		assertEquals(mdn, sent.getString("mdn"));
		assertEquals("106900", sent.getString("callMdn"));
		assertFalse(sent.containsKey("UUID"));
		assertFalse(sent.containsKey("resend_channelId"));
		// The request's UUID is expected to be recorded under uuid_<uuid> with value 1.
		assertEquals("1", JedisUtil.get(1, "uuid_" + uuid));
		SubmitTopicsTest.deleteSubmits(taskId);
	}

	@Test
	public void againSendWithoutSubmitRowTakesTheTaskContent() {
		String content = "【测试】任务内容" + System.nanoTime();
		// With no SMS_SUBMIT row, the content must come from sms_send_task. The nanoTime suffix
		// makes the content unique, so the id lookup finds only this row.
		TestSupport.update("insert into sms_send_task(SP_ID, content, CREATETIME) values(800002, ?, now())", content);
		Object taskId = TestSupport.rows("select id from sms_send_task where content=?", content).get(0).get("id");
		try {
			JSONObject sent = againSend(resend("u" + System.nanoTime(), String.valueOf(taskId), SubmitTopicsTest.mdn(),
					SubmitTopicsTest.id(600000, 699999)));
			assertEquals(content, sent.getString("content"));
		} finally {
			TestSupport.update("delete from sms_send_task where id=?", taskId);
		}
	}

	@Test
	public void againSendIndbStoresTheResendReportAndCountsItsErrorCode() {
		String spId = SubmitTopicsTest.id(800000, 899999), taskId = TestSupport.taskId();
		String mdn = SubmitTopicsTest.mdn();
		long since = System.currentTimeMillis();
		RedisMqConsumer consumer = new RedisMqConsumer("again_send_indb");
		try {
			// NUM is sent as 123 while 12 is asserted below, and the error-code counter must reach
			// 2.
			JedisUtil.lpush("again_send_indb", SubmitTopicsTest.kv("SPID", spId, "TASKID", taskId, "MDN", mdn, "NUM", "123", "SIZES", "2",
					"MESSAGEID", "rm1", "RESULT", "1", "DESC", "UNDELIV", "ARRIVE_TIME", "20240101120000", "CHANNELID", "7701",
					"SOURCE", "api", "RESEND_CHANNELID", "7702", "CONTENT", "【测试】重发"));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE_RESEND where TASKID=?", taskId).isEmpty(), 15000));
			// againCode_ + SP + _20 + the yyMMdd prefix of the task id + channel 7701 + sign +
			// DESC. For example, a task id starting 250101 gives 20250101.
			assertTrue(TestSupport.await(() -> SubmitTopicsTest.bucketSum("again_errcode_sum_",
					"againCode_" + spId + "_20" + taskId.substring(0, 6) + "_7701_【测试】_UNDELIV", since) == 2, 5000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_ARRIVE_RESEND where TASKID=?", taskId).get(0);
		assertEquals(spId, row.get("SP_ID"));
		assertEquals(12L, ((Number) row.get("NUM")).longValue());
		assertEquals("UNDELIV", row.get("STAT_DESC"));
		assertEquals("2", row.get("OTYPE"));
		assertEquals("湖北", row.get("PROVINCE"));
		assertEquals("【测试】", row.get("SIGN"));
		assertEquals(7702L, ((Number) row.get("RESEND_CHANNELID")).longValue());
		TestSupport.update("delete from SMS_ARRIVE_RESEND where TASKID=?", taskId);
	}

	@Test
	public void subPortMismatchIsRecordedOnce() {
		String subPort = "sp" + System.nanoTime();
		String msg = "{\"port\":\"106900\",\"sub_port\":\"" + subPort + "\",\"extend\":\"88\",\"sign\":\"【测试】\",\"channel_id\":\"7701\"}";
		RedisMqConsumer consumer = new RedisMqConsumer("sms_sub_port_no_match");
		try {
			JedisUtil.lpush("sms_sub_port_no_match", msg);
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from sms_sub_port_no_match where sub_port=?", subPort).isEmpty(), 15000));
		} finally {
			consumer.close();
		}
		// The same mismatch again is refused by the table's unique key.
		new SmsSubPortNoMatchLogParser().parseMsg(msg);
		List<Map<String, Object>> rows = TestSupport.rows("select * from sms_sub_port_no_match where sub_port=?", subPort);
		// Still one row after the second parse.
		assertEquals(1, rows.size());
		assertEquals("106900", rows.get(0).get("port"));
		assertEquals("88", rows.get(0).get("extend"));
		assertEquals("7701", rows.get(0).get("channel_id"));
		assertEquals(0, ((Number) rows.get(0).get("status")).intValue());
		assertTrue(rows.get(0).get("create_time") != null);
		TestSupport.update("delete from sms_sub_port_no_match where sub_port=?", subPort);
	}
}
