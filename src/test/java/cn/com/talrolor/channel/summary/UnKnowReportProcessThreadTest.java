/*
 * Checks that UnKnowReportProcessThread reports a no-report record once it is older than the SP's
 * configured delay, and leaves a newer one alone. The test seeds a config row and two records, and
 * waits up to 15 seconds for the due record to reach status 3. After stopping the thread it checks
 * that the fresh record is still status 0, and looks on the sms_report list for a delivered report
 * for the due message. The report, config and records are then removed.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Generated no-report tasks past the SP's delay are reported on sms_report and marked done (status 3). */
public class UnKnowReportProcessThreadTest {

	@Test
	public void dueTaskIsReportedOnceAndMarkedDone() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		// n % 100000 + 900000 keeps the SP id in the range 900000 to 999999, and msgId carries the
		// full random value.
		String sp = String.valueOf(n % 100000 + 900000), msgId = "m" + n;
		TestSupport.update("insert into sms_noreport_config(sp_id,is_inter,report_status,delay_time,status) values(?,0,'0','1',1)", sp);
		// String.format fills only the minute offset (%s). The ? placeholders pass through
		// untouched for the JDBC parameters.
		String insert = "insert into noreport_record(sp_id,taskid,mdn,sizes,num,messageid,channelid,send_time,res_content,status,create_time)"
				+ " values(?,?,'13800138000',1,'0',?,'4',now(),'hi',0,DATE_SUB(now(),INTERVAL %s MINUTE))";
		// The record is created 10 minutes ago, which is past the configured delay_time of 1, so
		// it is due.
		TestSupport.update(String.format(insert, "10"), sp, "2401101200001" + (n % 900000 + 100000), msgId);
		// created inside the delay: not due yet
		TestSupport.update(String.format(insert, "0"), sp, "2401101200001" + (n % 900000 + 100000), msgId + "x");

		UnKnowReportProcessThread thread = new UnKnowReportProcessThread(0);
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from noreport_record where messageid=? and status=3", msgId).size() == 1, 15000));
		} finally {
			thread.close();
			TestSupport.update("delete from sms_noreport_config where sp_id=?", sp);
		}
		assertEquals(0, ((Number) TestSupport.rows("select status from noreport_record where messageid=?", msgId + "x").get(0).get("status")).intValue());
		try (Jedis jedis = TestSupport.redis()) {
			String report = null;
			for (String msg : jedis.lrange("sms_report", 0, -1)) {
				// The trailing tab ends the id, so "MESSAGEID=m<n>" does not also match the
				// "m<n>x" record.
				if (msg.contains("MESSAGEID=" + msgId + "\t")) {
					report = msg;
				}
			}
			assertTrue(report != null && report.contains("RESULT=0") && report.contains("DESC=DELIVRD"));
			// The report is removed from the shared list once it has been checked.
			jedis.lrem("sms_report", 0, report);
		}
		TestSupport.update("delete from noreport_record where sp_id=?", sp);
	}
}
