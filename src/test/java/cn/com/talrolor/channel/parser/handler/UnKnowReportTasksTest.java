/*
 * Covers two no-report paths. The first test gives an international SP a 50 % config and two
 * waiting numbers. It drains the matching lines from the inter_report Redis list and expects
 * exactly one, for the first number, with an rptn_ key set only for that number. The second test
 * seeds a web task, an SP map entry with is_api_billing, and a noreport_task. It waits for status
 * 3, checks that the waiting row is gone, and finds the report line in an arrive_fail_ file.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The international unknown-report generator and the manual no-report task handler. */
public class UnKnowReportTasksTest {

	@Test
	public void internationalNumbersWaitingForAReportGetAnUnknownReportUpToThePercentage() {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		// sp falls in 700000..799999. The six-digit tail keeps t unique per run.
		String sp = String.valueOf(n % 100000 + 700000), t = "2402111200001" + (n % 900000 + 100000); // index 12 is not "2": not a web task
		TestSupport.update("insert into sms_noreport_config(sp_id,is_inter,report_status,percentage,status) values(?,1,'1','50',1)", sp);
		String insert = "insert into inter_submit_noreport(taskid,mdn,sp_id,channelid,callmdn,send_time,sizes,num,messageid,res_content,price,sn,create_time)"
				+ " values(?,?,?,'8','10690',now(),1,0,?,'hello','0.3',?,now())";
		TestSupport.update(insert, t, "0085261234567", sp, "m1" + n, "cmpp:2:01:x1" + n);
		TestSupport.update(insert, t, "0085261234568", sp, "m2" + n, "cmpp:2:01:x2" + n);

		UnKnowIntReportCrontabTask task = new UnKnowIntReportCrontabTask();
		task.start();
		List<String> reports = new ArrayList<String>();
		try {
			// 50 % of the two numbers: only the first is reported
			assertTrue(TestSupport.await(() -> {
				try (Jedis jedis = TestSupport.redis()) {
					for (String line : jedis.lrange("inter_report", 0, -1)) {
						// lrem > 0 counts each line once, removes it from the shared list and
						// skips any that another reader already took.
						if (line.contains("TASKID=" + t + "\t") && jedis.lrem("inter_report", 0, line) > 0) {
							reports.add(line);
						}
					}
				}
				return !reports.isEmpty();
			}, 15000));
		} finally {
			task.setRuning(false);
			TestSupport.update("delete from sms_noreport_config where sp_id=?", sp);
		}
		// Half of the two waiting numbers is one report.
		assertEquals(1, reports.size());
		String r = reports.get(0);
		assertTrue(r, r.contains("MESSAGEID=m1" + n + "\t") && r.contains("MDN=0085261234567\t") && r.contains("RESULT=1\t")
				&& r.contains("DESC=unrep\t") && r.contains("CHANNELID=8\t") && r.contains("SOURCE=interapi") && r.contains("PRICE=0.3") && r.contains("SN=cmpp:2:01:x1" + n + "\t"));
		try (Jedis jedis = TestSupport.redis()) {
			// The key is formed from channel 8, the task, the number and a trailing _0. Only the
			// reported number has it, with value "1".
			assertEquals("1", jedis.get("rptn_8_" + t + "_0085261234567_0"));
			assertEquals(null, jedis.get("rptn_8_" + t + "_0085261234568_0"));
			jedis.del("rptn_8_" + t + "_0085261234567_0");
		}
		TestSupport.update("delete from inter_submit_noreport where taskid=?", t);
	}

	@Test
	public void noReportTaskWritesReportLinesAndRemovesTheWaitingNumbers() throws Exception {
		long n = ThreadLocalRandom.current().nextLong(100000L, 999999L);
		// 18-digit task id, index 12 = '2': a web task
		String sp = String.valueOf(n % 100000 + 600000), t = "250101000000" + "2" + (n % 100000 + 10000);
		Map<String, String> info = new HashMap<String, String>();
		info.put("spId", sp);
		info.put("is_api_billing", "1");
		// Placed directly in the live SP map, so the handler reads it without a reload.
		SpInfoHandler.getInstance().getSpIdMap().put(sp, info);
		TestSupport.update("insert into sms_submit_noreport(taskid,mdn,sp_id,channelid,callmdn,send_time,sizes,num,messageid,res_content,create_time)"
				+ " values(?,'13800138000',?,'7','10690',now(),1,0,?,'hello',now())", t, sp, "m" + n);
		// res_result '1' is the task's setting. The written line is still expected to carry
		// RESULT=0 and DESC=DELIVRD.
		TestSupport.update("insert into noreport_task(taskid,sp_id,res_result,status,num) values(?,?,'1',1,1)", t, sp);
		Object id = TestSupport.rows("select id from noreport_task where taskid=?", t).get(0).get("id");

		UnKnowReportTaskHandler handler = new UnKnowReportTaskHandler();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from noreport_task where id=? and status=3", id).size() == 1, 15000));
		} finally {
			handler.setRuning(false);
		}
		// The handler deletes the waiting row once the task is done.
		assertTrue(TestSupport.rows("select 1 from sms_submit_noreport where taskid=?", t).isEmpty());
		String line = null;
		// Scans every arrive_fail_ file, and the last line matching the task wins.
		for (File f : new File("/tmp/sms-run/data/fail/arrive").listFiles((d, name) -> name.startsWith("arrive_fail_"))) {
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (l.contains("TASKID=" + t + "\t")) {
					line = l;
				}
			}
		}
		assertTrue(line, line != null && line.contains("MESSAGEID=m" + n + "\t") && line.contains("CHANNELID=7\t") && line.contains("RESULT=0\t")
				&& line.contains("DESC=DELIVRD\t") && line.contains("SOURCE=web") && line.endsWith("CONTENT=hello"));
		TestSupport.update("delete from noreport_task where id=?", id);
	}
}
