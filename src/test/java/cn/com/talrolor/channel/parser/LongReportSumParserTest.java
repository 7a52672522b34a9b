/*
 * Tests LongReportSumParser. It waits until every part of a long message's report group has
 * arrived in a *_sum_arrive collection, then moves the group to the matching push collection
 * (sms_socket_arrive or api_sms_arrive). The first test runs one pass for a single SP with
 * refreshThreadPool and checks which groups moved and which stayed. The second test registers the
 * SP in sms_system_config, starts the parser thread, and checks that an old part goes to the
 * backup collection while a recent part stays. Each test uses its own random SP id and removes its
 * documents from every collection it touched.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemConfigRefreshUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** One pass for an SP moves complete long-message report groups from the *_sum_arrive collections to the push collections. */
public class LongReportSumParserTest {

	private static DBObject socketPart(String sp, String task, String sizes, String result, String stat) {
		// One part of a socket report, with lower-case keys. sizes is the number of parts in the
		// group, and arrive_time is a fixed date well in the past.
		return new BasicDBObject("spId", sp).append("taskId", task).append("mdn", "13800138000").append("sizes", sizes)
				.append("result", result).append("stat", stat).append("sn", "1").append("callmdn", "106900")
				.append("type", "0").append("arrive_time", "20240105120000");
	}

	private static DBObject httpPart(String sp, String num) {
		// One part of an HTTP report, with upper-case keys. It belongs to task T3, which has two
		// parts, and num is the part's index.
		return new BasicDBObject("SPID", sp).append("TASKID", "T3").append("MDN", "13800138001").append("SIZES", "2")
				.append("NUM", num).append("RESULT", "0").append("DESC", "DELIVRD").append("SN", "2").append("CALLMDN", "106900")
				.append("ARRIVE_TIME", "20240105120000").append("SENDTIME", "20240105115959").append("OTYPE", 1);
	}

	@Test
	public void completeGroupsArePushedWithTheFirstErrorAndIncompleteOnesWait() {
		String sp = "L" + ThreadLocalRandom.current().nextInt(100000, 999999);
		DBCollection socketSum = MongoDBManager.getCollection("sms_socket_sum_arrive");
		DBCollection httpSum = MongoDBManager.getCollection("api_sms_sum_arrive");
		// T1 is complete, with two of two parts, and its second part failed.
		socketSum.insert(socketPart(sp, "T1", "2", "0", "DELIVRD"));
		socketSum.insert(socketPart(sp, "T1", "2", "1", "UNDELIV"));
		// T2 has only two of three parts, so the pass must leave it waiting.
		socketSum.insert(socketPart(sp, "T2", "3", "0", "DELIVRD"));
		socketSum.insert(socketPart(sp, "T2", "3", "0", "DELIVRD"));
		// T3 is complete, with parts 0 and 1 of 2.
		httpSum.insert(httpPart(sp, "0"));
		httpSum.insert(httpPart(sp, "1"));

		new LongReportSumParser().refreshThreadPool(sp, 10);

		List<DBObject> pushed = MongoDBManager.getCollection("sms_socket_arrive").find(new BasicDBObject("spId", sp)).toArray();
		// Both T1 parts are pushed, and each carries the group's failed result 1 and UNDELIV, even
		// the part that was delivered.
		assertEquals(2, pushed.size());
		for (DBObject part : pushed) {
			assertEquals("T1", part.get("taskId"));
			assertEquals("1", part.get("result"));
			assertEquals("UNDELIV", part.get("stat"));
		}
		List<DBObject> waiting = socketSum.find(new BasicDBObject("spId", sp)).toArray();
		// The two T2 parts are still in the sum collection.
		assertEquals(2, waiting.size());
		assertEquals("T2", waiting.get(0).get("taskId"));

		List<DBObject> httpPushed = MongoDBManager.getCollection("api_sms_arrive").find(new BasicDBObject("SPID", sp)).toArray();
		// The two HTTP parts come out as one record, numbered 0, with STAT "0", and none are left
		// in api_sms_sum_arrive.
		assertEquals(1, httpPushed.size());
		assertEquals("0", httpPushed.get(0).get("NUM"));
		assertEquals("0", httpPushed.get(0).get("STAT"));
		assertEquals(0, httpSum.count(new BasicDBObject("SPID", sp)));

		socketSum.remove(new BasicDBObject("spId", sp));
		MongoDBManager.getCollection("sms_socket_arrive").remove(new BasicDBObject("spId", sp));
		MongoDBManager.getCollection("api_sms_arrive").remove(new BasicDBObject("SPID", sp));
	}

	@Test
	public void partsOlderThanSevenDaysAreMovedToTheBackupCollection() {
		String sp = "L" + ThreadLocalRandom.current().nextInt(100000, 999999);
		DBCollection socketSum = MongoDBManager.getCollection("sms_socket_sum_arrive");
		DBCollection backup = MongoDBManager.getCollection("sms_socket_sum_arrive_bak");
		DBObject recent = socketPart(sp, "T2", "2", "0", "DELIVRD");
		// The recent part gets the current time, while T1 keeps the fixed 2024 date, which is more
		// than seven days before the test runs.
		recent.put("arrive_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		socketSum.insert(socketPart(sp, "T1", "2", "0", "DELIVRD"));
		socketSum.insert(recent);
		// Adds the SP to report_sum_spid and reloads the config, so the started parser thread
		// handles this SP.
		TestSupport.update("insert into sms_system_config(config_key, value) values('report_sum_spid', ?)", sp);
		SystemConfigRefreshUtil.getInstance().process();
		LongReportSumParser parser = new LongReportSumParser();
		parser.start();
		try {
			// Only the old T1 part should reach the backup; the wait allows the thread up to 10 s.
			assertTrue(TestSupport.await(() -> backup.count(new BasicDBObject("spId", sp)) == 1, 10000));
			assertEquals("T1", backup.findOne(new BasicDBObject("spId", sp)).get("taskId"));
			assertEquals("T2", socketSum.findOne(new BasicDBObject("spId", sp)).get("taskId"));
			assertEquals(1, socketSum.count(new BasicDBObject("spId", sp)));
		} finally {
			parser.close();
			// Removes the config row and reloads again, so the parser no longer scans this SP in
			// later tests.
			TestSupport.update("delete from sms_system_config where config_key='report_sum_spid'");
			SystemConfigRefreshUtil.getInstance().process();
			socketSum.remove(new BasicDBObject("spId", sp));
			backup.remove(new BasicDBObject("spId", sp));
		}
	}
}
