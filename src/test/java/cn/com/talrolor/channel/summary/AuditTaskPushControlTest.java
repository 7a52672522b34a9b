package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Audit passes (sms_audit_num / mms_audit_num): the approved lines are cut into a batch file and the
 * push control (sendPc / sendMmsPc stand-in) is told to send it; it answers the number of messages in it.
 */
public class AuditTaskPushControlTest {

	@Test
	public void webAuditBatchIsPushed() throws Exception {
		auditBatchIsPushed(new AuditTaskThread(), "sms_audit_num", "/webpc/");
	}

	@Test
	public void mmsAuditBatchIsPushed() throws Exception {
		auditBatchIsPushed(new AuditwebMmsTaskThread(), "mms_audit_num", "/mmspc/");
	}

	private void auditBatchIsPushed(HookThread thread, String queue, String pcPath) throws Exception {
		String sp = String.valueOf(900000 + System.nanoTime() % 100000), taskId = String.valueOf(System.currentTimeMillis());
		File dir = new File(SystemMessage.getString("sendobject_path"), sp);
		dir.mkdirs();
		File task = new File(dir, "task_" + sp + "_" + taskId + "_2");
		List<String> lines = Arrays.asList("13800000001\tm1", "13800000003\tm2", "13800000007\tm3", "13800000009\tm4", "13800000010\tm5");
		Files.write(task.toPath(), lines, StandardCharsets.UTF_8);
		String lock = "audit_change_channel_pass_lock_" + taskId + "_" + sp + "_2";
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set(lock, "1");
			jedis.lpush(queue, new JSONObject().fluentPut("spid", sp).fluentPut("taskid", taskId).fluentPut("otype", "2")
					.fluentPut("succesNum", 3).toJSONString());
		}
		thread.start();
		JSONObject pushed;
		try {
			pushed = StubSupport.awaitRequest(pcPath, r -> taskId.equals(r.getJSONObject("params").getString("taskid")), 15000);
			assertNotNull("push control not called", pushed);
			assertTrue("lock not removed", TestSupport.await(() -> !exists(lock), 5000));
		} finally {
			thread.close();
		}
		assertEquals("2", pushed.getJSONObject("params").getString("otype"));
		assertEquals("clp_auditPart1", pushed.getJSONObject("params").getString("suffixName"));
		assertEquals("3", pushed.getString("answer"));
		assertEquals(lines.subList(0, 3), Files.readAllLines(new File(task.getPath() + ".auditPart1").toPath(), StandardCharsets.UTF_8));
		assertEquals(lines.subList(3, 5), Files.readAllLines(task.toPath(), StandardCharsets.UTF_8));
		assertEquals(lines, Files.readAllLines(new File(task.getPath() + ".audit_old").toPath(), StandardCharsets.UTF_8));
	}

	private static boolean exists(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			return jedis.exists(key);
		}
	}
}
