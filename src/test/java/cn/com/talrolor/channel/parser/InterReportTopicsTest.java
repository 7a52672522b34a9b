/*
 * Tests two international report topics in Redis mode. A tab-separated report pushed to
 * inter_report is forwarded once to inter_platform_arrive, and a repeat of it is dropped. A report
 * pushed to inter_platform_arrive_yx is stored in INTER_ARRIVE, with its country found from a
 * country-code file written for the test. The country file's old contents are saved and restored,
 * and CountryCodeHandler is reloaded both before and after, so other tests keep the normal
 * mapping.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.CountryCodeHandler;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * International reports in redis mode: inter_report (InterArriveLogParser) forwards to inter_platform_arrive,
 * inter_platform_arrive* (InterArriveInsertLogParser) stores INTER_ARRIVE.
 */
public class InterReportTopicsTest {

	private static String report(String taskId, String mdn) {
		// Builds one report line of KEY=VALUE pairs separated by tabs; the MESSAGEID is "i" plus
		// the task id, and UID is the literal text null.
		return "SPID=8\tTASKID=" + taskId + "\tMDN=" + mdn + "\tNUM=0\tMESSAGEID=i" + taskId
				+ "\tCHANNELID=73\tRESULT=0\tDESC=DELIVRD\tSENDTIME=" + System.currentTimeMillis()
				+ "\tARRIVE_TIME=20250101120005\tSIZES=1\tSOURCE=web\tCALLMDN=10690073\tUID=null\tCONTENT=【国际】hello";
	}

	@Test
	public void interReportIsForwardedOnceToInterPlatformArrive() {
		String t = ReportTopicsTest.taskId();
		// The number is 447700 followed by characters 12 to 17 of the task id, so it differs per
		// run; the task id must be at least 18 characters long or substring throws.
		String msg = report(t, "447700" + t.substring(12, 18));
		RedisMqConsumer consumer = new RedisMqConsumer("inter_report");
		try {
			ReportTopicsTest.push("inter_report", msg);
			// The test waits up to 10 s for a queued copy of this task on inter_platform_arrive.
			assertTrue(TestSupport.await(() -> !ReportTopicsTest.queued("inter_platform_arrive", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		// the copy, handled as a consumer worker hands it on, is dropped as a repeat
		new InterArriveLogParser().parseMsg(msg);
		try (Jedis jedis = TestSupport.redis()) {
			// LREM returns how many equal entries it removed, so 1 proves there was exactly one
			// copy, and the call also clears it.
			assertEquals(1L, jedis.lrem("inter_platform_arrive", 0, msg).longValue());
		}
	}

	@Test
	public void interPlatformArriveStoresTheReportWithItsCountry() throws Exception {
		File dir = new File(SystemMessage.getString("sync_file_path"), "CountryCode");
		dir.mkdirs();
		new File(dir, "country.done").delete();
		File country = new File(dir, "country");
		// The old contents are kept so the finally block can put the file back.
		byte[] old = TestSupport.read(country);
		String t = ReportTopicsTest.taskId();
		String mdn = "447700" + t.substring(12, 18);
		// Both 44 and 4477 are prefixes of the number; the row must show the longer match, 测试地区.
		Files.write(country.toPath(), "44,英国\n4477,测试地区\n1,美国\n".getBytes(StandardCharsets.UTF_8));
		CountryCodeHandler.getInstance().process();
		RedisMqConsumer consumer = new RedisMqConsumer("inter_platform_arrive_yx");
		try {
			ReportTopicsTest.push("inter_platform_arrive_yx", report(t, mdn));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from INTER_ARRIVE where TASKID=?", t).isEmpty(), 10000));
		} finally {
			consumer.close();
			TestSupport.restore(country, old);
			// Reloads from the restored file so the test's mapping does not leak into other tests.
			CountryCodeHandler.getInstance().process();
		}
		Map<String, Object> row = TestSupport.rows("select * from INTER_ARRIVE where TASKID=?", t).get(0);
		assertEquals("8", row.get("SP_ID"));
		assertEquals(mdn, row.get("MDN"));
		assertEquals("测试地区", row.get("COUNTRYCODE"));
		assertEquals("DELIVRD", row.get("STAT_DESC"));
		// The sign stored is the bracketed prefix of CONTENT.
		assertEquals("【国际】", row.get("SIGN"));
		// The literal UID=null in the report is stored as "0".
		assertEquals("0", row.get("UID"));
		assertNotNull(row.get("CREATE_TIME"));
		TestSupport.update("delete from INTER_ARRIVE where TASKID=?", t);
	}
}
