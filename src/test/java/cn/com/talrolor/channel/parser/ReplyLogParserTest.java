/*
 * Tests ReplyLogParser in two ways. The first test sets up a channel with an empty owner SP and a
 * send in SMS_SUBMIT to a mobile. It pushes a "TD" reply through the sms_reply consumer and checks
 * that the reply record takes the SP, task, content and SN of that send, and that the mobile is
 * blacklisted for that SP. The second test calls validContent directly to check that the
 * sensitive-word lookup is per SP.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import redis.clients.jedis.Jedis;

public class ReplyLogParserTest {

	/**
	 * A reply on a channel without an owner SP is routed to the SP of the latest send to that
	 * mobile on that channel and access number, stored with that send's task, content and SN, and
	 * "TD" blacklists the mobile for the SP.
	 */
	@Test
	public void unsubscribeReplyIsRoutedToTheSendersSpStoredAndBlacklisted() {
		ThreadLocalRandom rnd = ThreadLocalRandom.current();
		int channel = rnd.nextInt(700000, 799999);
		int sp = rnd.nextInt(700000, 799999);
		// 138 followed by eight digits from 10000000 to 99999998, so the mobile is new for each
		// run.
		String mdn = "138" + (10000000 + rnd.nextInt(89999999));
		String taskId = TestSupport.taskId();
		// The empty spid gives the channel no owner, so the SP must come from the send below.
		TestSupport.update("insert into sms_send_channel_info(id, status, spid, accessnumber) values(?, 1, '', '10690123')", channel);
		TestSupport.update("insert into sms_sp_info(id, sp_name, status) values(?, 'reply-test', 1)", sp);
		// The send uses access number 10690123 with the sub-port 55 added after it.
		TestSupport.update("insert into SMS_SUBMIT(SP_ID, TASKID, MDN, CALLMDN, CHANNELID, RES_CONTENT, SN, CREATE_TIME) "
				+ "values(?, ?, ?, '1069012355', ?, '【测试】您的验证码1234', 'sn-1', now())", sp, taskId, mdn, channel);
		JSONObject msg = new JSONObject();
		msg.put("callMdn", "1069012355");
		msg.put("mdn", mdn);
		msg.put("message", "TD");
		msg.put("replyTime", "2024-05-01 10:00:00");
		msg.put("prefix", "10690123");
		msg.put("channelId", String.valueOf(channel));

		RedisMqConsumer consumer = new RedisMqConsumer("sms_reply");
		try {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.lpush("sms_reply", msg.toJSONString());
			}
			// The blacklist row is the last effect waited for; the reply record is checked after
			// that.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_black_object where MDN=?", mdn).size() == 1, 10000));
		} finally {
			consumer.close();
			TestSupport.update("delete from sms_sp_info where id=?", sp);
			TestSupport.update("delete from sms_send_channel_info where id=?", channel);
		}

		List<Map<String, Object>> replies = TestSupport.rows("select SP_ID, TASK_ID, CALLMDN, SUBPORT, CONTENT, RES_CONTENT, SN "
				+ "from SMS_REPLY_RECORD where MOBILE=?", mdn);
		assertEquals(1, replies.size());
		Map<String, Object> r = replies.get(0);
		// SUBPORT is the callMdn with the prefix 10690123 taken off, here 55.
		assertEquals(sp + "," + taskId + ",1069012355,55,TD,【测试】您的验证码1234,sn-1", r.get("SP_ID") + "," + r.get("TASK_ID") + ","
				+ r.get("CALLMDN") + "," + r.get("SUBPORT") + "," + r.get("CONTENT") + "," + r.get("RES_CONTENT") + "," + r.get("SN"));
		Map<String, Object> black = TestSupport.rows("select SPID, DESCPTION, GRADE from sms_black_object where MDN=?", mdn).get(0);
		// The blacklist entry has the sender's SP, the TD unsubscribe description, and grade 1.
		assertEquals(sp + ",用户回复TD退订,1", black.get("SPID") + "," + black.get("DESCPTION") + "," + black.get("GRADE"));
		TestSupport.update("delete from sms_black_object where MDN=?", mdn);
		TestSupport.update("delete from SMS_REPLY_RECORD where MOBILE=?", mdn);
		TestSupport.update("delete from SMS_SUBMIT where TASKID=?", taskId);
	}

	/** Sensitive reply words are the SP's own: a whole-text regex match returns the configured word. */
	@Test
	public void sensitiveWordsComeFromTheSpsOwnList() {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		// The regex must match the whole text, so ".*" is needed on both sides of the word.
		TestSupport.update("insert into sms_reply_word(sp_id, regex, word, status) values(?, '.*举报.*', '投诉', 1)", sp);
		try {
			Map<String, String> reply = new HashMap<String, String>();
			reply.put("SP_ID", sp);
			reply.put("CONTENT", "我要举报你们");
			assertEquals("投诉", ReplyLogParser.validContent(reply));
			// The same text under another SP id, made by appending a digit, finds no word and
			// returns null.
			reply.put("SP_ID", sp + "0");
			assertNull(ReplyLogParser.validContent(reply));
		} finally {
			TestSupport.update("delete from sms_reply_word where sp_id=?", sp);
		}
	}
}
