/*
 * Pushes tab-separated KEY=VALUE status reports onto the api_arrive Redis list through a running
 * RedisMqConsumer and checks the row written for each SOURCE. api reports land in SMS_ARRIVE_API
 * and cmpp reports in SMS_ARRIVE_SOCKET. Task ids and the push come from ReportTopicsTest. Each
 * test waits up to 10 seconds, closes the consumer, then asserts and deletes its rows.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * api_arrive on its Redis list with the main settings (userMongoFlag unset): customer reports are stored in
 * MySQL, HTTP-API ones in SMS_ARRIVE_API, CMPP ones per sn of the task in SMS_ARRIVE_SOCKET.
 */
public class ApiArriveTopicTest {

	/**
	 * NUM, SIZES, SOURCE, RESULT and DESC come from the caller; MESSAGEID and SN are built from
	 * the task id, so each report's rows can be found by it.
	 */
	private static String report(String taskId, String mdn, String source, int num, int sizes, String result, String desc) {
		return "SPID=8803\tTASKID=" + taskId + "\tMDN=" + mdn + "\tNUM=" + num + "\tMESSAGEID=a" + taskId
				+ "\tCHANNELID=74\tRESULT=" + result + "\tDESC=" + desc + "\tSENDTIME=" + System.currentTimeMillis()
				+ "\tARRIVE_TIME=20250101121500\tSIZES=" + sizes + "\tSOURCE=" + source + "\tCALLMDN=10690074\tSN=sn" + taskId;
	}

	@Test
	public void httpApiReportIsStoredInSmsArriveApi() {
		String t = ReportTopicsTest.taskId();
		// Six characters of the task id give the MDN a per-test tail.
		String mdn = "13908" + t.substring(10, 16);
		RedisMqConsumer consumer = new RedisMqConsumer("api_arrive");
		try {
			ReportTopicsTest.push("api_arrive", report(t, mdn, "api", 0, 1, "1", "UNDELIV"));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE_API where TASKID=?", t).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> row = TestSupport.rows("select * from SMS_ARRIVE_API where TASKID=?", t).get(0);
		assertEquals("8803", row.get("SP_ID"));
		assertEquals(mdn, row.get("MDN"));
		assertEquals("10690074", row.get("CALLMDN"));
		assertEquals("1", row.get("RESULT"));
		assertEquals("UNDELIV", row.get("STAT_DESC"));
		assertEquals("20250101121500", row.get("ARRIVE_TIME"));
		assertEquals("sn" + t, row.get("SN"));
		TestSupport.update("delete from SMS_ARRIVE_API where TASKID=?", t);
	}

	@Test
	public void cmppReportTakesTheSnOfItsPartAndTheTaskExtendNumber() {
		String t = ReportTopicsTest.taskId();
		String mdn = "13909" + t.substring(10, 16);
		// The SN row holds two comma-separated parts for the task, with otype 2 and its own call
		// number.
		TestSupport.update("insert into SMS_SOCKET_SN(sn, otype, callmdn, taskid) values(?, '2', '1069007455', ?)",
				"p0" + t + ",p1" + t, t);
		RedisMqConsumer consumer = new RedisMqConsumer("api_arrive");
		try {
			// NUM 1 of SIZES 2 picks the second part, so the expected SN is 'p1' plus the task id.
			// CALLMDN is the SN row's 1069007455, not the report's 10690074.
			ReportTopicsTest.push("api_arrive", report(t, mdn, "cmpp", 1, 2, "0", "DELIVRD"));
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from SMS_ARRIVE_SOCKET where MDN=?", mdn).isEmpty(), 10000));
		} finally {
			consumer.close();
		}
		List<Map<String, Object>> rows = TestSupport.rows("select * from SMS_ARRIVE_SOCKET where MDN=?", mdn);
		assertEquals(1, rows.size());
		assertEquals("p1" + t, rows.get(0).get("SN"));
		assertEquals("1069007455", rows.get(0).get("CALLMDN"));
		assertEquals("8803", rows.get(0).get("SPID"));
		assertEquals("DELIVRD", rows.get(0).get("STAT"));
		assertEquals("0", rows.get(0).get("RESULT"));
		// TYPE comes from the SN row's otype '2'.
		assertEquals("2", rows.get(0).get("TYPE"));
		// A cmpp report must not also produce an SMS_ARRIVE_API row.
		assertTrue(TestSupport.rows("select 1 from SMS_ARRIVE_API where TASKID=?", t).isEmpty());
		TestSupport.update("delete from SMS_ARRIVE_SOCKET where MDN=?", mdn);
		TestSupport.update("delete from SMS_SOCKET_SN where taskid=?", t);
	}
}
