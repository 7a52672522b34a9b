/*
 * Tests the ip_rcs_report topic, which sorts reports into two tables by msgType. Each test builds
 * a JSON report and calls consume, which sets a Redis key named after the messageId, pushes the
 * report, and starts a consumer. consume waits until a row with that message_id appears in the
 * expected table, then reads the row, deletes it, and returns it for the assertions.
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

/** ip_rcs_report: click reports go to ip_rcs_click_info, every other type to ip_rcs_exposure_info. */
public class IpRcsReportTopicTest {

	/**
	 * The fields every report type carries; the tests add fields for a given type.
	 */
	private static JSONObject report(String type, String messageId, String receiver) {
		JSONObject msg = new JSONObject();
		msg.put("msgType", type);
		msg.put("serviceId", "svc1");
		msg.put("messageId", messageId);
		msg.put("contentId", "tpl9");
		msg.put("receiver", receiver);
		msg.put("paramMap", "{\"k\":\"v\"}");
		msg.put("recTime", "2025-01-01 12:00:00");
		msg.put("platform", "p1");
		return msg;
	}

	private static Map<String, Object> consume(JSONObject msg, String table, String messageId) {
		RedisMqConsumer consumer = new RedisMqConsumer("ip_rcs_report");
		try (Jedis jedis = TestSupport.redis()) {
			// For 10 minutes the messageId maps to "8804_" plus the rest of the id; for example,
			// rcs123456789 maps to 8804_123456789. The stored row's sp_id and task_id come from
			// the two halves of this value.
			jedis.setex(messageId, 600, "8804_" + messageId.substring(3));
			jedis.lpush("ip_rcs_report", msg.toJSONString());
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from " + table + " where message_id=?", messageId).isEmpty(), 10000));
			// The key is deleted once the row exists. If the wait fails, the key still expires
			// after 600 s.
			jedis.del(messageId);
		} finally {
			consumer.close();
		}
		// The row is read before the delete, so the caller can still check it.
		Map<String, Object> row = TestSupport.rows("select * from " + table + " where message_id=?", messageId).get(0);
		TestSupport.update("delete from " + table + " where message_id=?", messageId);
		return row;
	}

	@Test
	public void clickIsStoredWithSpAndTaskOfTheMessage() {
		// A nine-digit random id after "rcs"; substring(3) later recovers the digits as the task
		// id.
		String messageId = "rcs" + ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		JSONObject msg = report("click", messageId, "+8613800138000");
		msg.put("btnEle", "btn1");
		msg.put("funcId", "f1");
		Map<String, Object> row = consume(msg, "ip_rcs_click_info", messageId);
		assertEquals("8804", row.get("sp_id"));
		assertEquals(messageId.substring(3), row.get("task_id"));
		// The receiver was sent as +8613800138000 and is stored without the +86.
		assertEquals("13800138000", row.get("receiver"));
		assertEquals("btn1", row.get("btn_ele"));
		assertEquals("tpl9", row.get("content_id"));
	}

	@Test
	public void otherTypesAreStoredAsExposure() {
		String messageId = "rcs" + ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		JSONObject msg = report("exposure", messageId, "8613800138001");
		msg.put("appId", "app7");
		Map<String, Object> row = consume(msg, "ip_rcs_exposure_info", messageId);
		assertEquals("8804", row.get("sp_id"));
		// Here the receiver was sent with a bare 86 prefix, and it is also stored as the 11-digit
		// number.
		assertEquals("13800138001", row.get("receiver"));
		assertEquals("app7", row.get("app_id"));
		// rec_time is stored exactly as the report's text.
		assertEquals("2025-01-01 12:00:00", row.get("rec_time"));
	}
}
