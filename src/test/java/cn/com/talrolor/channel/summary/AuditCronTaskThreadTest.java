/*
 * Exercises AuditCronTaskThread on rows in sms_api_audit_task_cron. Due approved rows go to
 * apipc_yx_1 for SMS (msg_type 0) or to apimmspc for MMS (msg_type 1) and are then deleted. A row
 * due in 30 minutes stays where it is. A due rejected row yields an audit record on api_sms_task.
 * Each test closes its thread and removes its rows and list entries in a finally block.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class AuditCronTaskThreadTest {

	static String cronTask(int status, int msgType, int minutesFromNow) {
		// The id comes from System.nanoTime so that rows of one run don't collide; a negative
		// minutesFromNow puts cron_time in the past, which makes the row due.
		String id = String.valueOf(System.nanoTime());
		TestSupport.update("insert into sms_api_audit_task_cron(id,sp_id,content,mobilenumber,mobilemdns,otype,createid,operator,status,msg_type,cron_time) "
				+ "values(?,'100','cron test',1,'13800000001','2','9','op',?,?,date_add(now(),interval ? minute))", id, status, msgType, minutesFromNow);
		return id;
	}

	static boolean listHas(String list, String text) {
		try (Jedis jedis = TestSupport.redis()) {
			List<String> items = jedis.lrange(list, 0, -1);
			for (String s : items) {
				if (s.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Removes the list entries containing the text. */
	static void drop(String list, String text) {
		try (Jedis jedis = TestSupport.redis()) {
			for (String s : jedis.lrange(list, 0, -1)) {
				if (s.contains(text)) {
					jedis.lrem(list, 0, s);
				}
			}
		}
	}

	static boolean gone(String id) {
		return TestSupport.rows("select id from sms_api_audit_task_cron where id=?", id).isEmpty();
	}

	@Test
	public void dueSmsAndMmsTasksArePushedToTheirQueuesAndLaterOnesWait() throws Exception {
		String sms = cronTask(2, 0, -1);
		String mms = cronTask(2, 1, -1);
		String later = cronTask(2, 0, 30);
		AuditCronTaskThread t = new AuditCronTaskThread(2);
		t.start();
		try {
			assertTrue(TestSupport.await(() -> listHas("apipc_yx_1", "\"" + sms + "\"") && listHas("apimmspc", "\"taskId\":\"" + mms + "\""), 10000));
			assertTrue(TestSupport.await(() -> gone(sms) && gone(mms), 5000));
			assertEquals(1, TestSupport.rows("select id from sms_api_audit_task_cron where id=?", later).size());
			assertTrue(!listHas("apipc_yx_1", "\"" + later + "\""));
		} finally {
			t.close();
			TestSupport.update("delete from sms_api_audit_task_cron where id in (?,?,?)", sms, mms, later);
			drop("apipc_yx_1", "\"" + sms + "\"");
			drop("apimmspc", "\"" + mms + "\"");
			// Audit records on api_sms_task carry the id as a tab-delimited field, so the marker
			// is "=" + id + "\t" rather than the quoted JSON form.
			drop("api_sms_task", "=" + sms + "\t");
			drop("api_sms_task", "=" + mms + "\t");
		}
	}

	@Test
	public void dueRejectedSmsTaskSendsTheRejectResultAndIsDeleted() {
		String id = cronTask(3, 0, -1);
		AuditCronTaskThread t = new AuditCronTaskThread(3);
		t.start();
		try {
			// The thread is built with status 3 to match the rejected row, and the record must
			// name the operator and carry AUDIT_RESULT=2.
			assertTrue(TestSupport.await(() -> listHas("api_sms_task", "TASKID=" + id + "\t") && gone(id), 10000));
			assertTrue(listHas("api_sms_task", "TASKID=" + id + "\tAUDIT_OPEATOR=op\tAUDIT_RESULT=2"));
		} finally {
			t.close();
			TestSupport.update("delete from sms_api_audit_task_cron where id=?", id);
			drop("api_sms_task", "=" + id + "\t");
		}
	}
}
