/*
 * Inserts rows with random ids into MariaDB tables, runs a config cache's pass, and asserts on
 * what the cache's getters return. A pass runs either directly through process() or by start() on
 * the handler thread, with TestSupport.await polling until the expected entry shows up. Most
 * handlers come from getInstance(), so their caches outlive a single test. The random ids keep one
 * test's rows and keys apart from another's. Each test deletes its rows in a finally block, so a
 * failed assertion still leaves the tables as they were.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.parser.MmsTemplateSignBufferHandler;
import cn.com.talrolor.util.AimRemoteTemplateHandler;
import cn.com.talrolor.util.AutoRemoveSignConfigRefreshUtil;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

/** The config caches and the province-sign job that RedisMain starts from MariaDB tables. */
public class DbConfigCachesTest {

	/**
	 * Nine-digit value from 100000000 up to 999999998; the upper bound of nextInt is exclusive.
	 * Adding 2 to it, as some tests do for neighbouring ids, still fits in an int.
	 */
	private static int id() {
		return ThreadLocalRandom.current().nextInt(100000000, 999999999);
	}

	@Test
	public void spSpecialConfigsAreCachedAsJsonAndDroppedWhenNoFlagIsLeft() {
		// b and c extend a, so the three ids stay distinct and one delete with three placeholders
		// removes them all.
		String a = "d" + id(), b = a + "b", c = a + "c";
		TestSupport.update("insert into sms_sp_special_config(sp_id, deduct_flag, delay_second) values(?, 1, 5)", a);
		TestSupport.update("insert into sms_sp_special_config(sp_id, deduct_flag) values(?, 0)", b);
		try {
			DeductSqlHandler.getInstance().process();
			// Entries are keyed "spspecial_" plus the sp_id, and each value is a JSON string that
			// has to be parsed before its fields can be read.
			JSONObject json = JSONObject.parseObject(DeductSqlHandler.getSpSpectalMapJson().get("spspecial_" + a));
			assertEquals("5", json.getString("delay_second"));
			// The insert never sets start_cycle, yet "2" is expected in the cached JSON.
			assertEquals("2", json.getString("start_cycle"));
			// The row with deduct_flag 0 and no other flag set must not be cached.
			assertFalse(DeductSqlHandler.getSpSpectalMapJson().containsKey("spspecial_" + b));

			// Clearing a's only flag and adding c with just deduct_limit checks that a second pass
			// drops entries that are no longer flagged and admits a row flagged only by
			// deduct_limit.
			TestSupport.update("update sms_sp_special_config set deduct_flag=0 where sp_id=?", a);
			TestSupport.update("insert into sms_sp_special_config(sp_id, deduct_limit) values(?, 1)", c);
			DeductSqlHandler.getInstance().process();
			assertFalse(DeductSqlHandler.getSpSpectalMapJson().containsKey("spspecial_" + a));
			assertTrue(DeductSqlHandler.getSpSpectalMapJson().containsKey("spspecial_" + c));
		} finally {
			TestSupport.update("delete from sms_sp_special_config where sp_id in (?,?,?)", a, b, c);
		}
	}

	@Test
	public void specialTemplatesAreGroupedAndSplitOnDoubleAmpersand() {
		String g = "g" + id();
		// A single row whose content holds two parts joined by "&&".
		TestSupport.update("insert into special_template(group_id, content) values(?, '退订&&回T')", g);
		DeductTemplateSqlHandler2 handler = DeductTemplateSqlHandler2.getInstance();
		handler.start();
		try {
			// The handler thread loads asynchronously, so the test polls for up to 10000 ms until
			// the group appears.
			assertTrue(TestSupport.await(() -> handler.getSpecialTemplateMap().containsKey(g), 10000));
			String tId = String.valueOf(TestSupport.rows("select id from special_template where group_id=?", g).get(0).get("id"));
			assertArrayEquals(new String[] {"退订", "回T"}, handler.getSpecialTemplateMap().get(g).get(tId));
		} finally {
			// The thread is stopped before the row is deleted.
			handler.close();
			TestSupport.update("delete from special_template where group_id=?", g);
		}
	}

	@Test
	public void channelCapabilitiesAndMmsCmppFormatsComeFromTheChannelTables() {
		int mmsCmpp = id(), other = mmsCmpp + 1, mms = mmsCmpp + 2;
		// protocol_type 20 with a content format: this row should show up in both caches read
		// below.
		TestSupport.update("insert into sms_send_channel_info(id, status, protocol_type, mmsContentFormat, is_support_mobile, mobile_prefix) values(?, 1, 20, 'fmt', '1', '106')", mmsCmpp);
		// Same table but protocol_type 10, so the MMS CMPP cache must leave it out even though
		// mmsContentFormat is set.
		TestSupport.update("insert into sms_send_channel_info(id, status, protocol_type, mmsContentFormat) values(?, 1, 10, 'x')", other);
		TestSupport.update("insert into mms_send_channel_info(id, is_support_unicom, unicom_prefix) values(?, '1', '1065')", mms);
		try {
			// A single pass reads both sms_send_channel_info and mms_send_channel_info. The mms
			// row's unicom prefix is found through the same getChannels lookup.
			ChannelIdAccessHandler.getInstance().process();
			assertEquals("106", ChannelIdAccessHandler.getInstance().getChannels(String.valueOf(mmsCmpp)).getMobilePrefix());
			assertEquals("1065", ChannelIdAccessHandler.getInstance().getChannels(String.valueOf(mms)).getUnicomPrefix());

			MMSCMPPChannelIdHandler.gechannelIdHandler().process();
			assertEquals("fmt", MMSCMPPChannelIdHandler.gechannelIdHandler().getChannels(String.valueOf(mmsCmpp)));
			assertFalse(MMSCMPPChannelIdHandler.gechannelIdHandler().getChannels().containsKey(String.valueOf(other)));
		} finally {
			TestSupport.update("delete from sms_send_channel_info where id in (?,?)", mmsCmpp, other);
			TestSupport.update("delete from mms_send_channel_info where id=?", mms);
		}
	}

	@Test
	public void aimRemoteTemplatesMapSpRemoteChannelToTheLocalTemplate() {
		int local = id();
		String sp = "s" + id(), remote = "r" + id();
		TestSupport.update("insert into aim_template_local(id, spid) values(?, ?)", local, sp);
		// Two remote rows: one linked to the local template, and one with local_id '-1' that has
		// no local template to join to.
		TestSupport.update("insert into kp_template_remote(remote_id, local_id, channel_id) values(?, ?, '31'), (?, '-1', '31')", remote, local, remote + "x");
		try {
			AimRemoteTemplateHandler handler = AimRemoteTemplateHandler.getInstance();
			handler.process();
			// Keys are spid_remoteid_channel. For example, sp "s5" with remote "r7" on channel 31
			// gives "s5_r7_31", which maps to the local id as a string.
			assertEquals(String.valueOf(local), handler.getAimRemoteTemplate().get(sp + "_" + remote + "_31"));
			// The unlinked row must not be stored under a key built from a null sp.
			assertNull(handler.getAimRemoteTemplate().get("null_" + remote + "x_31"));
		} finally {
			TestSupport.update("delete from kp_template_remote where remote_id in (?,?)", remote, remote + "x");
			TestSupport.update("delete from aim_template_local where id=?", local);
		}
	}

	@Test
	public void mmsTemplateSignsComeFromActiveLocalTemplates() {
		int on = id(), off = on + 1;
		// One active row (status 1) and one inactive row (status 0). Only the active row's sign
		// should be cached, keyed by its id as a string.
		TestSupport.update("insert into template_local(id, sign, status) values(?, '【甲】', 1), (?, '【乙】', 0)", on, off);
		try {
			MmsTemplateSignBufferHandler handler = MmsTemplateSignBufferHandler.getInstance();
			handler.start();
			assertTrue(TestSupport.await(() -> "【甲】".equals(handler.getTemplateSignMap().get(String.valueOf(on))), 10000));
			assertFalse(handler.getTemplateSignMap().containsKey(String.valueOf(off)));
		} finally {
			TestSupport.update("delete from template_local where id in (?,?)", on, off);
		}
	}

	@Test
	public void knownChannelGroupsAreRefreshedFromTheGroupTables() {
		int sms = id(), mms = sms + 1;
		TestSupport.update("insert into sms_channel_group(id, channels, weight, status) values(?, '31,32', '1,3', 1)", sms);
		TestSupport.update("insert into mms_channel_group(id, channels, weight, status) values(?, '41', '1', 1)", mms);
		// Both group ids are seeded with a stale entry ("channels" = "9"). This makes them known
		// to the util, and the pass must replace these values with the table's.
		Map<String, String> stale = new HashMap<String, String>(Collections.singletonMap("channels", "9"));
		GroupChannelsAndWeightRefreshUtil.setGroupChannelsAndWeight(String.valueOf(sms), stale);
		GroupChannelsAndWeightRefreshUtil.setMmsGroupChannelsAndWeight(String.valueOf(mms), stale);
		try {
			GroupChannelsAndWeightRefreshUtil.getInstance().process();
			assertEquals("31,32", GroupChannelsAndWeightRefreshUtil.getGroupChannelsAndWeight(String.valueOf(sms)).get("channels"));
			assertEquals("1,3", GroupChannelsAndWeightRefreshUtil.getGroupChannelsAndWeight(String.valueOf(sms)).get("weight"));
			assertEquals("41", GroupChannelsAndWeightRefreshUtil.getMmsGroupChannelsAndWeight(String.valueOf(mms)).get("channels"));
		} finally {
			TestSupport.update("delete from sms_channel_group where id=?", sms);
			TestSupport.update("delete from mms_channel_group where id=?", mms);
		}
	}

	@Test
	public void autoRemoveSignConfigKeysErrorCodeAndChannel() {
		String code = "E" + id();
		// config_key is a single shared row, so any existing one is removed first; otherwise the
		// exact-map assertion below would see foreign entries.
		TestSupport.update("delete from sms_system_config where config_key='ar_channel_errcode'");
		// The JSON maps an error code to its channel list: one list has a blank entry, and a
		// second code has an empty list.
		TestSupport.update("insert into sms_system_config(config_key, value) values('ar_channel_errcode', ?)",
				"{\"" + code + "\":[\"c1\",\" \",\"c2\"],\"F" + code + "\":[]}");
		AutoRemoveSignConfigRefreshUtil util = AutoRemoveSignConfigRefreshUtil.getInstance();
		util.start();
		try {
			assertTrue(TestSupport.await(() -> util.getConfigMap().containsKey(code + "=c1"), 10000));
			Map<String, String> expected = new HashMap<String, String>();
			expected.put(code + "=c1", code);
			expected.put(code + "=c2", code);
			// Exact equality: each key is "code=channel" with the code as its value. The blank
			// channel and the empty list contribute nothing.
			assertEquals(expected, util.getConfigMap());
		} finally {
			util.close();
			TestSupport.update("delete from sms_system_config where config_key='ar_channel_errcode'");
		}
	}

	@Test
	public void signChannelsAreSeededFromTheActiveBypassSigns() {
		// Eight-digit suffix here, unlike id().
		String ch = "B" + ThreadLocalRandom.current().nextInt(10000000, 99999999);
		TestSupport.update("insert into sms_sign_bypass(mobilechannel, sign, mobile_suffix, sign_flag, status) values(?, '【甲】', '01', 1, 1), (?, '【乙】', '02', 1, 0)", ch, ch);
		try {
			SignChannelHandler handler = SignChannelHandler.getInstance();
			// The handler thread must be in its timed sleep between passes before the direct call,
			// so fistProcess does not run while the thread's own pass is running.
			assertTrue(TestSupport.await(() -> handler.getState() == Thread.State.TIMED_WAITING, 10000));
			handler.fistProcess();
			// Only the status-1 row is seeded. Its sign maps to a one-element list whose value
			// starts with the mobile suffix "01".
			assertEquals(Collections.singletonMap("【甲】", Arrays.asList("01,1,0,,,,")), handler.getM_channelMap().get(ch));
		} finally {
			TestSupport.update("delete from sms_sign_bypass where mobilechannel=?", ch);
		}
	}

	@Test
	public void yesterdaysSubmitsAndReportsAreSummedPerSpSignAndProvinceAtStart() {
		String sp = String.valueOf(id());
		// 86400000 ms is 24 hours, so every date below is the day before the run.
		long yesterday = System.currentTimeMillis() - 86400000L;
		// The task id starts with yesterday's yyMMdd, followed by a random number.
		String taskId = FastDateFormat.getInstance("yyMMdd").format(yesterday) + id();
		String created = FastDateFormat.getInstance("yyyy-MM-dd").format(yesterday) + " 12:00:00";
		String submit = "insert into sms_submit(SP_ID, TASKID, MDN, SIGN, PROVINCE, RES_RESULT, CREATE_TIME) values(?, ?, '13900000000', '【甲】', '湖北', ?, ?)";
		String arrive = "insert into sms_arrive(SP_ID, TASKID, MDN, SIGN, PROVINCE, RESULT, CREATE_TIME) values(?, ?, '13900000000', '【甲】', '湖北', ?, ?)";
		// Three submits: two with RES_RESULT "0" and one with "5", so the expected counts are 2
		// succeeded and 1 failed.
		TestSupport.update(submit, sp, taskId, "0", created);
		TestSupport.update(submit, sp, taskId, "0", created);
		TestSupport.update(submit, sp, taskId, "5", created);
		// Two reports: RESULT "0" and "1", so the expected counts are 1 arrived and 1 failed.
		TestSupport.update(arrive, sp, taskId, "0", created);
		TestSupport.update(arrive, sp, taskId, "1", created);
		SpProvinceSignHandler handler = new SpProvinceSignHandler();
		handler.start();
		// The sums are grouped by stat_time because the job may write more than one row for the
		// same sp, sign and province.
		String sums = "select stat_time, sum(submit_succ) ss, sum(submit_fail) sf, sum(arrive_succ) asu, sum(arrive_fail) af "
				+ "from sms_province_sign where sp_id=? and sign='【甲】' and province='湖北' group by stat_time";
		try {
			// The arrive_fail row shows that the start-up job reached the reports; the job is
			// given up to 20000 ms.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_province_sign where sp_id=? and arrive_fail>0", sp).size() == 1, 20000));
			Map<String, Object> row = TestSupport.rows(sums, sp).get(0);
			assertEquals(FastDateFormat.getInstance("yyyy-MM-dd").format(yesterday), row.get("stat_time"));
			// ss, sf, asu and af in that order, traced from the five rows above: 2,1,1,1.
			assertEquals("2,1,1,1", row.get("ss") + "," + row.get("sf") + "," + row.get("asu") + "," + row.get("af"));
		} finally {
			handler.close();
			TestSupport.update("delete from sms_submit where SP_ID=?", sp);
			TestSupport.update("delete from sms_arrive where SP_ID=?", sp);
			TestSupport.update("delete from sms_province_sign where sp_id=?", sp);
		}
	}
}
