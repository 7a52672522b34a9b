/*
 * Checks that InterInsertSmsArriveMongoThread moves an international report from the
 * inter_arrive_timeout Mongo collection into INTER_ARRIVE. It reuses the report built by
 * InsertSmsArriveMongoThreadTest, adds a COUNTRYCODE and waits until the document is gone from
 * Mongo. It then expects the country code to be stored in the INTER_ARRIVE row.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;

import org.junit.Test;

public class InterInsertSmsArriveMongoThreadTest {

	@Test
	public void passMovesInterTimeoutReportsIntoInterArrive() {
		String task = InsertSmsArriveMongoThreadTest.taskId();
		BasicDBObject doc = InsertSmsArriveMongoThreadTest.report(task, "85291234567");
		// COUNTRYCODE is the field this thread carries beyond the domestic report, and the
		// assertion below checks that it reaches its column.
		doc.put("COUNTRYCODE", "852");
		MongoDBManager.getInstance().insert("inter_arrive_timeout", doc);

		InterInsertSmsArriveMongoThread t = new InterInsertSmsArriveMongoThread(0, 1);
		t.start();
		try {
			assertTrue(TestSupport.await(() -> MongoDBManager.getInstance().findOne("inter_arrive_timeout", new BasicDBObject("TASKID", task)) == null, 10000));
			assertEquals("852", TestSupport.rows("select COUNTRYCODE from INTER_ARRIVE where TASKID=?", task).get(0).get("COUNTRYCODE"));
		} finally {
			t.close();
			TestSupport.update("delete from INTER_ARRIVE where TASKID=?", task);
		}
	}
}
