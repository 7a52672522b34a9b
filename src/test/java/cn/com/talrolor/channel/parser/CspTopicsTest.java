/*
 * Integration tests for the customer and chatbot topics. Each test seeds database rows with a
 * random uid suffix, then either pushes a message onto the topic's Redis list for a
 * RedisMqConsumer or calls CspMsgParser or TelecomUnicomCspMsgParser directly. It then checks the
 * resulting rows and Redis keys. Messages are an outer JSON with a type and a body, and the body
 * is sent either as a nested object or as a JSON string. The carrier flow test depends on order:
 * the customer row and the csp_agent row must exist before the chatbot message that links to them,
 * and the chatbot must exist before its audit and online-state notices.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The csp_msg and telecom_unicom_csp_msg topics (5G messaging customers and chatbots), and stop_chatbot behind them. */
public class CspTopicsTest {

	/**
	 * Random nine-digit suffix, 100000000 to 999999998, that keeps ids unique per run.
	 */
	private static String uid() {
		return String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 999999999L));
	}

	/**
	 * Insertion-ordered JSONObject from alternating String keys and values; an odd count or a
	 * non-String key throws.
	 */
	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * Serializes msg and pushes it at the list head on a short-lived connection.
	 */
	private static void push(String topic, JSONObject msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg.toJSONString());
		}
	}

	private static Map<String, Object> row(String sql, Object... args) {
		return TestSupport.rows(sql, args).get(0);
	}

	@Test
	public void suspendedChatbotIsStoppedOnBothSignTablesAndFlaggedInRedis() {
		String bot = "bot" + uid();
		// Seeds the chatbot and its rows in both sign tables with the statuses the stop path is
		// expected to change.
		TestSupport.update("insert into csp_chatbot(chatbotId,status) values(?,'30')", bot);
		TestSupport.update("insert into sms_channel_sign_chatbot(chatbot,status) values(?,0)", bot);
		TestSupport.update("insert into mms_channel_sign_chatbot(chatbot,status) values(?,0)", bot);
		// Both consumers run, because the csp_msg handling is expected to reach the Redis flag and
		// sign tables through stop_chatbot.
		RedisMqConsumer csp = new RedisMqConsumer("csp_msg");
		RedisMqConsumer stop = new RedisMqConsumer("stop_chatbot");
		try (Jedis jedis = TestSupport.redis()) {
			// Here the body is a JSON string inside the outer object.
			push("csp_msg", json("type", "3", "body", json("chatbotId", bot, "status", "41").toJSONString()));
			// ttl is -2 for a missing key, so a positive value means the flag exists with an
			// expiry; the next check bounds it to ten minutes.
			assertTrue(TestSupport.await(() -> jedis.ttl("stop_" + bot) > 0, 15000));
			assertEquals(bot, jedis.get("stop_" + bot));
			assertTrue(jedis.ttl("stop_" + bot) <= 600);
			jedis.del("stop_" + bot);
		} finally {
			csp.close();
			stop.close();
		}
		// Read after both consumers close: the chatbot takes the body's status, and both sign rows
		// move from 0 to 1.
		assertEquals("41", row("select status from csp_chatbot where chatbotId=?", bot).get("status"));
		assertEquals(1, row("select status from sms_channel_sign_chatbot where chatbot=?", bot).get("status"));
		assertEquals(1, row("select status from mms_channel_sign_chatbot where chatbot=?", bot).get("status"));
		TestSupport.update("delete from csp_chatbot where chatbotId=?", bot);
		TestSupport.update("delete from sms_channel_sign_chatbot where chatbot=?", bot);
		TestSupport.update("delete from mms_channel_sign_chatbot where chatbot=?", bot);
	}

	@Test
	public void customerAuditMapsAuthTypeAndFailureToStatus() {
		String four = "c4" + uid(), failed = "cf" + uid();
		TestSupport.update("insert into csp_nosign_customer(customerNum,status) values(?,'1'),(?,'1')", four, failed);
		// parseMsg is called directly, so each update has finished when it returns and no wait is
		// needed.
		CspMsgParser parser = new CspMsgParser();
		// authType 4 with authStatus 2 is expected to give status 5 and copy authPerson, comment
		// and authTime into the auditer columns. authStatus 3 on the second customer gives status
		// 30.
		parser.parseMsg(json("type", "2", "body", json("customerNum", four, "authType", "4", "authStatus", "2",
				"comment", "ok", "authPerson", "auditor", "authTime", "2024-05-06 07:08:09")).toJSONString());
		parser.parseMsg(json("type", "2", "body", json("customerNum", failed, "authType", "4", "authStatus", "3")).toJSONString());
		Map<String, Object> r = row("select status,auditer,auditer_msg,auditer_date from csp_nosign_customer where customerNum=?", four);
		assertEquals("5", r.get("status"));
		assertEquals("auditor", r.get("auditer"));
		assertEquals("ok", r.get("auditer_msg"));
		assertEquals("2024-05-06 07:08:09", r.get("auditer_date"));
		assertEquals("30", row("select status from csp_nosign_customer where customerNum=?", failed).get("status"));
		TestSupport.update("delete from csp_nosign_customer where customerNum in (?,?)", four, failed);
	}

	@Test
	public void chatbotSyncStoresEachFieldInItsOwnColumnAndUpdatesOnRepeat() {
		String bot = "sync" + uid();
		JSONObject body = json("chatbotId", bot);
		// Builds a body with one value for each column of csp_chatbot_info, read from
		// information_schema for the current database, so every column is covered without listing
		// them.
		for (Map<String, Object> c : TestSupport.rows("select column_name c from information_schema.columns "
				+ "where table_schema=database() and table_name='csp_chatbot_info'")) {
			String col = (String) c.get("c");
			if (!"chatbotId".equals(col)) {
				// Value is the column name cut to at most 12 characters plus six uid digits
				// (substring(4, 10) skips "sync"); with uid 123456789, column name gives
				// name123456.
				body.put(col, col.substring(0, Math.min(col.length(), 12)) + bot.substring(4, 10));
			}
		}
		CspMsgParser parser = new CspMsgParser();
		parser.parseMsg(json("type", "11", "body", body.toJSONString()).toJSONString());
		// The second sync renames the chatbot and drops menu; the stored row must then match this
		// body exactly, so a missing field ends up null instead of being kept.
		body.put("name", "renamed");
		body.remove("menu");
		parser.parseMsg(json("type", "11", "body", body.toJSONString()).toJSONString());
		Map<String, Object> r = row("select * from csp_chatbot_info where chatbotId=?", bot);
		// Exactly one row after two syncs, so the repeat updates the row instead of inserting a
		// new one.
		assertEquals(1, TestSupport.rows("select 1 from csp_chatbot_info where chatbotId=?", bot).size());
		for (Map.Entry<String, Object> e : r.entrySet()) {
			// Each stored column must equal the body's string for that key, and a key absent from
			// body expects null; the column name serves as the failure message.
			assertEquals(e.getKey(), body.getString(e.getKey()), e.getValue());
		}
		assertNull(r.get("menu"));
		TestSupport.update("delete from csp_chatbot_info where chatbotId=?", bot);
	}

	@Test
	public void sendInfoInsertAndUpdateStoreStateAsBinaryAndIsoTimeAsPlainTime() {
		String bot = "info" + uid();
		// opType 0 inserts the send info; numeric fields go in as JSON numbers.
		new CspMsgParser().parseMsg(json("type", "8", "body", json("chatbotId", bot, "opType", 0, "concurrent", 20, "state", 5,
				"amount", 100, "cspToken", "tok", "opTime", "2024-05-06T07:08:09Z", "eTag", 3)).toJSONString());
		Map<String, Object> r = row("select concurrent,state,amount,csp_token,op_time,version from csp_chatbot_send_info where chatbot_id=?", bot);
		// state 5 is stored as its binary digits 101, eTag 3 lands in version as text, and the ISO
		// opTime loses its T separator and Z while the digits stay unchanged.
		assertEquals("101", r.get("state"));
		assertEquals(20L, ((Number) r.get("concurrent")).longValue());
		assertEquals("tok", r.get("csp_token"));
		assertEquals("2024-05-06 07:08:09", r.get("op_time"));
		assertEquals("3", r.get("version"));
		// opType 1 with only opTime updates op_time on the existing row.
		new CspMsgParser().parseMsg(json("type", "8", "body", json("chatbotId", bot, "opType", 1, "opTime", "2024-05-07T01:02:03Z")).toJSONString());
		assertEquals("2024-05-07 01:02:03", row("select op_time from csp_chatbot_send_info where chatbot_id=?", bot).get("op_time"));
		TestSupport.update("delete from csp_chatbot_send_info where chatbot_id=?", bot);
	}

	/** Telecom/Unicom: a customer, then its chatbot, then the carrier's audit and online-state notices. */
	@Test
	public void telecomCustomerThenChatbotThenAuditAndOnlineState() {
		String u = uid(), ecNo = "EC" + u, cspId = "CSP" + u, tag = "TAG" + u, oType = "unicom";
		// Customer payload split into register, info, contract and legal-person parts; the
		// identity pictures are an array of front then back.
		JSONObject customer = json("type", "1",
				"rcsRegisterInfo", json("ecName", "企业" + u, "cspEcNo", ecNo, "businessType", "1", "ecGrade", "3"),
				"rcsInfo", json("introduce", "intro", "operatorName", "张三", "operatorPhone", "13800138000",
						"operatorIdentityPic", JSONArray.parseArray("[\"front.jpg\",\"back.jpg\"]")),
				"rcsContractInformation", json("contractNo", "K" + u, "name", "合同", "effectiveDate", "20230101112132", "status", 1),
				"rcsLegalP", json("legalName", "李四"));
		// The agent's csp_code matches the chatbot's cspId; its id is the expected agent_id.
		TestSupport.update("insert into csp_agent(csp_code) values(?)", cspId);
		Object agentId = row("select id from csp_agent where csp_code=?", cspId).get("id");
		RedisMqConsumer consumer = new RedisMqConsumer("telecom_unicom_csp_msg");
		try {
			push("telecom_unicom_csp_msg", json("type", "1", "oType", oType, "body", customer));
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from csp_nosign_customer where cspEcNo=?", ecNo).size() == 1, 15000));
			Map<String, Object> c = row("select * from csp_nosign_customer where cspEcNo=?", ecNo);
			assertEquals("企业" + u, c.get("name"));
			assertEquals("张三", c.get("contact"));
			assertEquals("back.jpg", c.get("operatorIdentityBackPic"));
			// Values absent from the payload: contract_auto_type 0, a fixed agentId of 9999 rather
			// than the csp_agent id, apiType taken from the outer oType, and status 30.
			assertEquals("0", c.get("contract_auto_type"));
			assertEquals("9999", c.get("agentId"));
			assertEquals(oType, c.get("apiType"));
			assertEquals("30", c.get("status"));

			// The chatbot links to the customer through cspEcNo and to the agent through cspId.
			// The lists include padded and blank entries to exercise cleanup.
			push("telecom_unicom_csp_msg", json("type", "3", "oType", oType, "body", json("type", "1", "accessTagNo", tag,
					"cspId", cspId, "cspEcNo", ecNo, "chatbotId", "cb" + u, "serviceName", "bot", "category", JSONArray.parseArray("[\"10\",\"3\"]"),
					"ipWhiteList", JSONArray.parseArray("[\" 1.1.1.1 \",\"\",\"2.2.2.2\"]"), "accredit", JSONArray.parseArray("[\" a\",\"\",\"b\"]"))));
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from csp_chatbot where accessTagNo=?", tag).size() == 1, 15000));
			Map<String, Object> b = row("select * from csp_chatbot where accessTagNo=?", tag);
			assertEquals(String.valueOf(agentId), b.get("agent_id"));
			assertEquals(String.valueOf(c.get("id")), b.get("nosign_customer_id"));
			// service_type is the first category code, 10, an underscore and a label; the second
			// code does not appear.
			assertEquals("10_金融业", b.get("service_type"));
			// Whitelist entries are trimmed, blanks are dropped, and the rest are joined with
			// commas.
			assertEquals("1.1.1.1,2.2.2.2", b.get("ipWhiteList"));
			// accredit keeps positions: trimmed element i goes to accredit(i+1), and the blank
			// second element leaves accredit2 null.
			assertEquals("a", b.get("accredit1"));
			assertNull(b.get("accredit2"));
			assertEquals("b", b.get("accredit3"));

			// auditNo carries the accessTagNo and inner type 2 targets the chatbot; auditStatus 1
			// with opType 1 is expected to give status 50 and set auditer_date.
			push("telecom_unicom_csp_msg", json("type", "2", "oType", oType, "body",
					json("auditNo", tag, "auditStatus", "1", "type", "2", "opType", "1")));
			assertTrue(TestSupport.await(() -> "50".equals(row("select status from csp_chatbot where accessTagNo=?", tag).get("status")), 15000));
			assertNotNull(row("select auditer_date from csp_chatbot where accessTagNo=?", tag).get("auditer_date"));
			// Online-state notice for the same tag; the expected status afterwards is 31.
			push("telecom_unicom_csp_msg", json("type", "4", "oType", oType, "body", json("accessTagNo", tag, "type", "2")));
			assertTrue(TestSupport.await(() -> "31".equals(row("select status from csp_chatbot where accessTagNo=?", tag).get("status")), 15000));
		} finally {
			// Cleanup runs in finally, so a failed wait still removes the chatbot, customer and
			// agent rows.
			consumer.close();
			TestSupport.update("delete from csp_chatbot where accessTagNo=?", tag);
			TestSupport.update("delete from csp_nosign_customer where cspEcNo=?", ecNo);
			TestSupport.update("delete from csp_agent where csp_code=?", cspId);
		}
	}

	@Test
	public void rejectedEditsAreRestoredFromHistoryThenMarkedRejected() {
		String u = uid(), ecNo = "EC" + u, tag = "TAG" + u;
		TestSupport.update("insert into csp_nosign_customer_his(name,cspEcNo,status,apiType) values(?,?,'30','telecom')", "old" + u, ecNo);
		// max(id) picks the newest history row for the key, which the live row then references
		// through hisId.
		Object custHis = row("select max(id) id from csp_nosign_customer_his where cspEcNo=?", ecNo).get("id");
		TestSupport.update("insert into csp_nosign_customer(name,cspEcNo,status,apiType,hisId) values(?,?,'2','telecom',?)", "new" + u, ecNo, custHis);
		TestSupport.update("insert into csp_chatbot_his(name,accessTagNo,status,apiType) values(?,?,'30','telecom')", "old" + u, tag);
		Object botHis = row("select max(id) id from csp_chatbot_his where accessTagNo=?", tag).get("id");
		TestSupport.update("insert into csp_chatbot(name,accessTagNo,status,apiType,hisId) values(?,?,'2','telecom',?)", "new" + u, tag, botHis);
		TelecomUnicomCspMsgParser parser = new TelecomUnicomCspMsgParser();
		// auditStatus 0 with opType 2 on each object: inner type 1 targets the customer by
		// cspEcNo, and type 2 targets the chatbot by accessTagNo.
		parser.parseMsg(json("type", "2", "oType", "telecom", "body",
				json("auditNo", ecNo, "auditStatus", "0", "type", "1", "opType", "2", "description", "bad docs")).toJSONString());
		parser.parseMsg(json("type", "2", "oType", "telecom", "body",
				json("auditNo", tag, "auditStatus", "0", "type", "2", "opType", "2", "description", "bad logo")).toJSONString());
		Map<String, Object> c = row("select name,status,auditer,auditer_msg from csp_nosign_customer where cspEcNo=?", ecNo);
		// The name is restored from the history row and the status becomes 12; auditer is a fixed
		// label and auditer_msg takes the description.
		assertEquals("old" + u, c.get("name"));
		assertEquals("12", c.get("status"));
		assertEquals("运营商", c.get("auditer"));
		assertEquals("bad docs", c.get("auditer_msg"));
		Map<String, Object> b = row("select name,status,auditer,auditer_msg from csp_chatbot where accessTagNo=?", tag);
		assertEquals("old" + u, b.get("name"));
		assertEquals("12", b.get("status"));
		assertEquals("bad logo", b.get("auditer_msg"));
		TestSupport.update("delete from csp_nosign_customer where cspEcNo=?", ecNo);
		TestSupport.update("delete from csp_nosign_customer_his where cspEcNo=?", ecNo);
		TestSupport.update("delete from csp_chatbot where accessTagNo=?", tag);
		TestSupport.update("delete from csp_chatbot_his where accessTagNo=?", tag);
	}
}
