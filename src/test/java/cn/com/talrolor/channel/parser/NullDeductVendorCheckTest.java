/*
 * Tests the deduct_sms_mdn topic and NullDeductSmsLogParser with two numbers, one null and one
 * live. For each vendor type, checkEachVendor writes an API config row and an SP config that
 * routes every carrier to that vendor. It starts DeductSqlHandler until both are loaded, pushes
 * one message per SP, and checks that only the live number reaches channel_yx_c<cId>, that the
 * null number appears in deduct_sms_indb, and that the day counter shows two calls. The second
 * test has no vendor of its own and checks that voidNull answers as the default. The vendor API
 * rows that existed before are put back afterwards, and the cached answers in Mongo are cleared.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.handler.DeductSqlHandler;
import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * deduct_sms_mdn topic: for an SP whose deduction checks numbers, each configured null-number vendor
 * (stand-ins under /nullcheck/) is asked about every number; the live one goes on to its channel
 * queue, the null one is kept back as a deducted record (deduct_sms_indb).
 */
public class NullDeductVendorCheckTest {
	/**
	 * The SP id of each vendor ends with its position in this list, so reordering or adding
	 * entries changes every SP id the test uses.
	 */
	private static final List<String> VENDORS = Arrays.asList("borui", "yuanma", "anquan", "voidNull", "nullCheck_yd",
			"nullCheck_dx", "wos_mobile", "wl_null_check", "luhuan_null_check");
	/** stubs/partner-numbers.txt: a null and a live mobile number */
	private static final String NULL_MDN = "13800000002", LIVE_MDN = "13800000003";

	@Test
	public void vendorsDecideWhichNumbersAreSent() throws Exception {
		// The last eight digits of the current millisecond time, which separate this run's SP ids
		// from earlier ones.
		String run = String.valueOf(System.currentTimeMillis() % 100000000L);
		// The existing vendor configs are saved before they are replaced.
		List<Map<String, Object>> oldApis = TestSupport.rows("select type, config from sms_null_mobile_check_api");
		try {
			checkEachVendor(run);
		} finally {
			for (String type : VENDORS) {
				TestSupport.update("delete from sms_null_mobile_check_api where type=?", type);
				forget(sp(run, type), type);
			}
			// Only rows of the listed vendors were deleted, so only those are put back.
			for (Map<String, Object> r : oldApis) {
				if (VENDORS.contains(r.get("type"))) {
					TestSupport.update("insert into sms_null_mobile_check_api(type, config) values(?,?)", r.get("type"), r.get("config"));
				}
			}
			forgetAnswers();
		}
	}

	/** An SP without a check_null_interface of its own is checked by the default vendor of the settings (kongHaoType). */
	@Test
	public void spWithoutItsOwnVendorIsCheckedByTheDefaultOne() {
		// The SP id ends in 99, while checkEachVendor ends its ids with one digit from 0 to 8, so
		// the two tests never share an SP.
		String sp = System.currentTimeMillis() % 100000000L + "99", day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		TestSupport.update("insert into sms_sp_special_config(sp_id, deduct_flag, null_mdn_flag, arrive) values(?, 1, 1, 100)", sp);
		try (Jedis jedis = TestSupport.redis()) {
			// Loads the config synchronously, so the new SP row is known before parseMsg runs.
			DeductSqlHandler.getInstance().process();
			// Parsed directly, without a consumer, so the checks below can run right after the
			// call returns.
			new NullDeductSmsLogParser().parseMsg(new JSONObject().fluentPut("spId", sp).fluentPut("mdn", NULL_MDN + "," + LIVE_MDN).fluentPut("cId", "c" + sp)
					.fluentPut("taskId", "t" + sp).fluentPut("size", "1").fluentPut("content", "【测试】验证码 1234").fluentPut("cmppCall", "{\"OTYPE\":\"2\"}")
					.toJSONString());
			// Only the live number may go on to this SP's channel queue.
			assertEquals(Arrays.asList(LIVE_MDN), queue("channel_yx_c" + sp).stream().map(s -> JSONObject.parseObject(s).getString("mdn")).collect(Collectors.toList()));
			// The kept records are picked out by the quoted cId, because deduct_sms_indb is shared
			// with other SPs.
			List<String> kept = queue("deduct_sms_indb").stream().filter(s -> s.contains("\"c" + sp + "\"")).collect(Collectors.toList());
			assertEquals(1, kept.size());
			assertEquals(NULL_MDN, JSONObject.parseObject(kept.get(0)).getString("MDN"));
			assertBothNumbersAsked("voidNull");
			// The day's counter for voidNull records two calls for this SP, one for each number.
			assertEquals("2", jedis.hget("d_n_" + day + "_voidNull", sp));
		} finally {
			forget(sp, "voidNull");
			forgetAnswers();
		}
	}

	private static void checkEachVendor(String run) throws Exception {
		for (String type : VENDORS) {
			// Each vendor points at its own path on the stub server and takes its keys from the
			// accounts properties.
			JSONObject config = new JSONObject().fluentPut("kurl", StubSupport.BASE + "/nullcheck/" + type)
					.fluentPut("KongHaoAK", StubSupport.ACCOUNTS.getProperty("nullcheck." + type + ".ak"))
					.fluentPut("KongHaoSK", StubSupport.ACCOUNTS.getProperty("nullcheck." + type + ".sk"))
					.fluentPut("KongHaoID", StubSupport.ACCOUNTS.getProperty("nullcheck." + type + ".id"));
			// Deleting first keeps one config row per type.
			TestSupport.update("delete from sms_null_mobile_check_api where type=?", type);
			TestSupport.update("insert into sms_null_mobile_check_api(type, config) values(?,?)", type, config.toJSONString());
			// yd, lt and dx all name the same vendor, so both numbers are checked by this vendor
			// whichever carrier they belong to.
			TestSupport.update("insert into sms_sp_special_config(sp_id, deduct_flag, check_null_interface, is_buffer) values(?, 1, ?, 0)",
					sp(run, type), new JSONObject().fluentPut("yd", type).fluentPut("lt", type).fluentPut("dx", type).toJSONString());
		}
		DeductSqlHandler loader = new DeductSqlHandler();
		loader.start();
		try {
			// The wait checks the vendor map and only the voidNull SP's entry.
			assertTrue(TestSupport.await(() -> DeductSqlHandler.getInstance().getApiConfigMap().keySet().containsAll(VENDORS)
					&& DeductSqlHandler.getSpSpectalMapJson().containsKey("spspecial_" + sp(run, "voidNull")), 10000));
		} finally {
			loader.close();
		}

		try (Jedis jedis = TestSupport.redis()) {
			for (String type : VENDORS) {
				// One message per vendor, each with both numbers and its own cId and task id.
				jedis.lpush("deduct_sms_mdn", new JSONObject().fluentPut("spId", sp(run, type)).fluentPut("mdn", NULL_MDN + "," + LIVE_MDN)
						.fluentPut("cId", "c" + sp(run, type)).fluentPut("taskId", "t" + sp(run, type)).fluentPut("size", "1")
						.fluentPut("content", "【测试】验证码 1234").toJSONString());
			}
		}
		RedisMqConsumer consumer = new RedisMqConsumer("deduct_sms_mdn");
		try {
			String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
			for (String type : VENDORS) {
				String sp = sp(run, type);
				// Each vendor gets its own 15 s wait, until its queue holds exactly one entry and
				// a kept record exists for its channel.
				assertTrue(type, TestSupport.await(() -> queue("channel_yx_c" + sp).size() == 1
						&& queue("deduct_sms_indb").stream().anyMatch(s -> s.contains("\"CHANNELID\":\"c" + sp + "\"")), 15000));
				assertEquals(type, LIVE_MDN, JSONObject.parseObject(queue("channel_yx_c" + sp).get(0)).getString("mdn"));
				JSONObject kept = queue("deduct_sms_indb").stream().map(JSONObject::parseObject)
						.filter(j -> ("c" + sp).equals(j.getString("CHANNELID"))).findFirst().get();
				assertEquals(type, NULL_MDN, kept.getString("MDN"));
				assertBothNumbersAsked(type);
				try (Jedis jedis = TestSupport.redis()) {
					// Two accepted calls per SP per day, one for each number.
					assertEquals(type + " calls accepted", "2", jedis.hget("d_n_" + day + "_" + type, sp));
				}
			}
		} finally {
			consumer.close();
		}
	}

	/** The vendor's last two requests asked about the null and the live number. */
	private static void assertBothNumbersAsked(String type) {
		List<JSONObject> calls = StubSupport.requests("/nullcheck/" + type);
		// The vendor must have received at least two requests, or subList throws.
		String lastTwo = calls.subList(calls.size() - 2, calls.size()).toString();
		assertTrue(type, lastTwo.contains(NULL_MDN) && lastTwo.contains(LIVE_MDN));
	}

	/** Removes what checking sp's numbers with the vendor type left: its config row, queue, counters and deducted records. */
	private static void forget(String sp, String type) {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		TestSupport.update("delete from sms_sp_special_config where sp_id=?", sp);
		try (Jedis jedis = TestSupport.redis()) {
			// Also removes the SP's statSpCut key for the day.
			jedis.del("channel_yx_c" + sp, "statSpCut_" + sp + "_" + day);
			jedis.hdel("d_n_" + day + "_" + type, sp);
			// Shared list entries are removed one by one, and only those containing this SP's
			// quoted cId.
			queue("deduct_sms_indb").stream().filter(s -> s.contains("\"c" + sp + "\"")).forEach(s -> jedis.lrem("deduct_sms_indb", 0, s));
		}
	}

	/** The answers the vendors gave are cached by number. */
	private static void forgetAnswers() {
		MongoDBManager.getCollection("t_deduct_null").remove(new BasicDBObject("m", new BasicDBObject("$in", Arrays.asList(NULL_MDN, LIVE_MDN))));
	}

	private static String sp(String run, String type) {
		// For example, run 12345678 and yuanma at index 1 give 123456781.
		return run + VENDORS.indexOf(type);
	}

	private static List<String> queue(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			// The whole list from 0 to -1, read on a new connection for each call.
			return jedis.lrange(key, 0, -1);
		}
	}
}
