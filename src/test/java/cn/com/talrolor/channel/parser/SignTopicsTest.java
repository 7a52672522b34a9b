/*
 * Tests two topics. A sign_extend line carries SP, channel, calling number, an extension in
 * STAT_DESC and the content. One sp_sign_extend row, with the sign taken from the bracketed
 * prefix, and one export row are expected even when the line is parsed twice, and over-long
 * calling numbers are cut. sync_sub_port_to_bypass gets a file batch id and is expected to turn
 * reported upload_sign_status rows into sms_sign_bypass rows, back up the replaced ones, and mark
 * both the mismatch and the batch row as synced. Random six-digit ids keep runs apart.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** sign_extend (sign/extension learned from submits) and sync_sub_port_to_bypass (reported sub-ports into sms_sign_bypass). */
public class SignTopicsTest {

	private static String id() {
		// The upper bound is exclusive, so ids run from 100000 to 999998.
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	private static String submit(String sp, String ch, String callmdn, String ext) {
		// The extension number travels in the STAT_DESC field.
		return "SPID=" + sp + "\tCHANNELID=" + ch + "\tCALLMDN=" + callmdn + "\tSTAT_DESC=" + ext + "\tCONTENT=【好店】您的订单已发货";
	}

	@Test
	public void signExtensionIsStoredOnceForRepeatedSubmits() {
		String sp = id(), ch = id();
		RedisMqConsumer consumer = new RedisMqConsumer("sign_extend");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("sign_extend", submit(sp, ch, "106901235678", "5678"));
			// Waits for the single export row as the sign that the consumer has handled the line.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sp_sign_extend_export where spid=?", sp).size() == 1, 10000));
		} finally {
			consumer.close();
		}
		// the repeated submit, handled as a consumer worker hands it on
		new SignExtendLogParser().parseMsg(submit(sp, ch, "106901235678", "5678"));
		List<Map<String, Object>> rows = TestSupport.rows("select channelid, sign, callmdn, extendnum, content from sp_sign_extend where spid=?", sp);
		// Still one row after the repeated parse, so nothing was duplicated.
		assertEquals(1, rows.size());
		assertEquals(ch, rows.get(0).get("channelid"));
		// The stored sign is the bracketed prefix without its brackets.
		assertEquals("好店", rows.get(0).get("sign"));
		assertEquals("106901235678", rows.get(0).get("callmdn"));
		assertEquals("5678", rows.get(0).get("extendnum"));
		assertEquals("【好店】您的订单已发货", rows.get(0).get("content"));
		assertEquals(1, TestSupport.rows("select 1 from sp_sign_extend_export where spid=? and extendnum='5678'", sp).size());
		TestSupport.update("delete from sp_sign_extend where spid=?", sp);
		TestSupport.update("delete from sp_sign_extend_export where spid=?", sp);
	}

	/** A number over 20 digits is cut to 20 and the extension to what survives of it after the prefix. */
	@Test
	public void longCallingNumberCutsTheExtension() {
		String sp = id(), ch = id();
		// 14-digit prefix + 87654321 = 22 digits. Cut to 20, the last two digits are lost, so the
		// extension keeps only the six digits after the prefix: 876543.
		new SignExtendLogParser().parseMsg(submit(sp, ch, "10690000000000" + "87654321", "87654321"));
		Map<String, Object> row = TestSupport.rows("select callmdn, extendnum from sp_sign_extend where spid=?", sp).get(0);
		assertEquals("10690000000000876543", row.get("callmdn"));
		assertEquals("876543", row.get("extendnum"));
		// a prefix of 20 digits leaves no extension
		String sp2 = id();
		// Here the first 20 digits are all prefix, so the cut drops the whole extension 8 and
		// extendnum is empty.
		new SignExtendLogParser().parseMsg(submit(sp2, ch, "10690123456790123456" + "8", "8"));
		row = TestSupport.rows("select callmdn, extendnum from sp_sign_extend where spid=?", sp2).get(0);
		assertEquals("10690123456790123456", row.get("callmdn"));
		assertEquals("", row.get("extendnum"));
		TestSupport.update("delete from sp_sign_extend where spid in (?,?)", sp, sp2);
		TestSupport.update("delete from sp_sign_extend_export where spid in (?,?)", sp, sp2);
	}

	/** Reported sub-ports of a file batch replace the channel's bypass rows for that suffix (old ones backed up) and are marked synced. */
	@Test
	public void reportedSubPortsReplaceBypassRows() {
		String ch = id(), batch = "f" + id();
		TestSupport.update("insert into upload_sign_acc(channel_id) values(?)", ch);
		// The new account's id is read back as the largest id for this channel.
		String acc = String.valueOf(TestSupport.rows("select max(id) id from upload_sign_acc where channel_id=?", ch).get(0).get("id"));
		// The status 3 row: sub-port 10690123 under port 10690, whose suffix 123 is expected as
		// mobile_suffix.
		TestSupport.update("insert into upload_sign_status(acc_id, sign, port, sub_port, domain, phones, sms_templates, is_sync, status, file_batch_id) "
				+ "values(?, '好店', '10690', '10690123', 'shop.example', '13800000000', 'tpl', 0, 3, ?)", acc, batch);
		// A status 1 row in the same batch, expected to stay at is_sync=0.
		TestSupport.update("insert into upload_sign_status(acc_id, sign, port, sub_port, is_sync, status, file_batch_id) "
				+ "values(?, '未报', '10690', '10690456', 0, 1, ?)", acc, batch);
		// An existing bypass row with suffix 123 for this channel, expected to be replaced and
		// copied to sms_sign_bypass_bak.
		TestSupport.update("insert into sms_sign_bypass(sign, mobilechannel, mobile_suffix, status, reporting_status, sign_flag, extend_type) "
				+ "values('【旧店】', ?, '123', 1, 0, 1, 2)", ch);
		// A mismatch record for the same sub-port, expected to go from status 0 to 1.
		TestSupport.update("insert into sms_sub_port_no_match(port, sub_port, extend, channel_id, status) values('10690', '10690123', '123', ?, 0)", ch);
		RedisMqConsumer consumer = new RedisMqConsumer("sync_sub_port_to_bypass");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("sync_sub_port_to_bypass", new JSONObject().fluentPut("type", "file").fluentPut("id", batch).toJSONString());
			// Exactly one synced row, only the status 3 one, ends the wait.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from upload_sign_status where file_batch_id=? and is_sync=1", batch).size() == 1, 10000));
		} finally {
			consumer.close();
		}
		List<Map<String, Object>> bypass = TestSupport.rows("select sign, mobile_suffix, status, reporting_status, domain, phones, sms_template "
				+ "from sms_sign_bypass where mobilechannel=?", ch);
		assertEquals(1, bypass.size());
		// The sign is stored with its brackets added back.
		assertEquals("【好店】", bypass.get(0).get("sign"));
		assertEquals("123", bypass.get(0).get("mobile_suffix"));
		assertEquals(1, ((Number) bypass.get(0).get("reporting_status")).intValue());
		assertEquals("shop.example", bypass.get(0).get("domain"));
		assertEquals("tpl", bypass.get(0).get("sms_template"));
		Map<String, Object> bak = TestSupport.rows("select sign, mobile_suffix, extend_type, data_status from sms_sign_bypass_bak where mobilechannel=?", ch).get(0);
		assertEquals("【旧店】", bak.get("sign"));
		assertEquals("2", String.valueOf(bak.get("extend_type")));
		assertEquals(2, ((Number) bak.get("data_status")).intValue());
		assertEquals(1, ((Number) TestSupport.rows("select status from sms_sub_port_no_match where channel_id=?", ch).get(0).get("status")).intValue());
		// The status 1 row is left unsynced.
		assertEquals(1, TestSupport.rows("select 1 from upload_sign_status where file_batch_id=? and is_sync=0", batch).size());
		TestSupport.update("delete from sms_sign_bypass where mobilechannel=?", ch);
		TestSupport.update("delete from sms_sign_bypass_bak where mobilechannel=?", ch);
		TestSupport.update("delete from sms_sub_port_no_match where channel_id=?", ch);
		TestSupport.update("delete from upload_sign_status where file_batch_id=?", batch);
		TestSupport.update("delete from upload_sign_acc where id=?", acc);
	}
}
