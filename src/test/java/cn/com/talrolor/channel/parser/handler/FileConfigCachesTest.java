/*
 * Tests the file-fed caches. write() places content under sync_file_path and records each file's
 * prior content for the @After method to restore. When asked, it also adds a matching .tmp copy
 * and a .done marker with an ever-later modification time. Each test then calls the handler's
 * process(), waiting first for the handler thread to sleep if it runs one, and asserts on the
 * getters. Handlers are mostly singletons shared with other tests, so every test uses random ids
 * and reads back only its own keys.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.bo.SendCountStrategyConfig;
import cn.com.talrolor.channel.parser.ChannelMdnLimitHandler;
import cn.com.talrolor.channel.parser.SendCountStrategyConfigHandler;
import cn.com.talrolor.util.SpDirectChannelMappingHandler;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The config caches fed from sync_file_path/&lt;dir&gt;/&lt;file&gt; (RedisMain starts them on every node): each
 * file is written as the sync producer leaves it, the cache's pass runs, and its getter serves the parsed lines.
 */
public class FileConfigCachesTest {

	/**
	 * Shared by all tests in the class and advanced 2000 ms per marker, so each new .done marker
	 * is newer than any written before it.
	 */
	private static long stamp = System.currentTimeMillis();
	/**
	 * Marker files of the current test (.tmp copies and .done files), deleted afterwards; JUnit
	 * gives each test a new instance, so the list starts empty.
	 */
	private final List<File> markers = new ArrayList<File>();
	/** Each written file's content before the test (null: there was none), restored afterwards. */
	private final Map<File, byte[]> originals = new HashMap<File, byte[]>();

	private static String id() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(10000000, 99999999));
	}

	/** Writes dir/name; with done also an equal .tmp copy and a .done marker newer than any before it. */
	private File write(String dir, String name, boolean done, String... lines) throws Exception {
		File d = new File(SystemMessage.getString("sync_file_path"), dir);
		d.mkdirs();
		// Lines are joined with "\n" and end with a trailing newline; with no lines the file is
		// empty.
		byte[] text = (lines.length == 0 ? "" : String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
		File file = new File(d, name);
		// Only the first write of a file in a test records its content, so a second write cannot
		// overwrite the saved pre-test bytes.
		if (!originals.containsKey(file)) {
			originals.put(file, TestSupport.read(file));
		}
		Files.write(file.toPath(), text);
		File tmp = new File(d, name + ".tmp"), mark = new File(d, name + ".done");
		// Old copies are removed first, so a write without done leaves the file with no marker at
		// all.
		tmp.delete();
		mark.delete();
		if (done) {
			Files.write(tmp.toPath(), text);
			mark.createNewFile();
			stamp += 2000;
			mark.setLastModified(stamp);
			markers.add(tmp);
			markers.add(mark);
		}
		// Returned even when done is false, in which case no such file exists.
		return tmp;
	}

	/**
	 * Markers are removed afterwards (other tests feed these files without one, reread on every pass) and the
	 * files get back what they held before.
	 */
	@After
	public void restoreFiles() {
		for (File f : markers) {
			f.delete();
		}
		for (Map.Entry<File, byte[]> e : originals.entrySet()) {
			TestSupport.restore(e.getKey(), e.getValue());
		}
	}

	private static void awaitSleeping(Thread t) {
		// TIMED_WAITING means the handler thread is asleep between passes, so a direct process()
		// call does not overlap its own pass.
		assertTrue(TestSupport.await(() -> t.getState() == Thread.State.TIMED_WAITING, 10000));
	}

	@Test
	public void spInfoIsServedBySpIdAndBySpIdWithUserId() throws Exception {
		String sp = id();
		// Tab-separated key=value pairs, written with no marker.
		write("sp", "sp_file", false, "spId=" + sp + "\tuser_id=u1\tsp_type=2\tenable_resend=1");
		SpInfoHandler.getInstance().process();
		assertEquals("2", SpInfoHandler.getInstance().getSpIdMap().get(sp).get("sp_type"));
		// The second map is keyed by sp_id followed directly by user_id, here sp + "u1".
		assertEquals("1", SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(sp + "u1").get("enable_resend"));
	}

	@Test
	public void mdnLimitsReloadOnlyWhenTheFileMatchesItsTmpCopy() throws Exception {
		String ch = id();
		// Comma-separated fields: the channel first, then "3" (read back as oneday), and the limit
		// name last.
		String line = ch + ",3,5,7,2,08:00,20:00,limitA";
		File tmp = write("channel_mdn_limit", "limit", true, line);
		// Overwriting the .tmp copy makes it differ from the file, so the pass must not load the
		// new line.
		Files.write(tmp.toPath(), "partial".getBytes(StandardCharsets.UTF_8));
		ChannelMdnLimitHandler handler = ChannelMdnLimitHandler.getInstance();
		handler.process();
		assertNull(handler.getChannelLimitMap().get(ch));

		write("channel_mdn_limit", "limit", true, line);
		handler.process();
		assertEquals("3", handler.getChannelLimitMap().get(ch).get("oneday"));
		assertEquals("limitA", handler.getChannelLimitMap().get(ch).get("limitname"));
	}

	@Test
	public void xuniSendRulesComeFromOneJsonObject() throws Exception {
		String key = "rule" + id();
		// One JSON object split over two lines, so the whole file is parsed as a single object.
		write("xuni_send_rule", "xuni_send_rule", true, "{\"" + key + "\":", "\"1069\"}");
		XuniSendRuleConfigSyncHandler.getInstance().process();
		assertEquals("1069", XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap(key));
	}

	@Test
	public void phonePoolChannelsAreListed() throws Exception {
		String a = id(), b = id();
		// Both ids are listed in file order; the second line has no name field.
		write("phone_pool_channel", "phone_pool", true, "channlId=" + a + "\tname=x", "channlId=" + b);
		PhonePoolChannlHandler.getInstance().process();
		assertEquals(Arrays.asList(a, b), PhonePoolChannlHandler.getInstance().getPhonePoolMap().get("phonepool_channelid"));
	}

	@Test
	public void signChannelsAreKeyedByMobileChannelAndSign() throws Exception {
		String ch = "M" + id();
		// The lines are split on ';'. Counting from 0, the key is [1] and the sign is [9], and the
		// value is built from [4],[7],[11],[12],[13],[3],[14]: "01,1,2,a.cn,138,us,tpl". The
		// second line lacks [11] onward, giving "02,0,0,,,,". The third line has no sign, so the
		// channel keeps a single sign.
		write("sign_channel", "sign_channel", true, "u;" + ch + ";t;us;01;ts;0;1;0;【甲】;x;2;a.cn;138;tpl",
				"u;" + ch + ";t;;02;ts;0;0;0;【甲】", "u;" + ch + ";t;;03;ts;0;0;0");
		SignChannelHandler handler = SignChannelHandler.getInstance();
		awaitSleeping(handler);
		handler.process();
		assertEquals(Arrays.asList("01,1,2,a.cn,138,us,tpl", "02,0,0,,,,"), handler.getM_channelMap().get(ch).get("【甲】"));
		assertEquals(1, handler.getM_channelMap().get(ch).size());
	}

	@Test
	public void blackSendLimitsAreKeptAndTheirGradesCachedInRedis() throws Exception {
		String ch = id();
		write("channelSendBlackLimit", "channelSendBlackLimit", true,
				"{\"channelId\":\"" + ch + "\",\"yxBlack\":\"3\",\"hyBlack\":\"\"}");
		try (Jedis jedis = TestSupport.redis()) {
			try {
				ChannelBlackSendLimitHandler.getInstance().process();
				assertEquals("3", ChannelBlackSendLimitHandler.getInstance().getParams().get(ch).get("yxBlack"));
				assertEquals("3", jedis.get("cbck_yx_" + ch));
				assertFalse(jedis.exists("cbck_hy_" + ch));
			} finally {
				jedis.del("cbck_yx_" + ch, "cbck_hy_" + ch);
			}
		}
	}

	@Test
	public void globalLimitIsTheFirstLine() throws Exception {
		// Only the first line counts; the second line's oneDay "8" is ignored.
		write("limit", "TimesLimit", true, "{\"oneDay\":\"4\",\"thirdDay\":\"9\",\"enable\":\"1\"}", "{\"oneDay\":\"8\"}");
		GlobalLimitHandler.getInstance().process();
		assertEquals("4", GlobalLimitHandler.getInstance().getSystemLimitConfig().getOneDay());
		assertEquals("9", GlobalLimitHandler.getInstance().getSystemLimitConfig().getThirdDay());
	}

	@Test
	public void replyNumbersMapToTheirSpAndBadLinesAreSkipped() throws Exception {
		String mdn = "1069" + id();
		write("smsChannelReplySpMap", "smsChannelReplySpMap", true, "{\"call_mdn\":\"" + mdn + "\",\"sp_id\":\"77\"}",
				"not json", "{\"call_mdn\":\"" + mdn + "9\",\"sp_id\":\"78\"}");
		SmsChannelReplaySpMapHandler.getInstance().process();
		assertEquals("77", SmsChannelReplaySpMapHandler.getInstance().getSmsChannelReplySpMap().get(mdn));
		assertEquals("78", SmsChannelReplaySpMapHandler.getInstance().getSmsChannelReplySpMap().get(mdn + "9"));
	}

	@Test
	public void userCallMdnIsServedBySpId() throws Exception {
		String sp = id();
		write("user", "user_file", true, "spId=" + sp + "\tcallmdn=10690001");
		UserInfoHandler.getInstance().process();
		assertEquals("10690001", UserInfoHandler.getInstance().getSpInfoMap().get(sp));
	}

	@Test
	public void reportCodesLoadAndAnEmptyFileKeepsThem() throws Exception {
		String code = "RC" + id();
		// The "bad" line has no ';' and is skipped.
		write("report", "report", true, code + ";号码停机;x", "bad");
		ReportCodeHandler handler = new ReportCodeHandler();
		try {
			awaitSleeping(handler);
			handler.process();
			assertEquals("号码停机", ReportCodeHandler.getTemplate_map().get(code));
			// An empty file with a fresh marker must not clear the codes loaded before.
			write("report", "report", true);
			handler.process();
			assertEquals("号码停机", ReportCodeHandler.getTemplate_map().get(code));
		} finally {
			handler.close();
		}
	}

	@Test
	public void returnCodesAreKeyedBySpAndChannelDefaultingToZero() throws Exception {
		String code = "RR" + id();
		// The key joins the third and fourth fields, with empty or missing ones read as 0. For
		// example, ";E1;;7" gives "0_7", ";E2" gives "0_0" and ";E3;12;" gives "12_0".
		write("report_return_code", "report", true, code + ";E1;;7", code + ";E2", code + ";E3;12;");
		ReportReturnCodeHandler handler = new ReportReturnCodeHandler();
		awaitSleeping(handler);
		handler.process();
		assertEquals("E1", ReportReturnCodeHandler.getReturn_code_map().get(code).get("0_7"));
		assertEquals("E2", ReportReturnCodeHandler.getReturn_code_map().get(code).get("0_0"));
		assertEquals("E3", ReportReturnCodeHandler.getReturn_code_map().get(code).get("12_0"));
	}

	@Test
	public void keywordAccessNumbersBecomeChannelCallmdnSpEntries() throws Exception {
		String sp = id();
		// "sp,1065,3" is expected as "3_1065,sp", while the two-field line "1,2" is skipped. The
		// exact list equality means nothing else may be in the list.
		write("sp_word_channel_accessnum", "sp_accessnum", true, sp + ",1065,3", "1,2");
		WordChannelAccessNumHandler.getInstance().process();
		assertEquals(Collections.singletonList("3_1065," + sp), WordChannelAccessNumHandler.getAccessNum());
	}

	@Test
	public void returnBlackConfigsSplitTheirCodesAndSkipLinesWithoutCodes() throws Exception {
		String ch = id();
		write("channelReturnBlackCache", "channelReturnBlackCache", true,
				"{\"channelId\":\"" + ch + "\",\"errorCode\":\"E1,,E2\",\"cacheBlack\":\"1\",\"matchType\":\"0\"}",
				"{\"channelId\":\"" + ch + "9\",\"errorCode\":\" \"}");
		ChannelReturnBlackAutoCacheConfigHandler handler = ChannelReturnBlackAutoCacheConfigHandler.getInstance();
		handler.process();
		assertEquals(Arrays.asList("E1", "E2"), handler.getChannelReturnBlackAutoCacheConfigBO(ch).getErrorCodeList());
		assertEquals("1", handler.getChannelReturnBlackAutoCacheConfigBO(ch).getCacheBlack());
		assertNull(handler.getChannelReturnBlackAutoCacheConfigBO(ch + "9"));
	}

	@Test
	public void sendCountStrategiesLoadAndApplyOnlyWithABaseAndInsideTheirHours() throws Exception {
		String sp = id();
		// c's window starts at the current hour and d's at the next, with % 24 wrapping past
		// midnight. For example, at h = 23, c covers 23 to 0 and d covers 0 to 1.
		int h = LocalDateTime.now().getHour();
		write("send_count_alarm", "send_count_alarm", true,
				"{\"spId\":\"" + sp + "a\",\"countBase\":10}",
				"{\"spId\":\"" + sp + "b\",\"countBase\":0}",
				"{\"spId\":\"" + sp + "c\",\"countBase\":10,\"startHour\":" + h + ",\"endHour\":" + (h + 1) % 24 + "}",
				"{\"spId\":\"" + sp + "d\",\"countBase\":10,\"startHour\":" + (h + 1) % 24 + ",\"endHour\":" + (h + 2) % 24 + "}");
		SendCountStrategyConfigHandler handler = SendCountStrategyConfigHandler.getInstance();
		awaitSleeping(handler);
		handler.process();
		SendCountStrategyConfig a = handler.getConfigs().get(sp + "a");
		assertEquals(Integer.valueOf(10), a.getCountBase());
		// a has a base of 10 and no hours, so it applies; b has base 0, so it does not.
		assertTrue(handler.getSendCountStrategyIsEnable(a, sp));
		assertFalse(handler.getSendCountStrategyIsEnable(handler.getConfigs().get(sp + "b"), sp));
		assertTrue(handler.getSendCountStrategyIsEnable(handler.getConfigs().get(sp + "c"), sp));
		assertFalse(handler.getSendCountStrategyIsEnable(handler.getConfigs().get(sp + "d"), sp));
	}

	@Test
	public void directChannelMappingIsServedBySpId() throws Exception {
		String sp = id();
		write("sp_direct_channel", "mapping", true, "{\"spid\":\"" + sp + "\",\"channelId\":\"55\"}");
		SpDirectChannelMappingHandler handler = SpDirectChannelMappingHandler.getInstance();
		handler.process();
		assertEquals("55", handler.getSpDirectChannelMap(sp).getString("channelId"));
		String sp2 = id(), sp3 = id();
		// The blank line between entries is skipped, and sp gets its new value.
		write("sp_direct_channel", "mapping", true, "{\"spid\":\"" + sp + "\",\"channelId\":\"56\"}", "",
				"{\"spid\":\"" + sp2 + "\",\"channelId\":\"57\"}");
		handler.process();
		assertEquals("56", handler.getSpDirectChannelMap(sp).getString("channelId"));
		assertEquals("57", handler.getSpDirectChannelMap(sp2).getString("channelId"));
		// The last line is cut off mid-object. After this pass sp2 must still map to "57", so the
		// broken file does not replace the previous map.
		write("sp_direct_channel", "mapping", true, "{\"spid\":\"" + sp3 + "\",\"channelId\":\"58\"}", "{\"spid\":");
		handler.process();
		assertEquals("57", handler.getSpDirectChannelMap(sp2).getString("channelId"));
	}

	@Test
	public void signExtendsLoadBySpAndSignAndByGroupAndSign() throws Exception {
		String sp = id(), gid = id();
		// Two files feed two maps: one keyed by sp_id plus sign, the other by gid plus sign.
		write("sp_sign_extend", "sp_sign_extend_new", true, "{\"sp_id\":\"" + sp + "\",\"sign\":\"【甲】\",\"sp_sign_extend\":\"1234\",\"fixed_extend\":5}");
		write("sp_sign_extend", "sp_sign_extend_sub", true, "{\"gid\":\"" + gid + "\",\"sign\":\"【乙】\",\"sp_sign_extend\":\"77\"}");
		SpSignExtendConfigNewHandler handler = SpSignExtendConfigNewHandler.getInstance();
		handler.start();
		try {
			// The pass runs on the handler thread, so the test polls until the second map is
			// filled.
			assertTrue(TestSupport.await(() -> handler.getSpSignExtendSubMap().containsKey(gid + "【乙】"), 10000));
			// The value is sp_sign_extend, "_" and fixed_extend; without fixed_extend it becomes
			// "77_null".
			assertEquals("1234_5", handler.getSpSignExtendMap().get(sp + "【甲】"));
			assertEquals("77_null", handler.getSpSignExtendSubMap().get(gid + "【乙】"));
		} finally {
			handler.close();
		}
	}
}
