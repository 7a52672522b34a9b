/*
 * Checks that a JSON report pushed on the yuexin_report list is taken by a RedisMqConsumer and
 * stored as one yuexin_report row, with camelCase JSON keys mapped to snake_case columns and
 * parse_time filled in. msgId is made unique with nanoTime so the row can be found and deleted.
 * The consumer is closed and the row removed in finally, even when an assertion fails.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

import org.junit.Test;

public class YuexinReportLogParserTest {

	@Test
	public void reportPushedOnTheTopicIsStoredInYuexinReport() {
		// The nanoTime suffix keeps this report's msg_id distinct from other runs.
		String msgId = "yx" + System.nanoTime();
		RedisMqConsumer consumer = new RedisMqConsumer("yuexin_report");
		try {
			JedisUtil.lpush("yuexin_report", "{\"taskId\":\"2412011200001\",\"spId\":\"100\",\"mdn\":\"13800000001\",\"tplId\":\"t9\","
					+ "\"result\":2,\"statDesc\":\"点击\",\"createTime\":\"2024-12-01 12:00:00\",\"factoryType\":\"YueXin\","
					+ "\"msgId\":\"" + msgId + "\",\"msgType\":\"1\",\"chatbotId\":\"cb1\",\"channelId\":\"7\",\"customId\":\"c1\"}");
			// Polls up to 10 seconds for the row keyed by msg_id.
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select id from yuexin_report where msg_id=?", msgId).isEmpty(), 10000));
			Map<String, Object> row = TestSupport.rows("select * from yuexin_report where msg_id=?", msgId).get(0);
			assertEquals("2412011200001", row.get("task_id"));
			// result is sent as a JSON number and read through Number, so the check does not
			// depend on the column's Java type.
			assertEquals(2, ((Number) row.get("result")).intValue());
			assertEquals("点击", row.get("stat_desc"));
			assertEquals("cb1", row.get("chatbot_id"));
			assertEquals("c1", row.get("custom_id"));
			// parse_time is not in the message, so its presence shows it was set when the row was
			// stored.
			assertNotNull(row.get("parse_time"));
		} finally {
			consumer.close();
			TestSupport.update("delete from yuexin_report where msg_id=?", msgId);
		}
	}
}
