/*
 * Runs a resend through each of four number-routing services on a three-carrier rule. For every
 * service the test seeds an original channel and one channel per carrier, plus a rule naming the
 * service. It also puts an SP entry straight into SpInfoHandler's in-memory map. The rules are
 * reloaded once, then a failed report is processed per service. The test checks that the service
 * received exactly one new request and that the message was pushed on channel ch+1 with a
 * rewritten calling number. The finally block removes rows, keys and again_send_indb entries for
 * all four services.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Resend of a failed report on a three-carrier config with number routing: the configured
 * portability service (stand-in) tells the carrier the number belongs to now, and the message is
 * resent on that carrier's channel. 13800000001 has a mobile segment but was ported to unicom.
 */
public class ReturnCodeReSendPortabilityTest {
	private static final String MDN = "13800000001";
	/** rount_interface value -> stand-in path */
	private static final List<String[]> SERVICES = Arrays.asList(new String[] {"erxiang1", "/netcheck/"},
			new String[] {"erxiang2", "/erxiang/"}, new String[] {"lingjing", "/lingjing/"}, new String[] {"luhuan", "/luhuan/"});

	@Test
	public void portedNumberIsResentOnItsNewCarrier() throws Exception {
		// Blocks start 40 apart and each service uses ch..ch+3 with ch = base + 0, 10, 20 or 30,
		// so all four fit inside one block.
		int base = 600000 + (int) (System.nanoTime() % 30000) * 40;
		try {
			for (int i = 0; i < SERVICES.size(); i++) {
				int ch = base + i * 10;
				String sp = String.valueOf(ch);
				for (int c = 0; c < 4; c++) {
					TestSupport.update("insert into sms_send_channel_info(id, accessnumber) values(?,?)", ch + c, "1069" + (ch + c));
				}
				// Column order maps ch+1 to unicom_pa, ch+2 to mobile_pa and ch+3 to telecom_pa.
				// That is why the resend is expected on ch+1.
				TestSupport.update("insert into sms_return_code_resend(channelid, back_code, return_type, sp_id, is_triple, unicom_pa, mobile_pa, telecom_pa,"
						+ " rounting_number_flag, rount_interface, status) values(?, 'MK:0001', '2', ?, '1', ?, ?, ?, '1', ?, 1)",
						String.valueOf(ch), sp, String.valueOf(ch + 1), String.valueOf(ch + 2), String.valueOf(ch + 3), SERVICES.get(i)[0]);
				Map<String, String> spInfo = new HashMap<String, String>();
				spInfo.put("spId", sp);
				spInfo.put("is_open_transfer", "1");
				spInfo.put("sp_type", "2");
				// Written into the live map rather than the database, so the handler sees it
				// without a reload.
				SpInfoHandler.getInstance().getSpIdMap().put(sp, spInfo);
			}
			// Runs once, after all four rules exist.
			ChannelBackCodeHandler.getInstance().process();

			for (int i = 0; i < SERVICES.size(); i++) {
				int ch = base + i * 10;
				String taskId = taskId(ch), service = SERVICES.get(i)[0];
				Map<String, String> line = new HashMap<String, String>();
				line.put("MDN", MDN);
				line.put("SPID", String.valueOf(ch));
				line.put("CONTENT", "【测试】您的验证码 5678");
				line.put("TASKID", taskId);
				line.put("CHANNELID", String.valueOf(ch));
				line.put("DESC", "MK:0001");
				// The calling number is ch's access number plus "01". After the resend it must
				// become ch+1's access number plus the same "01". For example, ch 600010 turns
				// 106960001001 into 106960001101.
				line.put("CALLMDN", "1069" + ch + "01");
				line.put("SIZES", "1");
				line.put("NUM", "1");
				line.put("SENDTIME", String.valueOf(System.currentTimeMillis() - 5000));
				line.put("ARRIVE_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
				// Counting earlier requests first lets the check ignore calls left from previous
				// runs.
				int before = StubSupport.requests(SERVICES.get(i)[1]).size();

				assertEquals(service, 1, ReturnCodeReSendHandler.process(line, "2", "TASKID=" + taskId + "\tMDN=" + MDN, "0.04"));

				assertEquals(service, before + 1, StubSupport.requests(SERVICES.get(i)[1]).size());
				try (Jedis jedis = TestSupport.redis()) {
					// lpop both reads and removes the message, so the cleanup only has to delete
					// the list key.
					String resent = jedis.lpop("channel_yx_" + (ch + 1));
					assertNotNull(service + ": not resent on the unicom channel", resent);
					JSONObject json = JSONObject.parseObject(resent);
					assertEquals(MDN, json.getString("mdn"));
					assertEquals(1, JSONObject.parseObject(json.getString("cmppCall")).getIntValue("OTYPE"));
					assertEquals("1069" + (ch + 1) + "01", json.getString("callMdn"));
				}
			}
		} finally {
			try (Jedis jedis = TestSupport.redis()) {
				for (int i = 0; i < SERVICES.size(); i++) {
					int ch = base + i * 10;
					String taskId = taskId(ch);
					TestSupport.update("delete from sms_send_channel_info where id between ? and ?", ch, ch + 3);
					TestSupport.update("delete from sms_return_code_resend where sp_id=?", String.valueOf(ch));
					jedis.del("channel_yx_" + (ch + 1), "last_" + (ch + 1) + "_" + taskId + "_" + MDN, "nx_" + ch + taskId + MDN);
					// Entries are matched by their task prefix because the rest of the line is not
					// fixed by the test.
					for (String m : jedis.lrange("again_send_indb", 0, -1)) {
						if (m.startsWith("TASKID=" + taskId + "\t")) {
							jedis.lrem("again_send_indb", 0, m);
						}
					}
				}
			}
		}
	}

	/** A task id as the program forms them: yyMMddHHmm, then a number. */
	private static String taskId(int ch) {
		// Each channel gets its own task id, so the Redis keys of different services never clash.
		return "2601051200" + ch;
	}
}
