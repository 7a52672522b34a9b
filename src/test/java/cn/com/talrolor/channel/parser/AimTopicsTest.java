/*
 * Tests three Redis-list topics, each by pushing JSON with push and waiting for the consumer's
 * effect in MariaDB or Redis. The template test seeds one local template and two material rows,
 * feeds the two material results one at a time, and expects the channel's notify list to get
 * exactly one template message, and only after the second material has passed. It then checks that
 * a repeated result leaves the stored status unchanged. The two URL tests check that a row in
 * aim_url_custId carries the fields that were pushed. Random ids from uid keep channels, names and
 * URLs of different runs apart.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The AIM (阅信) topics: aim_resource_report, api_aim_url_custId, aim_url_custId. */
public class AimTopicsTest {

	/**
	 * Nine-digit random value from 100000000 to 999999998.
	 */
	private static String uid() {
		return String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 999999999L));
	}

	/**
	 * Builds an object from alternating key and value arguments, e.g. json("a", 1, "b", "x") gives
	 * {"a":1,"b":"x"}; the true flag keeps keys in insertion order, and an odd argument count
	 * fails on kv[i + 1].
	 */
	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static void push(String topic, JSONObject msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg.toJSONString());
		}
	}

	/**
	 * Returns the status of the single material row for template, channel and md5 as the driver
	 * gives it; the row must exist.
	 */
	private static Object status(String tpl, String ch, String md5) {
		return TestSupport.rows("select status from aim_resource_report where local_id=? and channel_id=? and original_id=?",
				tpl, ch, md5).get(0).get("status");
	}

	/** Each material result updates its row; the template goes to the channel only once all of its material passed. */
	@Test
	public void templateIsSentToTheChannelOnceAllMaterialPassed() {
		// The notify list is named after the channel, so a random channel gives the test a list of
		// its own.
		String ch = uid(), list = "aim_channel_notify_" + ch;
		TestSupport.update("insert into aim_template_local(spid,content,name,relText) values('88','body {{a}}',?,'rel')", "card" + ch);
		String tpl = String.valueOf(TestSupport.rows("select id from aim_template_local where name=?", "card" + ch).get(0).get("id"));
		// Two material rows with status 0 mean the template must wait for both m1 and m2.
		TestSupport.update("insert into aim_resource_report(local_id,channel_id,original_id,status) values(?,?,'m1',0),(?,?,'m2',0)", tpl, ch, tpl, ch);
		RedisMqConsumer consumer = new RedisMqConsumer("aim_resource_report");
		try (Jedis jedis = TestSupport.redis()) {
			push("aim_resource_report", json("template", tpl, "channelId", ch, "md5", "m1", "multimediaId", "r1" + ch,
					"fodderId", "f1", "fileUrl", "http://files.local/1.png", "status", 1));
			// The url_ key appearing shows m1 was handled; per material, <tpl>_<ch>_<md5> holds
			// the fodder id and url_<tpl>_<ch>_<md5> holds the file URL.
			assertTrue(TestSupport.await(() -> jedis.exists("url_" + tpl + "_" + ch + "_m1"), 15000));
			assertEquals(1, status(tpl, ch, "m1"));
			assertEquals("f1", jedis.get(tpl + "_" + ch + "_m1"));
			assertEquals("http://files.local/1.png", jedis.get("url_" + tpl + "_" + ch + "_m1"));

			push("aim_resource_report", json("template", tpl, "channelId", ch, "md5", "m2", "multimediaId", "r2" + ch,
					"fodderId", "f2", "fileUrl", "http://files.local/2.png", "status", 1));
			// Something is expected on the list only once m2 has also passed.
			assertTrue(TestSupport.await(() -> jedis.llen(list) > 0, 15000));
			assertEquals(1L, jedis.llen(list).longValue()); // nothing was sent while m2 was still unaudited
			// The message wraps its fields in body; rpop takes the entry pushed first.
			JSONObject body = JSONObject.parseObject(jedis.rpop(list)).getJSONObject("body");
			assertEquals("template", body.getString("opType"));
			assertEquals(tpl, body.getString("local_template"));
			assertEquals(ch, body.getString("channelId"));
			// spId carries the template row's spid 88, read back as a number.
			assertEquals(88, body.getIntValue("spId"));
			assertEquals("body {{a}}", body.getString("content"));
			assertEquals("card" + ch, body.getString("name"));
			assertEquals("rel", body.getString("relText"));
			Map<String, Object> r = TestSupport.rows("select * from aim_resource_report where original_id='m2' and channel_id=?", ch).get(0);
			assertEquals("r2" + ch, r.get("report_id"));
			assertEquals("f2", r.get("resource_id"));

			// the same material result pushed again is dropped
			new AimResourceReportLogParser().parseMsg(json("template", tpl, "channelId", ch, "md5", "m2", "multimediaId", "r2" + ch,
					"fodderId", "f2", "fileUrl", "http://files.local/2.png", "status", 2).toJSONString());
			// The repeat carried status 2, yet the row keeps the 1 from the first result.
			assertEquals(1, status(tpl, ch, "m2"));
			// Also removes the <ch>_<tpl>_<multimediaId> keys, the material keys and the notify
			// list.
			jedis.del(ch + "_" + tpl + "_r1" + ch, ch + "_" + tpl + "_r2" + ch, tpl + "_" + ch + "_m1", tpl + "_" + ch + "_m2",
					"url_" + tpl + "_" + ch + "_m1", "url_" + tpl + "_" + ch + "_m2", list);
		} finally {
			consumer.close();
			TestSupport.update("delete from aim_resource_report where channel_id=?", ch);
			TestSupport.update("delete from aim_template_local where id=?", tpl);
		}
	}

	/**
	 * This topic stores spId, tplId, remoteId and type along with the URL and customer.
	 */
	@Test
	public void apiAimUrlIsStoredWithItsSpTemplateAndRemoteIds() {
		String url = "http://aim.local/" + uid();
		RedisMqConsumer consumer = new RedisMqConsumer("api_aim_url_custId");
		try {
			push("api_aim_url_custId", json("aimUrl", url, "custId", "13800000001", "spId", "55", "tplId", "tp9", "remoteId", "rm7", "type", "1"));
			// The random URL identifies the row; exactly one is expected.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from aim_url_custId where aim_url=?", url).size() == 1, 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> r = TestSupport.rows("select * from aim_url_custId where aim_url=?", url).get(0);
		assertEquals("13800000001", r.get("cust_id"));
		assertEquals("55", r.get("spId"));
		assertEquals("tp9", r.get("tplId"));
		assertEquals("rm7", r.get("remoteId"));
		assertEquals("1", r.get("type"));
		TestSupport.update("delete from aim_url_custId where aim_url=?", url);
	}

	@Test
	public void aimUrlIsStoredWithItsCustomer() {
		String url = "http://aim.local/" + uid();
		RedisMqConsumer consumer = new RedisMqConsumer("aim_url_custId");
		try {
			push("aim_url_custId", json("aimUrl", url, "custId", "13800000002"));
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from aim_url_custId where aim_url=?", url).size() == 1, 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> r = TestSupport.rows("select cust_id,create_time from aim_url_custId where aim_url=?", url).get(0);
		assertEquals("13800000002", r.get("cust_id"));
		// create_time is not in the message, so any non-null value shows it was filled on insert.
		assertTrue(r.get("create_time") != null);
		TestSupport.update("delete from aim_url_custId where aim_url=?", url);
	}
}
