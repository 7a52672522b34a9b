/*
 * Integration tests for the SMS deduction path, where a per-SP row in sms_sp_special_config
 * decides the fate of each number in a send message. A number either goes on to its channel list
 * channel_yx_<cId>, is cut and recorded, or waits for a null-number check. Each test inserts
 * config through config, which reloads DeductSqlHandler at once. It then pushes to deduct_sms or
 * deduct_sms_mdn for a RedisMqConsumer, or calls DeductSmsLogParser directly. Deducted records
 * land on deduct_sms_indb; they become sms_deduct_arrive rows when that list's consumer runs, and
 * otherwise takeDeducted pulls them off. cleanup removes the per-SP day counters statSpSubmit_ and
 * statSpCut_.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.handler.DeductSqlHandler;
import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * deduct_sms (per-SP deduction rules), deduct_sms_indb (deducted records stored) and the local effects
 * of deduct_sms_mdn (null-number answers taken from the t_deduct_null cache, no vendor call).
 */
public class DeductTopicsTest {

	/**
	 * Day stamp fixed at class load and used in the counter keys that the tests check and delete.
	 */
	private static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/**
	 * Six-digit random id for SPs and channels, 100000 to 999998.
	 */
	private static String id() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	private static String mdn() {
		// Eleven-digit number: a fixed seven-digit prefix plus 1000 to 9998.
		return "1380013" + (1000 + ThreadLocalRandom.current().nextInt(8999));
	}

	/** Config row for the SP (columns/values in pairs), loaded the way DeductSqlHandler's thread does. */
	private static void config(String sp, String... kv) {
		// Builds the insert from alternating column/value arguments; ("deduct_flag", "1",
		// "arrive", "100") gives columns sp_id,deduct_flag,arrive, marks ?,?,? and args [sp, "1",
		// "100"].
		StringBuilder cols = new StringBuilder("sp_id"), marks = new StringBuilder("?");
		Object[] args = new Object[kv.length / 2 + 1];
		args[0] = sp;
		for (int i = 0; i < kv.length; i += 2) {
			cols.append(',').append(kv[i]);
			marks.append(",?");
			args[i / 2 + 1] = kv[i + 1];
		}
		TestSupport.update("insert into sms_sp_special_config(" + cols + ") values(" + marks + ")", args);
		// Processing at once makes the new row visible to the parsers within the test.
		DeductSqlHandler.getInstance().process();
	}

	private static JSONObject send(String sp, String task, String ch, String mdns) {
		// mdn, and optionally taskId and sn, are comma lists. The content opens with the bracketed
		// sign expected in the sign column, and cmppCall's OTYPE is expected in otype.
		return new JSONObject().fluentPut("spId", sp).fluentPut("taskId", task).fluentPut("mdn", mdns).fluentPut("cId", ch)
				.fluentPut("callMdn", "10690123").fluentPut("size", "1").fluentPut("content", "【测试】您的验证码1234")
				.fluentPut("source", "api").fluentPut("sn", "sn" + task).fluentPut("uId", "3").fluentPut("price", "0.05")
				.fluentPut("cmppCall", "{\"OTYPE\":\"2\"}");
	}

	/**
	 * Reads a whole list without removing anything.
	 */
	private static List<JSONObject> list(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			return jedis.lrange(key, 0, -1).stream().map(JSONObject::parseObject).collect(Collectors.toList());
		}
	}

	/** deduct_sms_indb records of one task, taken off the list. */
	private static List<JSONObject> takeDeducted(String task) {
		try (Jedis jedis = TestSupport.redis()) {
			// Matching the task id inside quotes skips records of a task whose id merely contains
			// this one.
			List<String> mine = jedis.lrange("deduct_sms_indb", 0, -1).stream().filter(s -> s.contains("\"" + task + "\"")).collect(Collectors.toList());
			// lrem with count 0 removes every equal copy, so identical duplicate records are all
			// taken off.
			mine.forEach(s -> jedis.lrem("deduct_sms_indb", 0, s));
			return mine.stream().map(JSONObject::parseObject).collect(Collectors.toList());
		}
	}

	private static void cleanup(String sp, String... keys) {
		TestSupport.update("delete from sms_sp_special_config where sp_id=?", sp);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.del("statSpSubmit_" + sp + "_" + DAY, "statSpCut_" + sp + "_" + DAY);
			// Redis DEL needs at least one key, so extra keys are deleted only when some are
			// given.
			if (keys.length > 0) {
				jedis.del(keys);
			}
		}
	}

	@Test
	public void cutNumbersAreStoredAsDeductRecords() {
		String sp = id(), task = TestSupport.taskId(), ch = id(), m1 = mdn(), m2 = mdn();
		// With this config both numbers are expected to be cut: two submits, two cuts, and no
		// channel_yx_<ch> list.
		config(sp, "deduct_flag", "1", "arrive", "100", "start_num", "1", "mobile", "1");
		// The consumers form a chain: deduct_sms puts records on deduct_sms_indb, and that list's
		// consumer writes the sms_deduct_arrive rows awaited below.
		RedisMqConsumer deduct = new RedisMqConsumer("deduct_sms");
		RedisMqConsumer indb = new RedisMqConsumer("deduct_sms_indb");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("deduct_sms", send(sp, task, ch, m1 + "," + m2).toJSONString());
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_deduct_arrive where taskid=?", task).size() == 2, 15000));
			assertEquals("2", jedis.get("statSpSubmit_" + sp + "_" + DAY));
			assertEquals("2", jedis.get("statSpCut_" + sp + "_" + DAY));
			assertTrue(!jedis.exists("channel_yx_" + ch));
		} finally {
			deduct.close();
			indb.close();
			cleanup(sp);
		}
		List<Map<String, Object>> rows = TestSupport.rows("select sp_id, mdn, callmdn, sizes, sign, channelid, otype, province, res_content, "
				+ "status, price, source, sn, uid, send_time from sms_deduct_arrive where taskid=? order by mdn", task);
		// Rows are ordered by mdn, so the first is the smaller number; the second row is then
		// checked field by field.
		assertEquals(m1.compareTo(m2) < 0 ? m1 : m2, rows.get(0).get("mdn"));
		Map<String, Object> r = rows.get(1);
		assertEquals(sp, r.get("sp_id"));
		assertEquals("10690123", r.get("callmdn"));
		assertEquals(1, ((Number) r.get("sizes")).intValue());
		assertEquals("【测试】", r.get("sign"));
		assertEquals(ch, r.get("channelid"));
		assertEquals("2", r.get("otype"));
		assertEquals("北京", r.get("province"));
		assertEquals("【测试】您的验证码1234", r.get("res_content"));
		assertEquals(0, ((Number) r.get("status")).intValue());
		assertEquals("0.05", r.get("price"));
		assertEquals("api", r.get("source"));
		assertEquals("sn" + task, r.get("sn"));
		assertEquals("3", r.get("uid"));
		assertTrue(r.get("send_time") != null);
		TestSupport.update("delete from sms_deduct_arrive where taskid=?", task);
	}

	/** A message for several numbers may carry one task id and one sn per number, comma-separated. */
	@Test
	public void eachNumberTakesItsOwnTaskIdAndSnFromTheLists() {
		String sp = id(), t1 = TestSupport.taskId(), t2 = TestSupport.taskId(), ch = id(), m1 = mdn(), m2 = mdn();
		config(sp, "deduct_flag", "1", "arrive", "100", "start_num", "1", "mobile", "1");
		RedisMqConsumer deduct = new RedisMqConsumer("deduct_sms");
		RedisMqConsumer indb = new RedisMqConsumer("deduct_sms_indb");
		try (Jedis jedis = TestSupport.redis()) {
			// Task ids and sns pair with numbers by position: m1 takes t1 and a+t1, and m2 takes
			// t2 and b+t2.
			jedis.lpush("deduct_sms", send(sp, t1 + "," + t2, ch, m1 + "," + m2).fluentPut("sn", "a" + t1 + ",b" + t2).toJSONString());
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_deduct_arrive where sp_id=?", sp).size() == 2, 15000));
		} finally {
			deduct.close();
			indb.close();
			cleanup(sp);
		}
		// Compared as a set of taskid/mdn/sn triples, so row order does not matter.
		assertEquals(new HashSet<>(Arrays.asList(t1 + "/" + m1 + "/a" + t1, t2 + "/" + m2 + "/b" + t2)),
				TestSupport.rows("select taskid, mdn, sn from sms_deduct_arrive where sp_id=?", sp).stream()
						.map(r -> r.get("taskid") + "/" + r.get("mdn") + "/" + r.get("sn")).collect(Collectors.toSet()));
		TestSupport.update("delete from sms_deduct_arrive where sp_id=?", sp);
	}

	/** Before start_num submits of the day and for whitelisted numbers the message goes on to its channel, one number each. */
	@Test
	public void numbersBelowStartNumOrWhitelistedAreSent() {
		String sp = id(), task = TestSupport.taskId(), ch = id(), m1 = mdn(), m2 = mdn(), m3 = mdn();
		// start_num 2 lets m1 through and the whitelist key lets m2 through, so only m3 is
		// expected to be cut.
		config(sp, "deduct_flag", "1", "arrive", "100", "start_num", "2", "mobile", "1", "deduct_mdn", "1");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set("spspecial_mdn_" + sp + "_" + m2, "1");
			// Direct call with no consumers, so channel and deducted records stay on their lists
			// for inspection.
			new DeductSmsLogParser().parseMsg(send(sp, task, ch, m1 + "," + m2 + "," + m3).toJSONString());
			List<JSONObject> sent = list("channel_yx_" + ch);
			assertEquals(2, sent.size());
			assertEquals(m2, sent.get(0).getString("mdn"));
			assertEquals(m1, sent.get(1).getString("mdn"));
			List<JSONObject> deducted = takeDeducted(task);
			assertEquals(1, deducted.size());
			assertEquals(m3, deducted.get(0).getString("MDN"));
			// Deducted records use upper-case keys; this one carries indb 1.
			assertEquals("1", deducted.get(0).getString("indb"));
		} finally {
			cleanup(sp, "channel_yx_" + ch, "spspecial_mdn_" + sp + "_" + m2);
		}
	}

	/** A deducted blacklist message is recorded as delivered through the SP's succ_channel. */
	@Test
	public void blackMessageIsRecordedOnTheSuccessChannel() {
		String sp = id(), task = TestSupport.taskId(), ch = id(), m1 = mdn();
		// With succ_channel set, the deducted record for a blacklist message should name it
		// instead of the message's channel.
		config(sp, "deduct_flag", "1", "arrive", "100", "start_num", "1", "mobile", "1", "succ_channel", "s" + ch);
		try {
			new DeductSmsLogParser().parseMsg(send(sp, task, ch, m1).fluentPut("desc", "black").toJSONString());
			List<JSONObject> deducted = takeDeducted(task);
			assertEquals(1, deducted.size());
			assertEquals("s" + ch, deducted.get(0).getString("CHANNELID"));
		} finally {
			cleanup(sp);
		}
	}

	/** With the null-number check on, a cut Mobile number configured for nullCheck_yd waits on the slow check queue. */
	@Test
	public void cutNumberWaitsForTheNullCheckOfItsCarrier() {
		String sp = id(), task = TestSupport.taskId(), ch = id(), m1 = mdn();
		// check_null_interface maps carrier keys to checks; the yd entry names nullCheck_yd, which
		// is expected to route the cut number to deduct_sms_mdn_slow.
		config(sp, "deduct_flag", "1", "arrive", "100", "start_num", "1", "mobile", "1", "null_mdn_flag", "1",
				"check_null_interface", "{\"yd\":\"nullCheck_yd\",\"lt\":\"borui\",\"dx\":\"borui\"}");
		try (Jedis jedis = TestSupport.redis()) {
			new DeductSmsLogParser().parseMsg(send(sp, task, ch, m1).toJSONString());
			List<String> waiting = jedis.lrange("deduct_sms_mdn_slow", 0, -1).stream().filter(s -> s.contains(task)).collect(Collectors.toList());
			// The entry is removed from the shared slow queue so it does not linger after the
			// test.
			waiting.forEach(s -> jedis.lrem("deduct_sms_mdn_slow", 0, s));
			assertEquals(1, waiting.size());
			assertEquals(m1, JSONObject.parseObject(waiting.get(0)).getString("mdn"));
			// The number counts as cut at once, yet no deducted record exists until the check
			// answers.
			assertEquals("1", jedis.get("statSpCut_" + sp + "_" + DAY));
			assertTrue(takeDeducted(task).isEmpty());
		} finally {
			cleanup(sp);
		}
	}

	/**
	 * deduct_sms_mdn: cached answers decide; the null number is kept as a deducted record, the live one is
	 * sent on the SP's fail_channel and its cut is given back.
	 */
	@Test
	public void nullCheckAnswersFromCacheDecideEachNumber() {
		String sp = id(), task = TestSupport.taskId(), ch = id(), nul = mdn(), live = mdn();
		config(sp, "deduct_flag", "1", "check_null_interface", "{\"yd\":\"borui\",\"lt\":\"borui\",\"dx\":\"borui\"}",
				"is_buffer", "1", "fail_channel", "f" + ch);
		// Cached answers keyed by number: v 0 for the number treated as null, v 1 for the live
		// one.
		MongoDBManager.getCollection("t_deduct_null").insert(new BasicDBObject("m", nul).append("v", "0"));
		MongoDBManager.getCollection("t_deduct_null").insert(new BasicDBObject("m", live).append("v", "1"));
		RedisMqConsumer consumer = new RedisMqConsumer("deduct_sms_mdn");
		try (Jedis jedis = TestSupport.redis()) {
			// Cut counter seeded at 5; giving back the live number's cut should leave 4.
			jedis.set("statSpCut_" + sp + "_" + DAY, "5");
			jedis.lpush("deduct_sms_mdn", send(sp, task, ch, nul + "," + live).toJSONString());
			// The live number is resent on channel_yx_f<ch> with cId rewritten to the fail
			// channel.
			assertTrue(TestSupport.await(() -> jedis.llen("channel_yx_f" + ch) == 1, 15000));
			JSONObject sent = list("channel_yx_f" + ch).get(0);
			assertEquals(live, sent.getString("mdn"));
			assertEquals("f" + ch, sent.getString("cId"));
			assertEquals("4", jedis.get("statSpCut_" + sp + "_" + DAY));
			// The deducted record may arrive after the channel push, so it gets its own wait; with
			// no deduct_sms_indb consumer it stays on the list.
			assertTrue(TestSupport.await(() -> jedis.lrange("deduct_sms_indb", 0, -1).toString().contains(task), 5000));
			List<JSONObject> deducted = takeDeducted(task);
			assertEquals(1, deducted.size());
			assertEquals(nul, deducted.get(0).getString("MDN"));
			// The null number's record keeps the original channel, not the fail channel.
			assertEquals(ch, deducted.get(0).getString("CHANNELID"));
		} finally {
			consumer.close();
			cleanup(sp, "channel_yx_f" + ch);
			// The cache documents are removed in finally so their answers do not affect later
			// runs.
			MongoDBManager.getCollection("t_deduct_null").remove(new BasicDBObject("m", nul));
			MongoDBManager.getCollection("t_deduct_null").remove(new BasicDBObject("m", live));
		}
	}
}
