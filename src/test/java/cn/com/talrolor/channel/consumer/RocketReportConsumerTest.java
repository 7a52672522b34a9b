/*
 * Exercises the rocket-mode report path against a running broker: a tab-separated report is sent
 * to sms_report through SendToMQHandler and must end as one SMS_ARRIVE row. Both MsgConsumer
 * instances and the producer come from RocketMode's separate class loader with the rocket
 * settings, so they are created and called only by reflection. The consumers are closed before
 * assertStored runs, and the row is deleted afterwards whatever the assertions found.
 */
package cn.com.talrolor.channel.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Rocket mode (needs .ci/rocketmq): a report on the broker's sms_report topic is parsed through
 * MsgConsumer, forwarded by SendToMQHandler to platform_arrive, and stored from there as its
 * SMS_ARRIVE row by the platform_arrive MsgConsumer.
 */
public class RocketReportConsumerTest {

	@Test
	public void reportOnBrokerIsForwardedToPlatformArriveAndStored() throws Exception {
		// n has eight digits, so mdn is 139 plus eight digits, e.g. 13912345678, and MESSAGEID is
		// m12345678.
		long n = ThreadLocalRandom.current().nextLong(10000000L, 99999999L);
		String taskId = TestSupport.taskId();
		String mdn = "139" + n;
		// Fields are KEY=value pairs separated by tabs; SENDTIME is the current time in epoch
		// milliseconds.
		String report = "SPID=8801\tTASKID=" + taskId + "\tMDN=" + mdn + "\tNUM=0\tMESSAGEID=m" + n
				+ "\tCHANNELID=77\tRESULT=0\tDESC=DELIVRD\tSENDTIME=" + System.currentTimeMillis()
				+ "\tARRIVE_TIME=20250101120000\tSIZES=1\tSOURCE=web\tCALLMDN=10690001\tUID=0";

		// Both consumers exist before anything is sent, so neither hop has to wait for a consumer
		// to start.
		Object arriveConsumer = RocketMode.create("cn.com.talrolor.channel.consumer.MsgConsumer", "platform_arrive");
		Object reportConsumer = RocketMode.create("cn.com.talrolor.channel.consumer.MsgConsumer", "sms_report");
		try {
			Object producer = RocketMode.call("cn.com.talrolor.channel.parser.handler.SendToMQHandler", "getInstance");
			// send2 is found by name and three arguments; only a Boolean TRUE result is taken as
			// an accepted send.
			assertEquals(Boolean.TRUE, RocketMode.call(producer, "send2", report, "sms_report", "report"));
			// Up to a minute is allowed for the report to pass through the broker twice.
			assertTrue(TestSupport.await(() -> !TestSupport.rows(
					"select 1 from SMS_ARRIVE where TASKID=? and MDN=?", taskId, mdn).isEmpty(), 60000));
		} finally {
			RocketMode.call(reportConsumer, "close");
			RocketMode.call(arriveConsumer, "close");
		}
		try {
			assertStored(taskId, mdn, n);
		} finally {
			TestSupport.update("delete from SMS_ARRIVE where TASKID=?", taskId);
		}
	}

	/**
	 * String.valueOf lets numeric columns compare with the text values that went into the report.
	 */
	private static void assertStored(String taskId, String mdn, long n) {
		List<Map<String, Object>> rows = TestSupport.rows(
				"select SP_ID, MESSAGEID, RESULT, STAT_DESC, CHANNELID, SOURCE from SMS_ARRIVE where TASKID=? and MDN=?",
				taskId, mdn);
		assertEquals(1, rows.size());
		assertEquals("8801", String.valueOf(rows.get(0).get("SP_ID")));
		assertEquals("m" + n, rows.get(0).get("MESSAGEID"));
		assertEquals("0", String.valueOf(rows.get(0).get("RESULT")));
		assertEquals("DELIVRD", rows.get(0).get("STAT_DESC"));
		assertEquals("77", String.valueOf(rows.get(0).get("CHANNELID")));
		// the forward went over RocketMQ, not onto the Redis list of redis mode
		try (Jedis jedis = TestSupport.redis()) {
			// Turning the whole list into one string lets a single contains check scan every entry
			// for the task id.
			assertFalse(jedis.lrange("platform_arrive", 0, -1).toString().contains(taskId));
		}
	}
}
