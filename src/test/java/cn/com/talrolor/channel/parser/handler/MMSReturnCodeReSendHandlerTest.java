/*
 * Checks that an MMS report failing with a configured return code is resent on another channel
 * when the report line has no CALLMDN. The test seeds two fresh MMS channels and a resend rule
 * that points from the first channel to the second. It reloads the rules through
 * ChannelBackCodeHandler and passes one report line to MMSReturnCodeReSendHandler.process. It then
 * finds the queued message by task id in the cmpp_mms_apipc Redis list. Finally it checks the
 * resend channel and that no calling number was set, and removes every row, list entry and key the
 * run created.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A failed MMS report is resent on the channel that its return code's config names. */
public class MMSReturnCodeReSendHandlerTest {
	private static final String MDN = "13800000002";

	@Test
	public void reportWithoutCallingNumberIsResentWithoutOne() {
		// ch is always even, in 800000..979998, so ch and ch+1 form a fresh pair of channel ids.
		// For example, nextInt 12345 gives 824690 and 824691.
		int ch = 800000 + ThreadLocalRandom.current().nextInt(0, 90000) * 2;
		String taskId = "2601051200" + ch, queued = null;
		TestSupport.update("insert into mms_send_channel_info(id, accessnumber) values(?,?),(?,?)", ch, "1069" + ch, ch + 1, "1069" + (ch + 1));
		TestSupport.update("insert into mms_return_code_resend(channelid, back_code, return_type, resend_pa, status) values(?, 'MK:0002', '2', ?, 1)",
				String.valueOf(ch), String.valueOf(ch + 1));
		// Loads the rule inserted just above, so it must run after the inserts and before process.
		ChannelBackCodeHandler.getInstance().process();
		Map<String, String> line = new HashMap<String, String>();
		line.put("MDN", MDN);
		line.put("SPID", String.valueOf(ch));
		line.put("CONTENT", "彩信内容");
		line.put("TASKID", taskId);
		line.put("CHANNELID", String.valueOf(ch));
		line.put("DESC", "MK:0002");
		line.put("SIZES", "1");
		line.put("NUM", "1");
		line.put("SENDTIME", String.valueOf(System.currentTimeMillis() - 5000));
		line.put("ARRIVE_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		try (Jedis jedis = TestSupport.redis()) {
			try {
				// A return of 1 is the value the test expects when the report is taken up for
				// resend.
				assertEquals(1, MMSReturnCodeReSendHandler.process(line, "2", "TASKID=" + taskId + "\tMDN=" + MDN, "0.1"));
				// The shared list may hold messages from other runs, so the one for this run is
				// picked out by its taskId.
				for (String m : jedis.lrange("cmpp_mms_apipc", 0, -1)) {
					if (taskId.equals(JSONObject.parseObject(m).getString("taskId"))) {
						queued = m;
					}
				}
				assertNotNull(queued);
				JSONObject json = JSONObject.parseObject(queued);
				assertEquals(String.valueOf(ch + 1), json.getString("resend_channelId"));
				// The report line carries no CALLMDN, and the queued message must not carry a
				// callMdn either.
				assertNull(json.getString("callMdn"));
			} finally {
				TestSupport.update("delete from mms_send_channel_info where id between ? and ?", ch, ch + 1);
				TestSupport.update("delete from mms_return_code_resend where channelid=?", String.valueOf(ch));
				jedis.lrem("cmpp_mms_apipc", 0, queued == null ? "" : queued);
				// The again_send_indb entry is built from the task, the number and the resend
				// channel ch+1, and removed by exact value.
				jedis.lrem("again_send_indb", 0, "TASKID=" + taskId + "\tMDN=" + MDN + "\tRESEND_CHANNELID=" + (ch + 1));
				// Deletes the two keys named after the resend channel, the task and the number, so
				// a later run starts without them.
				jedis.del("last_" + (ch + 1) + "_" + taskId + "_" + MDN, "nx_" + ch + taskId + MDN);
			}
		}
	}
}
