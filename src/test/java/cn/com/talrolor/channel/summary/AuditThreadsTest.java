/*
 * Covers AuditMmsTaskThread for three statuses and the two web audit batch threads. Approved MMS
 * rows go to apimmspc with audit records on api_sms_task. Single-number rows of an SP flagged
 * is_batch_mms are instead set to status -1, and the merge pass combines them. Rejected rows write
 * per-number lines to the submit and arrive fail directories. AuditTaskThread and
 * AuditwebMmsTaskThread read approval messages from a Redis queue and cut numbered part files off
 * an SP's task file.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * MMS API audit threads (approved 2, batch merge -1, rejected 3) and the web audit batch threads
 * (sms_audit_num / mms_audit_num): their queues, records, rows and files.
 */
public class AuditThreadsTest {

	/**
	 * Placeholders in order: id, sp_id, content, total, allnumber, mobilenumber, unicomnumber,
	 * mobilemdns, unicommdns, otype, status; operator 'op', sn 'sn1' and createid 'u1' are fixed.
	 */
	private static final String INSERT = "insert into mms_api_audit_task(id,sp_id,content,total,allnumber,mobilenumber,unicomnumber,"
			+ "mobilemdns,unicommdns,otype,status,operator,sn,createtime,createid) values(?,?,?,?,?,?,?,?,?,?,?,'op','sn1',now(),'u1')";

	/** Removes and returns the entries of a db-0 list that contain the marker. */
	private static List<String> take(String list, String marker) {
		List<String> found = new ArrayList<String>();
		try (Jedis jedis = TestSupport.redis()) {
			for (String m : jedis.lrange(list, 0, -1)) {
				if (m.contains(marker)) {
					found.add(m);
					// Count 0 removes every copy of the message at once, yet each copy still lands
					// in found because the loop walks the lrange snapshot.
					jedis.lrem(list, 0, m);
				}
			}
		}
		return found;
	}

	private static void runUntil(HookThread thread, java.util.function.BooleanSupplier done) {
		thread.start();
		try {
			// Each pass gets 15 seconds; close sits in finally so that a failed wait does not
			// leave the thread running into later tests.
			assertTrue(TestSupport.await(done, 15000));
		} finally {
			thread.close();
		}
	}

	private static boolean gone(long... ids) {
		for (long id : ids) {
			if (!TestSupport.rows("select 1 from mms_api_audit_task where id=?", id).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static void sp(String spId, String isBatchMms) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("spId", spId);
		info.put("is_batch_mms", isBatchMms);
		// Writes straight into the shared SpInfoHandler map, so the thread sees the flag without
		// an sp_file reload; is_batch_mms "1" marks a batch SP.
		SpInfoHandler.getInstance().getSpIdMap().put(spId, info);
	}

	@Test
	public void approvedTasksAreQueuedAndSingleNumberTasksOfABatchSpAreMerged() {
		long id = ThreadLocalRandom.current().nextLong(100000000000L, 999999999999L);
		// The derived SP ids fall in separate ranges; e.g. id%100000=12345 gives batch SP 612345
		// and plain SP 512345.
		String spBatch = String.valueOf(id % 100000 + 600000), spPlain = String.valueOf(id % 100000 + 500000);
		sp(spBatch, "1");
		sp(spPlain, "0");
		String m1 = "1380" + id % 10000000, m2 = "1390" + id % 10000000, content = "mms " + id;
		TestSupport.update(INSERT, id, spBatch, content, 1, 1, 1, 0, m1, "", "2", 2);
		TestSupport.update(INSERT, id + 1, spBatch, content, 1, 1, 1, 0, m2, "", "2", 2);
		TestSupport.update(INSERT, id + 2, spPlain, content, 2, 2, 2, 0, m1 + "," + m2, "", "2", 2);
		// an SP missing from the SP info is handled as a non-batch one
		String spUnknown = String.valueOf(id % 100000 + 400000);
		SpInfoHandler.getInstance().getSpIdMap().remove(spUnknown);
		TestSupport.update(INSERT, id + 3, spUnknown, content, 1, 1, 1, 0, m1, "", "2", 2);

		// The status-2 pass ends once the plain and unknown SP rows are deleted; the two batch SP
		// rows are expected to remain, set to status -1.
		runUntil(new AuditMmsTaskThread(2), () -> gone(id + 2, id + 3));
		assertEquals(1, take("apimmspc", "\"" + (id + 3) + "\"").size());
		take("api_sms_task", "=" + (id + 3) + "\t");
		assertEquals(2, TestSupport.rows("select 1 from mms_api_audit_task where id in (?,?) and status=-1", id, id + 1).size());
		List<String> single = take("apimmspc", "\"" + (id + 2) + "\"");
		assertEquals(1, single.size());
		JSONObject msg = JSONObject.parseObject(single.get(0));
		assertEquals(m1 + "," + m2, msg.getString("mobileMdns"));
		assertEquals(2, msg.getIntValue("mobile_total"));
		assertEquals(0, msg.getIntValue("unicom_total"));
		assertEquals(2, take("api_sms_task", "=" + (id + 2) + "\t").size());

		// The status -1 pass must delete the two parked rows and send a single message for both.
		runUntil(new AuditMmsTaskThread(-1), () -> gone(id, id + 1));
		List<String> merged = take("apimmspc", m1);
		assertEquals(1, merged.size());
		msg = JSONObject.parseObject(merged.get(0));
		// taskId lists both ids joined by commas; comparing sets makes the check independent of
		// their order.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList(id + "", id + 1 + "")),
				new java.util.TreeSet<String>(Arrays.asList(msg.getString("taskId").split(","))));
		assertEquals(2, msg.getIntValue("mobile_total"));
		assertEquals(content, msg.getString("content"));
		take("apimmspc", "\"spId\":\"" + spBatch + "\"");
		List<String> records = take("api_sms_task", "SP_ID=" + spBatch);
		// Four records carry the batch SP id, and at least one of them has the batch success
		// description.
		assertEquals(4, records.size());
		assertTrue(records.toString().contains("AUDIT_DESC=" + AuditMmsTaskThread.AUDITSEARCHBATCH_SUCCESS));
	}

	@Test
	public void rejectedTaskWritesFailRecordsPerNumberAndIsDeleted() throws Exception {
		long id = ThreadLocalRandom.current().nextLong(100000000000L, 999999999999L);
		String sp = String.valueOf(id % 100000 + 400000), u1 = "1300" + id % 10000000, u2 = "1310" + id % 10000000;
		// The rejected row has two unicom numbers, u1 and u2, in unicommdns, with otype "1" and
		// status 3.
		TestSupport.update(INSERT, id, sp, "rejected", 2, 2, 0, 2, "", u1 + "," + u2, "1", 3);

		runUntil(new AuditMmsTaskThread(3), () -> gone(id));
		// One line per number is expected, u1's first; MESSAGEID is <id>_<number>_0 and the line
		// fails with RESULT=1 and GB:0012.
		List<String> submit = lines(SystemMessage.getString("submit_fail_path"), "TASKID=" + id + "\t");
		assertEquals(2, submit.size());
		assertTrue(submit.get(0).contains("MESSAGEID=" + id + "_" + u1 + "_0\t") && submit.get(0).contains("RESULT=1\tDESC=GB:0012"));
		// UID=u1 here is the literal createid 'u1' from INSERT, not the number held in the
		// variable u1.
		assertTrue(submit.get(1).contains("MDN=" + u2 + "\t") && submit.get(1).endsWith("SN=sn1\tSOURCE=mmsapi\tUID=u1"));
		assertEquals(2, lines(SystemMessage.getString("arrive_fail_path"), "TASKID=" + id + "\t").size());
		List<String> records = take("api_sms_task", "=" + id + "\t");
		assertEquals(2, records.size());
		// Of the two records, the one at index 1 updates sms_send_task_api to status 2, and the
		// one at index 0 is the audit result with AUDITSEARCH_FAIL.
		assertTrue(records.get(1).contains("TABLE=sms_send_task_api\tID=" + id) && records.get(1).contains("STATUS=2\t"));
		assertTrue(records.get(0).contains("AUDIT_RESULT=2\tAUDIT_DESC=" + AuditMmsTaskThread.AUDITSEARCH_FAIL));
	}

	private static List<String> lines(String dir, String marker) throws Exception {
		List<String> found = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		// File.listFiles gives no fixed order; sorting by path makes the collected lines follow
		// file-name order.
		Arrays.sort(files);
		for (File f : files) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.contains(marker)) {
					found.add(line);
				}
			}
		}
		return found;
	}

	@Test
	public void webAuditCutsNumberedBatchesAndAppliesTheChannelChange() throws Exception {
		File task = cutTwoBatches(new AuditTaskThread(), "sms_audit_num", "ad_suffix_", "/webpc/", true);
		// The task file is named task_<sp>_<taskId>_2, so splitting on '_' gives the SP at index 1
		// and the task id at index 2.
		String taskId = task.getName().split("_")[2];
		try {
			List<Map<String, Object>> change = TestSupport.rows("select * from sms_change_channel_task where task_id=?", taskId);
			assertEquals(1, change.size());
			// The second queued message carries change=1 with these channel values, and they must
			// reach sms_change_channel_task.
			assertEquals(31, ((Number) change.get(0).get("mobile_pa_id")).intValue());
			assertEquals("1069031", change.get(0).get("mobile_callmdn"));
			assertEquals(task.getName().split("_")[1], change.get(0).get("sp_id"));
		} finally {
			TestSupport.update("delete from sms_change_channel_task where task_id=?", taskId);
		}
	}

	@Test
	public void webMmsAuditCutsNumberedBatches() throws Exception {
		// Same batch cutting for MMS, using the mms_audit_num queue, the mad_suffix_ counter and
		// the /mmspc/ push path, with no channel change.
		cutTwoBatches(new AuditwebMmsTaskThread(), "mms_audit_num", "mad_suffix_", "/mmspc/", false);
	}

	/**
	 * Two approvals of 2 lines each from a 5-line task file: auditPart1, auditPart2, one line left, backup intact;
	 * the push control (stand-in) is told of each batch and answers its count, and the channel-change lock is removed.
	 */
	private File cutTwoBatches(HookThread thread, String queue, String counter, String pcPath, boolean change) throws Exception {
		long n = ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		String sp = String.valueOf(n % 100000 + 300000), taskId = String.valueOf(n);
		File dir = new File(SystemMessage.getString("sendobject_path"), sp);
		dir.mkdirs();
		File task = new File(dir, "task_" + sp + "_" + taskId + "_2");
		// Lock key of the channel change; it is set before the messages are queued and must be
		// gone after the pass.
		String lock = "audit_change_channel_pass_lock_" + taskId + "_" + sp + "_2";
		try {
			List<String> lines = Arrays.asList("13800000001\tm1", "13800000003\tm2", "13800000007\tm3", "13800000009\tm4", "13800000010\tm5");
			Files.write(task.toPath(), lines, StandardCharsets.UTF_8);
			JSONObject msg = new JSONObject().fluentPut("spid", sp).fluentPut("taskid", taskId).fluentPut("otype", "2").fluentPut("succesNum", 2);
			try (Jedis jedis = TestSupport.redis()) {
				jedis.set(lock, "1");
				jedis.lpush(queue, msg.toJSONString());
				if (change) {
					// The same JSON object is pushed twice, and the change fields are added after
					// the first push, so only the second message carries them.
					msg.fluentPut("change", 1).fluentPut("mobile_pa_id", 31).fluentPut("mobile_callmdn", "1069031");
				}
				jedis.lpush(queue, msg.toJSONString());
			}
			// Waits for both part files. Two approvals of succesNum 2 cut m1-m2 into auditPart1
			// and m3-m4 into auditPart2, which leaves m5 in the task file and all five lines in
			// .audit_old.
			runUntil(thread, () -> new File(task.getPath() + ".auditPart2").exists() && new File(task.getPath() + ".auditPart1").exists());
			try (Jedis jedis = TestSupport.redis()) {
				// The counter key <prefix><sp>_<taskId>_2 must hold "2" after the pass.
				assertEquals("2", jedis.get(counter + sp + "_" + taskId + "_2"));
			}
			assertEquals(lines.subList(0, 2), Files.readAllLines(new File(task.getPath() + ".auditPart1").toPath(), StandardCharsets.UTF_8));
			assertEquals(lines.subList(2, 4), Files.readAllLines(new File(task.getPath() + ".auditPart2").toPath(), StandardCharsets.UTF_8));
			assertEquals(lines.subList(4, 5), Files.readAllLines(task.toPath(), StandardCharsets.UTF_8));
			assertEquals(lines, Files.readAllLines(new File(task.getPath() + ".audit_old").toPath(), StandardCharsets.UTF_8));
			for (String part : new String[] {"clp_auditPart1", "clp_auditPart2"}) {
				// Each part must be reported to the push-control path with suffixName clp_<part>,
				// and the request recorded by StubSupport must show answer "2".
				JSONObject pushed = StubSupport.awaitRequest(pcPath, r -> taskId.equals(r.getJSONObject("params").getString("taskid"))
						&& part.equals(r.getJSONObject("params").getString("suffixName")), 5000);
				assertNotNull("push control not called for " + part, pushed);
				assertEquals("2", pushed.getJSONObject("params").getString("otype"));
				assertEquals("2", pushed.getString("answer"));
			}
			try (Jedis jedis = TestSupport.redis()) {
				assertFalse("lock not removed", jedis.exists(lock));
			}
			return task;
		} finally {
			// Runs even on failure and removes the counter and lock keys, every file in the SP
			// directory and then the directory itself.
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del(counter + sp + "_" + taskId + "_2", lock);
			}
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
