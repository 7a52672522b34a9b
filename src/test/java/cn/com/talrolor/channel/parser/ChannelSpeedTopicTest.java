/*
 * Sends per-second speed counters on the sms_channel_speed topic and checks where each prefix
 * lands. cs goes to SMS_CHANNEL_SPEED_MONITOR, rs and rf to sms_channel_report_speed, is to
 * SMS_CMPP_SPEED, and hqs to sms_http_bill_speed. Rows are matched by id and the HH:mm:ss of the
 * epoch second. Per-second keys in Redis db 1 are deleted after the rows.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** sms_channel_speed: "<prefix>_<id>_<epochSec>_<count>[_<extra>]" per-second counters stored by prefix. */
public class ChannelSpeedTopicTest {

	private static int id() {
		return ThreadLocalRandom.current().nextInt(100000, 999999);
	}

	private static long second() {
		// The epoch second five seconds before now.
		return System.currentTimeMillis() / 1000 - 5;
	}

	private static String hms(long sec) {
		// The local HH:mm:ss of the second, the form expected in MONITORTIME and used in the db 1
		// keys.
		return new SimpleDateFormat("HH:mm:ss").format(sec * 1000);
	}

	/** Channel send speed: the first count of a second inserts the row, later ones add to it. */
	@Test
	public void channelSendCountsOfOneSecondAreSummed() {
		int ch = id();
		long sec = second();
		RedisMqConsumer consumer = new RedisMqConsumer("sms_channel_speed");
		try (Jedis jedis = TestSupport.redis()) {
			// Counts 5 and 3 for the same second; the first creates the row and the second adds to
			// it, giving 8.
			jedis.lpush("sms_channel_speed", "cs_" + ch + "_" + sec + "_5_0", "cs_" + ch + "_" + sec + "_3_0");
			assertTrue(TestSupport.await(() -> {
				List<Map<String, Object>> r = TestSupport.rows("select SPEED from SMS_CHANNEL_SPEED_MONITOR where CHANNELID=?", ch);
				return r.size() == 1 && ((Number) r.get(0).get("SPEED")).intValue() == 8;
			}, 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select TYPE, MONITORTIME, CREATETIME from SMS_CHANNEL_SPEED_MONITOR where CHANNELID=?", ch).get(0);
		// TYPE 0 marks a channel send-speed row.
		assertEquals(0, ((Number) row.get("TYPE")).intValue());
		assertEquals(hms(sec), row.get("MONITORTIME"));
		TestSupport.update("delete from SMS_CHANNEL_SPEED_MONITOR where CHANNELID=?", ch);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.select(1);
			jedis.del("cspeed_" + ch + "_" + hms(sec));
		}
	}

	/** Report speed counts of one second taken by several workers at once: none is lost to an update before the insert. */
	@Test
	public void reportCountsTakenTogetherAreAllSummed() {
		int ch = id();
		long sec = second();
		String[] msgs = new String[40];
		for (int i = 0; i < msgs.length; i++) {
			// Alternating prefixes give 20 rs and 20 rf messages, each counting 1.
			msgs[i] = (i % 2 == 0 ? "rs_" : "rf_") + ch + "_" + sec + "_1";
		}
		RedisMqConsumer consumer = new RedisMqConsumer("sms_channel_speed");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("sms_channel_speed", msgs);
			// Passes only when both type groups sum to 20, so no count handled concurrently was
			// lost.
			assertTrue(TestSupport.await(() -> TestSupport.rows(
					"select type from sms_channel_report_speed where channelid=? group by type having sum(speed)=20", ch).size() == 2, 10000));
		} finally {
			consumer.close();
		}
		TestSupport.update("delete from sms_channel_report_speed where channelid=?", ch);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.select(1);
			jedis.del("rspeed_" + ch + "_" + hms(sec), "rfpeed_" + ch + "_" + hms(sec));
		}
	}

	/**
	 * SP speed without an ip:port is stored once per second (repeats dropped); failed-report speed is type 1
	 * and summed; HTTP request speed carries its bill count as the optional fifth part.
	 */
	@Test
	public void spSpeedIsDeduplicatedAndFailedReportSpeedSummed() {
		int sp = id(), ch = id();
		long sec = second();
		ChannelSpeedLogParser parser = new ChannelSpeedLogParser();
		// The parser is called directly, so each message is stored before the next call.
		parser.parseMsg("is_" + sp + "_" + sec + "_4");
		// The repeat for the same SP and second is dropped, so SPEED stays 4 rather than 6 or 10.
		parser.parseMsg("is_" + sp + "_" + sec + "_6");
		// rf counts 2 and 3 are summed to 5 and stored with type 1.
		parser.parseMsg("rf_" + ch + "_" + sec + "_2");
		parser.parseMsg("rf_" + ch + "_" + sec + "_3");
		// The fifth part, 4, is the bill count. The next message has none, so http_speed is 10 + 5
		// = 15 and bill_speed stays 4.
		parser.parseMsg("hqs_" + sp + "_" + sec + "_10_4");
		parser.parseMsg("hqs_" + sp + "_" + sec + "_5");
		List<Map<String, Object>> cmpp = TestSupport.rows("select SPEED, MONITORTIME from SMS_CMPP_SPEED where SPID=?", sp);
		assertEquals(1, cmpp.size());
		assertEquals(4, ((Number) cmpp.get(0).get("SPEED")).intValue());
		assertEquals(hms(sec), cmpp.get(0).get("MONITORTIME"));
		List<Map<String, Object>> report = TestSupport.rows("select speed, type from sms_channel_report_speed where channelid=?", ch);
		assertEquals(1, report.size());
		assertEquals(5, ((Number) report.get(0).get("speed")).intValue());
		assertEquals(1, ((Number) report.get(0).get("type")).intValue());
		List<Map<String, Object>> http = TestSupport.rows("select http_speed, bill_speed, monitor_time from sms_http_bill_speed where sp_id=?", sp);
		assertEquals(1, http.size());
		assertEquals(15, ((Number) http.get(0).get("http_speed")).intValue());
		assertEquals(4, ((Number) http.get(0).get("bill_speed")).intValue());
		TestSupport.update("delete from SMS_CMPP_SPEED where SPID=?", sp);
		TestSupport.update("delete from sms_http_bill_speed where sp_id=?", sp);
		TestSupport.update("delete from sms_channel_report_speed where channelid=?", ch);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.select(1);
			jedis.del("isf_" + sp + "_" + hms(sec), "rfpeed_" + ch + "_" + hms(sec), "hqSpeed_" + sp + "_" + hms(sec));
		}
	}
}
