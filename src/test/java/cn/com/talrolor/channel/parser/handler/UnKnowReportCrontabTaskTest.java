/*
 * Checks that an SP configured for unknown reports gets a noreport_record for a number still
 * waiting for its report. The test seeds two configs, each with one waiting sms_submit_noreport
 * row. The second config also limits it to 5 sends in 0 days. It starts the task and waits for
 * records for both task ids. It checks the fields copied into the first record and removes all
 * seeded and produced rows.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** An SP configured for unknown reports gets a no-report task for each number still waiting for its report. */
public class UnKnowReportCrontabTaskTest {

	@Test
	public void waitingNumberBecomesNoReportTask() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		// sp falls in 800000..899999 and sp0 in 700000..799999, both from the same n, so the two
		// never collide.
		String sp = String.valueOf(n % 100000 + 800000), taskId = "2401111200" + n;
		TestSupport.update("insert into sms_noreport_config(sp_id,is_inter,report_status,percentage,is_mobile,status) values(?,0,'1','100','1',1)", sp);
		TestSupport.update("insert into sms_submit_noreport(taskid,mdn,sp_id,channelid,callmdn,send_time,sizes,num,messageid,res_content,otype,create_time)"
				+ " values(?,'13900139000',?,'7','10690',now(),1,0,?,'hello',2,now())", taskId, sp, "m" + n);
		// a limit of 5 sends in 0 days does not hang the worker
		String sp0 = String.valueOf(n % 100000 + 700000), taskId0 = "2401111201" + n;
		// Waiting for its record too proves that this nday 0 / ntimes 5 config is handled and the
		// loop moves on.
		TestSupport.update("insert into sms_noreport_config(sp_id,is_inter,report_status,percentage,is_mobile,nday,ntimes,status) values(?,0,'0','100','1','0','5',1)", sp0);
		TestSupport.update("insert into sms_submit_noreport(taskid,mdn,sp_id,channelid,callmdn,send_time,sizes,num,messageid,res_content,otype,create_time)"
				+ " values(?,'13900139001',?,'7','10690',now(),1,0,?,'hello',2,now())", taskId0, sp0, "n" + n);

		UnKnowReportCrontabTask task = new UnKnowReportCrontabTask();
		task.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from noreport_record where taskid in (?,?)", taskId, taskId0).size() == 2, 15000));
		} finally {
			// The configs are removed in the finally block together with stopping the task, so a
			// failed wait leaves none behind.
			task.setRuning(false);
			TestSupport.update("delete from sms_noreport_config where sp_id in (?,?)", sp, sp0);
		}
		List<Map<String, Object>> rows = TestSupport.rows("select sp_id,mdn,channelid,messageid,res_content,status,send_time from noreport_record where taskid=?", taskId);
		assertEquals(1, rows.size());
		assertEquals(sp, rows.get(0).get("sp_id"));
		assertEquals("7", rows.get(0).get("channelid"));
		assertEquals("m" + n, rows.get(0).get("messageid"));
		assertEquals("hello", rows.get(0).get("res_content"));
		// The new record starts with status 0.
		assertEquals(0, ((Number) rows.get(0).get("status")).intValue());
		assertTrue(rows.get(0).get("send_time") != null);
		TestSupport.update("delete from noreport_record where taskid in (?,?)", taskId, taskId0);
		TestSupport.update("delete from sms_submit_noreport where taskid in (?,?)", taskId, taskId0);
	}
}
