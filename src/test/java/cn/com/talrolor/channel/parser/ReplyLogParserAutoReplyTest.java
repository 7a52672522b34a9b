/*
 * Tests the sms_reply topic with an auto-reply rule. The test creates a channel with an access
 * number and a case-insensitive rule for a new SP, then pushes a reply from a mobile. It waits for
 * the stub's /reply/send request for that SP, checks the content, the number and the stub's
 * answer, and checks that SMS_REPLY_RECORD holds the reply. All rows are deleted in finally.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * sms_reply topic: a reply that matches one of the SP's auto-reply rules is stored and the rule's
 * content is sent back to the mobile through the send API (SEND_URL stand-in, token from insideToken).
 */
public class ReplyLogParserAutoReplyTest {

	@Test
	public void matchingReplyTriggersAutoReply() throws Exception {
		// Gives a channel id from 700000 upwards that changes with each run, so the SP id "81"
		// plus the channel id is new as well.
		int channelId = 700000 + (int) (System.nanoTime() % 100000);
		String sp = "81" + channelId, mobile = "13800000003";
		String answer = "Price list " + channelId + " follows";
		TestSupport.update("insert into sms_send_channel_info(id, spid, accessnumber) values(?,?,?)", channelId, sp, "1069" + channelId);
		// (?i) makes the rule match "PRICE please", and status 1 is set on the rule row.
		TestSupport.update("insert into sms_reply_request(sp_id, regex, content, status) values(?, '(?i)price.*', ?, 1)", sp, answer);

		// The callMdn is the access number followed by two extra digits.
		JSONObject reply = new JSONObject().fluentPut("callMdn", "1069" + channelId + "12").fluentPut("mdn", mobile)
				.fluentPut("message", "PRICE please").fluentPut("replyTime", "2024-05-06 10:11:12")
				.fluentPut("prefix", "1069" + channelId).fluentPut("channelId", String.valueOf(channelId));
		try (Jedis jedis = TestSupport.redis()) {
			// The message is queued before the consumer starts, so it is the first thing the
			// consumer reads.
			jedis.lpush("sms_reply", reply.toJSONString());
		}
		RedisMqConsumer consumer = new RedisMqConsumer("sms_reply");
		try {
			JSONObject sent;
			try {
				// Only a send request whose params carry this test's spId counts; the wait gives
				// up after 15 s.
				sent = StubSupport.awaitRequest("/reply/send", r -> sp.equals(r.getJSONObject("params").getString("spId")), 15000);
			} finally {
				// The consumer is closed as soon as the request has arrived or the wait has timed
				// out.
				consumer.close();
			}
			assertNotNull("auto reply not sent", sent);
			assertEquals(answer, sent.getJSONObject("params").getString("content"));
			assertEquals(mobile, sent.getJSONObject("params").getString("mobiles"));
			// The stub's answer to the send call must report code "0".
			assertEquals("0", JSONObject.parseObject(sent.getString("answer")).getString("code"));
			// The stored record is checked after the send and may appear a little later, so it
			// gets its own 5 s wait.
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_REPLY_RECORD where SP_ID=? and MOBILE=? and CONTENT='PRICE please'", sp, mobile).isEmpty(), 5000));
		} finally {
			TestSupport.update("delete from SMS_REPLY_RECORD where SP_ID=?", sp);
			TestSupport.update("delete from sms_reply_request where sp_id=?", sp);
			TestSupport.update("delete from sms_send_channel_info where id=?", channelId);
		}
	}
}
