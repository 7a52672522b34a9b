/*
 * Checks that a re-report task re-creates customer reports from a random SP's arrive rows. The
 * test seeds one CMPP row with NUM 1 and an sn starting "cmpp:", and one HTTP row with an empty
 * sn. It also seeds the task's SMS_SOCKET_SN row holding two comma-separated sns and a pending
 * sms_rereport_task. It starts the handler thread and waits for the task to end and the socket
 * report to appear. It then checks the SMS_ARRIVE_SOCKET and SMS_ARRIVE_API rows, and deletes all
 * seeded and created rows.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * A re-report task (main settings: customer reports kept in MySQL) re-creates the customer reports of the task's
 * arrive rows: CMPP ones (sn "cmpp:...") in SMS_ARRIVE_SOCKET with the part's sn from SMS_SOCKET_SN, HTTP ones in
 * SMS_ARRIVE_API.
 */
public class ReReportTaskHandlerTest {

	@Test
	public void taskRecreatesSocketAndHttpReports() {
		long n = ThreadLocalRandom.current().nextLong(1000000L, 9999999L);
		// sp falls in 300000..399999, and the two task ids differ only in their seventh digit. For
		// example, n 1234567 gives sp 334567, cmppTask 25010151234567 and apiTask 25010161234567.
		String sp = String.valueOf(n % 100000 + 300000), cmppTask = "2501015" + n, apiTask = "2501016" + n;
		String insert = "insert into sms_arrive(SP_ID,TASKID,MDN,CALLMDN,SIZES,NUM,RESULT,STAT_DESC,ARRIVE_TIME,SN,CREATE_TIME) values(?,?,?,'10690',?,?,'1','UNDELIV','20260101101010',?,now())";
		TestSupport.update(insert, sp, cmppTask, "13800138001", "2", "1", "cmpp:2:01:");
		TestSupport.update(insert, sp, apiTask, "13800138002", "1", "0", "");
		// The sn list is "s1<n>,s2<n>". The row with NUM 1 takes the second entry, s2<n>, which
		// the later queries look for.
		TestSupport.update("insert into SMS_SOCKET_SN(sn,otype,callmdn,taskid) values(?,'2','1069001',?)", "s1" + n + ",s2" + n, cmppTask);
		TestSupport.update("insert into sms_rereport_task(sp_id,status,allnumber) values(?,1,2)", sp);
		// The generated id is read back by sp_id, which is unique to this run.
		Object id = TestSupport.rows("select id from sms_rereport_task where sp_id=?", sp).get(0).get("id");

		ReReportTaskHandler handler = new ReReportTaskHandler();
		handler.start();
		try {
			// The first wait accepts status 2 or 3 together with the socket row, for up to 15 s.
			// The second wait then allows 5 s more for status 3 alone.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_rereport_task where id=? and status in (2,3)", id).size() == 1
					&& !TestSupport.rows("select 1 from SMS_ARRIVE_SOCKET where SN=?", "s2" + n).isEmpty(), 15000));
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_rereport_task where id=? and status=3", id).size() == 1, 5000));
		} finally {
			// Stops the handler loop even when a wait fails.
			handler.setRuning(false);
		}
		// part NUM 1 gets the second sn of the task
		List<Map<String, Object>> socket = TestSupport.rows("select SPID,STAT,MDN,CALLMDN,TYPE,RESULT from SMS_ARRIVE_SOCKET where SN=?", "s2" + n);
		assertEquals(1, socket.size());
		assertEquals("UNDELIV", socket.get(0).get("STAT"));
		// CALLMDN comes from the SMS_SOCKET_SN row, not from the arrive row's '10690'.
		assertEquals("1069001", socket.get(0).get("CALLMDN"));
		assertEquals("13800138001", socket.get(0).get("MDN"));
		List<Map<String, Object>> api = TestSupport.rows("select SP_ID,MDN,RESULT,ARRIVE_TIME from SMS_ARRIVE_API where TASKID=?", apiTask);
		assertEquals(1, api.size());
		assertEquals("13800138002", api.get(0).get("MDN"));
		assertEquals("1", api.get(0).get("RESULT"));
		// ARRIVE_TIME is carried over unchanged from the arrive row.
		assertEquals("20260101101010", api.get(0).get("ARRIVE_TIME"));
		TestSupport.update("delete from SMS_ARRIVE_SOCKET where SN=?", "s2" + n);
		TestSupport.update("delete from SMS_ARRIVE_API where TASKID=?", apiTask);
		TestSupport.update("delete from SMS_SOCKET_SN where taskid=?", cmppTask);
		TestSupport.update("delete from sms_arrive where SP_ID=?", sp);
		TestSupport.update("delete from sms_rereport_task where id=?", id);
	}
}
