/*
 * Checks that InsertSmsArriveMongoThread copies delivery reports into SMS_ARRIVE from two sources,
 * the SMS_ARRIVE_TIMEOUT table and the sms_arrive_timeout Mongo collection, and then removes them
 * from both. It also checks that a Mongo report whose task already has an SMS_ARRIVE row is
 * removed without a second insert. Each test seeds data under fresh task ids, starts the thread,
 * polls until the expected state appears, then closes the thread and deletes its rows in a finally
 * block. The taskId and report helpers are shared with InterInsertSmsArriveMongoThreadTest.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class InsertSmsArriveMongoThreadTest {

	/**
	 * Builds a twelve-digit timestamp to the second and appends a suffix taken from
	 * System.nanoTime, so ids made within the same second are unlikely to collide.
	 */
	static String taskId() {
		return new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + (100000 + System.nanoTime() % 900000L);
	}

	/**
	 * Builds a Mongo report with the upper-case keys the thread reads; the DESC value is expected
	 * to end up in the STAT_DESC column of SMS_ARRIVE.
	 */
	static BasicDBObject report(String taskId, String mdn) {
		BasicDBObject doc = new BasicDBObject();
		doc.put("SPID", "100");
		doc.put("TASKID", taskId);
		doc.put("MDN", mdn);
		doc.put("NUM", "0");
		doc.put("MESSAGEID", "m" + taskId);
		doc.put("RESULT", "0");
		doc.put("DESC", "DELIVRD");
		doc.put("ARRIVE_TIME", "20240101120000");
		doc.put("CHANNELID", "7");
		doc.put("f", "1");
		return doc;
	}

	@Test
	public void passMovesTimeoutRowsAndMongoReportsIntoSmsArrive() {
		// One task id is seeded through SQL and the other through Mongo, so a single pass must
		// handle both sources.
		String sqlTask = taskId();
		TestSupport.update("insert into SMS_ARRIVE_TIMEOUT(SP_ID,TASKID,MDN,NUM,MESSAGEID,RESULT,STAT_DESC,ARRIVE_TIME,CHANNELID,STATUS,CREATE_TIME) "
				+ "values('100',?,'13800000001','0','m1','0','DELIVRD','20240101120000','7',0,now())", sqlTask);
		String mongoTask = taskId();
		MongoDBManager.getInstance().insert("sms_arrive_timeout", report(mongoTask, "13800000002"));

		InsertSmsArriveMongoThread t = new InsertSmsArriveMongoThread(0, 1);
		t.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select ID from SMS_ARRIVE where TASKID in (?,?)", sqlTask, mongoTask).size() == 2, 10000));
			// The second wait checks that both sources were emptied: the timeout row is gone and
			// the Mongo report can no longer be found.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select ID from SMS_ARRIVE_TIMEOUT where TASKID=?", sqlTask).isEmpty()
					&& MongoDBManager.getInstance().findOne("sms_arrive_timeout", new BasicDBObject("TASKID", mongoTask)) == null, 10000));
			assertEquals("DELIVRD", TestSupport.rows("select STAT_DESC from SMS_ARRIVE where TASKID=?", mongoTask).get(0).get("STAT_DESC"));
		} finally {
			// The thread is closed before the cleanup deletes run, and the cleanup runs even when
			// an assertion fails.
			t.close();
			TestSupport.update("delete from SMS_ARRIVE where TASKID in (?,?)", sqlTask, mongoTask);
			TestSupport.update("delete from SMS_ARRIVE_TIMEOUT where TASKID=?", sqlTask);
		}
	}

	@Test
	public void reportAlreadyInSmsArriveIsDroppedNotInsertedTwice() {
		String task = taskId();
		// Pre-seeds SMS_ARRIVE with the same task id, so the Mongo report below duplicates an
		// existing row.
		TestSupport.update("insert into SMS_ARRIVE(SP_ID,TASKID,MDN,NUM,MESSAGEID,RESULT,CREATE_TIME) values('100',?,'13800000003','0','x','0',now())", task);
		MongoDBManager.getInstance().insert("sms_arrive_timeout", report(task, "13800000003"));

		InsertSmsArriveMongoThread t = new InsertSmsArriveMongoThread(0, 1);
		t.start();
		try {
			// a report is dropped from Mongo only after its insert (if any) is done
			assertTrue(TestSupport.await(() -> MongoDBManager.getInstance().findOne("sms_arrive_timeout", new BasicDBObject("TASKID", task)) == null, 10000));
			// A count of exactly one shows that the duplicate report was dropped rather than
			// inserted.
			assertEquals(1, TestSupport.rows("select ID from SMS_ARRIVE where TASKID=?", task).size());
		} finally {
			t.close();
			TestSupport.update("delete from SMS_ARRIVE where TASKID=?", task);
		}
	}
}
