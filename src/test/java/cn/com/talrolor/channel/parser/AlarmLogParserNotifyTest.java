/*
 * Sends one alarm through the alarm_log list and checks each place it reaches: a row per receiver
 * type in ALARM_LOG, a request to the SMS send endpoint, posts to the WeChat and DingTalk robot
 * endpoints, and one mail at GreenMail. The robot webhooks in sms_system_config and the whole
 * alarm_email table are global, so the test copies them, replaces them in sendAndCheck, and in
 * finally deletes and reinserts the copies whatever happened. Requests and mails are matched by a
 * random id or by the content, so other traffic is ignored.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * alarm_log topic: one alarm to phone, mail and robots reaches the SMS gateway, GreenMail (SMTPS) and
 * the WeChat / DingTalk robots of the stand-ins, and is logged once per receiver type.
 */
public class AlarmLogParserNotifyTest {

	@Test
	public void alarmGoesToSmsMailAndRobots() throws Exception {
		// System.nanoTime in base 36 gives a short token, e.g. 1000000 becomes lfls, that is put
		// into the receiver, content and subject.
		String id = Long.toString(System.nanoTime(), 36);
		String receiver = "ops-" + id + "@sms.local";
		String content = "channel 7 balance low " + id;
		// the robots and the mail server are global settings: put back what was there before
		List<Map<String, Object>> oldConfig = TestSupport.rows("select config_key, value from sms_system_config where config_key in ('wx_webhook','ding_talk_webhook')");
		// Only the columns reinserted below are copied, the id among them, so earlier rows come
		// back under their old ids.
		List<Map<String, Object>> oldMail = TestSupport.rows("select id, server_host, send_email, receive_email, mail_password, subject from alarm_email");
		try {
			sendAndCheck(id, receiver, content);
		} finally {
			// Deleting before reinserting restores exactly the earlier set, including the case
			// where a key did not exist before the test.
			TestSupport.update("delete from sms_system_config where config_key in ('wx_webhook','ding_talk_webhook')");
			for (Map<String, Object> r : oldConfig) {
				TestSupport.update("insert into sms_system_config(config_key, value) values(?,?)", r.get("config_key"), r.get("value"));
			}
			TestSupport.update("delete from alarm_email");
			for (Map<String, Object> r : oldMail) {
				TestSupport.update("insert into alarm_email(id, server_host, send_email, receive_email, mail_password, subject) values(?,?,?,?,?,?)",
						r.get("id"), r.get("server_host"), r.get("send_email"), r.get("receive_email"), r.get("mail_password"), r.get("subject"));
			}
			TestSupport.update("delete from ALARM_LOG where ALARM_CONTENT=?", content);
		}
	}

	/**
	 * Installs the test's webhooks and mail server, pushes the alarm before the consumer starts,
	 * then checks the log rows and after them each outgoing request and the mail.
	 */
	private static void sendAndCheck(String id, String receiver, String content) throws Exception {
		TestSupport.update("delete from sms_system_config where config_key in ('wx_webhook','ding_talk_webhook')");
		// The WeChat webhook is a plain URL with the key as a query parameter.
		TestSupport.update("insert into sms_system_config(config_key, value) values('wx_webhook', ?)",
				StubSupport.BASE + "/wechat/webhook/send?key=" + StubSupport.ACCOUNTS.getProperty("wechat.key"));
		// The DingTalk setting is a JSON object holding the robot URL with its access token and
		// the robot secret.
		TestSupport.update("insert into sms_system_config(config_key, value) values('ding_talk_webhook', ?)",
				new JSONObject().fluentPut("robotUrl", StubSupport.BASE + "/dingtalk/robot/send?access_token=" + StubSupport.ACCOUNTS.getProperty("dingtalk.token"))
						.fluentPut("robotSecret", StubSupport.ACCOUNTS.getProperty("dingtalk.secret")).toJSONString());
		TestSupport.update("delete from alarm_email");
		TestSupport.update("insert into alarm_email(server_host, send_email, receive_email, mail_password, subject) values('127.0.0.1','alarm@sms.local',?,'alarmpass',?)",
				receiver, "SMS alarm " + id);

		// alarmObjectType 1,2,3 names three receiver types, which is why three ALARM_LOG rows are
		// awaited; type 1 is logged with the phone number and type 2 with the mail receiver.
		JSONObject alarm = new JSONObject().fluentPut("msgType", "1").fluentPut("alarmType", "5").fluentPut("alarmObjectType", "1,2,3")
				.fluentPut("alarmContent", content).fluentPut("alarmMdn", "13800000003");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("alarm_log", alarm.toJSONString());
		}
		RedisMqConsumer consumer = new RedisMqConsumer("alarm_log");
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from ALARM_LOG where ALARM_CONTENT=?", content).size() == 3, 20000));
		} finally {
			consumer.close();
		}
		assertEquals("13800000003", TestSupport.rows("select ALARM_OBJECT from ALARM_LOG where ALARM_CONTENT=? and ALARM_OBJECT_TYPE='1'", content).get(0).get("ALARM_OBJECT"));
		assertEquals(receiver, TestSupport.rows("select ALARM_OBJECT from ALARM_LOG where ALARM_CONTENT=? and ALARM_OBJECT_TYPE='2'", content).get(0).get("ALARM_OBJECT"));

		// Each outgoing request is found by its content or the id within one second; an SMS answer
		// starting with result=0& is taken as accepted.
		JSONObject sms = StubSupport.awaitRequest("/sms/send", r -> content.equals(r.getJSONObject("params").getString("MessageContent")), 1000);
		assertEquals("13800000003", sms.getJSONObject("params").getString("UserNumber"));
		assertTrue(sms.getString("answer"), sms.getString("answer").startsWith("result=0&"));
		JSONObject wx = StubSupport.awaitRequest("/wechat/", r -> r.getString("body").contains(id), 1000);
		assertEquals("{\"errcode\":0,\"errmsg\":\"ok\"}", wx.getString("answer"));
		assertTrue(wx.getString("body").contains("通道余额告警"));
		JSONObject ding = StubSupport.awaitRequest("/dingtalk/", r -> r.getString("body").contains(id), 1000);
		assertEquals("{\"errcode\":0,\"errmsg\":\"ok\"}", ding.getString("answer"));

		// Up to five seconds are allowed for the mail, and exactly one must reach the receiver.
		List<MimeMessage> mails = StubSupport.awaitMails(receiver, 5000);
		assertEquals(1, mails.size());
		assertEquals("SMS alarm " + id, mails.get(0).getSubject());
		assertNotNull(mails.get(0).getFrom());
		assertEquals("alarm@sms.local", mails.get(0).getFrom()[0].toString());
		// The content is turned into a string, which fits a plain-text body holding the alarm
		// content.
		assertTrue(String.valueOf(mails.get(0).getContent()).contains(content));
	}
}
