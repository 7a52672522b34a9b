/*
 * Both tests seed an "again" Mongo collection with reports whose push counts and ages vary. They
 * start the three stages through startStages, wait until the due reports appear in the target
 * collection or leave the again collection, and close the stages. The assertions then check that
 * each moved report has pushnum raised by one and has lost its insert-time field, that a report
 * which is not yet due stays, and that a report without a number is only dropped. The thread
 * classes come from RocketMode.load, so they are built and closed through reflection.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RocketMode;
import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The three re-push stages RedisMain starts for CMPP and for HTTP customer reports (pushnum 0/60 s, 1/180 s, 2/600 s as the
 * last stage) move reports from the "again" collection back to the customer's report collection with pushnum + 1. They
 * work only with userMongoFlag=1, which the rocket start's settings (src/main/rocket) carry, so the threads are loaded
 * with those settings in a class loader of their own.
 */
public class ReportPushAgainTest {
	/** The three stages as RedisMain creates them, started. */
	private static List<Thread> startStages(String cls) throws Exception {
		// The class comes from another class loader, so it cannot be cast to its own type here;
		// only java.lang.Thread, loaded by the bootstrap loader, is shared.
		Class<?> c = RocketMode.load("cn.com.talrolor.channel.summary." + cls);
		List<Thread> stages = new ArrayList<Thread>();
		// Each pair is passed as the two int constructor arguments, in the order the stages are
		// started.
		int[][] args = {{0, 60}, {1, 180}, {2, 600}};
		for (int[] a : args) {
			Thread t = (Thread) c.getConstructor(int.class, int.class).newInstance(a[0], a[1]);
			// Only the stage built with first argument 2 is marked last, through setIslast(true).
			if (a[0] == 2) {
				c.getMethod("setIslast", boolean.class).invoke(t, true);
			}
			stages.add(t);
			t.start();
		}
		return stages;
	}

	private static void close(List<Thread> stages) throws Exception {
		for (Thread t : stages) {
			// close is looked up on each object's runtime class, because that type is not visible
			// to this test's class loader.
			t.getClass().getMethod("close").invoke(t);
		}
	}

	/**
	 * The CMPP collections use taskId and mdn, and the HTTP collections use TASKID and MDN, so
	 * both key names are passed in. kv holds alternating keys and values, for example "pushnum", 0
	 * gives pushnum=0; an odd length throws ArrayIndexOutOfBoundsException.
	 */
	private static DBObject doc(String taskKey, String id, String mdnKey, Object... kv) {
		BasicDBObject doc = new BasicDBObject(taskKey, id).append(mdnKey, "13800138000");
		for (int i = 0; i < kv.length; i += 2) {
			doc.append((String) kv[i], kv[i + 1]);
		}
		return doc;
	}

	/**
	 * Returns null both when no document matches and when the document has no pushnum field.
	 */
	private static Object pushnum(String coll, String taskKey, String id) {
		DBObject d = MongoDBManager.getCollection(coll).findOne(new BasicDBObject(taskKey, id));
		return d == null ? null : d.get("pushnum");
	}

	@Test
	public void cmppStagesMoveDueReportsBackWithTheirPushCountRaised() throws Exception {
		String p = "ra" + System.nanoTime(), now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// inserttime is in seconds, so reports a, b and c are 100, 200 and 700 s old, past the 60,
		// 180 and 600 s delays of stages 0, 1 and 2.
		long sec = System.currentTimeMillis() / 1000;
		DBCollection again = MongoDBManager.getCollection("sms_socket_arrive_again");
		again.insert(doc("taskId", p + "a", "mdn", "pushnum", 0, "inserttime", sec - 100, "arrive_time", now));
		again.insert(doc("taskId", p + "b", "mdn", "pushnum", 1, "inserttime", sec - 200, "arrive_time", now));
		// Its count of 4 is beyond the last stage's 2, and it is older than every stage delay.
		again.insert(doc("taskId", p + "c", "mdn", "pushnum", 4, "inserttime", sec - 700, "arrive_time", now));
		// stage 0 waits 60 s after the insert
		again.insert(doc("taskId", p + "d", "mdn", "pushnum", 0, "inserttime", sec - 10, "arrive_time", now));
		List<Thread> stages = startStages("CMPPReportPushAgainThread");
		try {
			// Waits until c, b and a have all reached sms_socket_arrive.
			assertTrue(TestSupport.await(() -> pushnum("sms_socket_arrive", "taskId", p + "c") != null
					&& pushnum("sms_socket_arrive", "taskId", p + "b") != null && pushnum("sms_socket_arrive", "taskId", p + "a") != null, 15000));
		} finally {
			close(stages);
		}
		assertEquals(1, pushnum("sms_socket_arrive", "taskId", p + "a"));
		assertEquals(2, pushnum("sms_socket_arrive", "taskId", p + "b"));
		assertEquals(5, pushnum("sms_socket_arrive", "taskId", p + "c"));
		// The inserttime field is removed when a report is moved back.
		assertFalse(MongoDBManager.getCollection("sms_socket_arrive").findOne(new BasicDBObject("taskId", p + "a")).containsField("inserttime"));
		// d, only 10 s old, has not reached stage 0's delay and so is not moved.
		assertNull(pushnum("sms_socket_arrive", "taskId", p + "d"));
		// Exactly one document, d, is left in the again collection under this run's prefix.
		assertEquals(1, again.count(new BasicDBObject("taskId", java.util.regex.Pattern.compile("^" + p))));
		again.remove(new BasicDBObject("taskId", p + "d"));
		for (String s : new String[] {"a", "b", "c"}) {
			MongoDBManager.getCollection("sms_socket_arrive").remove(new BasicDBObject("taskId", p + s));
		}
	}

	@Test
	public void httpStagesMoveReportsBackWithTheirPushCountRaised() throws Exception {
		// The HTTP reports carry no age in seconds; only a has an INSERTTIME, and it is the date
		// string. The wait below expects all five to leave the again collection.
		String p = "rh" + System.nanoTime(), now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		DBCollection again = MongoDBManager.getCollection("api_sms_arrive_again");
		again.insert(doc("TASKID", p + "a", "MDN", "pushnum", 0, "ARRIVE_TIME", now, "INSERTTIME", now));
		// no push count yet: taken by the first-push stage
		again.insert(doc("TASKID", p + "b", "MDN", "ARRIVE_TIME", now));
		again.insert(doc("TASKID", p + "c", "MDN", "pushnum", 1, "ARRIVE_TIME", now));
		again.insert(doc("TASKID", p + "d", "MDN", "pushnum", 3, "ARRIVE_TIME", now));
		// without a number the report is only dropped
		again.insert(new BasicDBObject("TASKID", p + "e").append("pushnum", 0).append("ARRIVE_TIME", now));
		List<Thread> stages = startStages("HttpReportPushAgainThread");
		try {
			// Waits until the prefix matches nothing in api_sms_arrive_again, which includes e,
			// the report that is only dropped.
			assertTrue(TestSupport.await(() -> again.count(new BasicDBObject("TASKID", java.util.regex.Pattern.compile("^" + p))) == 0, 15000));
		} finally {
			close(stages);
		}
		assertEquals(1, pushnum("api_sms_arrive", "TASKID", p + "a"));
		assertEquals(1, pushnum("api_sms_arrive", "TASKID", p + "b"));
		assertEquals(2, pushnum("api_sms_arrive", "TASKID", p + "c"));
		assertEquals(4, pushnum("api_sms_arrive", "TASKID", p + "d"));
		assertFalse(MongoDBManager.getCollection("api_sms_arrive").findOne(new BasicDBObject("TASKID", p + "a")).containsField("INSERTTIME"));
		// e had no MDN, so it was removed from the again collection but never reached the report
		// collection.
		assertNull(MongoDBManager.getCollection("api_sms_arrive").findOne(new BasicDBObject("TASKID", p + "e")));
		// A single regex remove clears the four moved reports.
		MongoDBManager.getCollection("api_sms_arrive").remove(new BasicDBObject("TASKID", java.util.regex.Pattern.compile("^" + p)));
	}
}
