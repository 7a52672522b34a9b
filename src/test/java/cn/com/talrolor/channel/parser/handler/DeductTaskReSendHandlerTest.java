/*
 * Inserts an sms_deduct_arrive row with process_state '1', runs DeductTaskReSendHandler on its own
 * thread until that row reads '2', and then stops the thread. It then scans the Redis list
 * apipc_yx_1 for a message carrying the quoted task id and "deduct", removing each match, and
 * finally deletes the row.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A deducted message queued for resend (process_state 1) is resent on the apipc queue and marked done (2). */
public class DeductTaskReSendHandlerTest {

	@Test
	public void queuedDeductIsResentAndMarkedDone() {
		// "24012" followed by nine random digits.
		String taskId = "24012" + ThreadLocalRandom.current().nextLong(100000000L, 999999999L);
		TestSupport.update("insert into sms_deduct_arrive(sp_id,taskid,mdn,callmdn,sizes,send_time,channelid,otype,res_content,status,create_time,source,process_state)"
				+ " values('66',?,'13800138000','10690',1,now(),'3','2','hi',5,now(),'api','1')", taskId);
		DeductTaskReSendHandler handler = new DeductTaskReSendHandler();
		handler.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sms_deduct_arrive where taskid=? and process_state='2'", taskId).size() == 1, 15000));
		} finally {
			// Clearing the running flag lets the handler loop end.
			handler.setRuning(false);
		}
		boolean sent = false;
		try (Jedis jedis = TestSupport.redis()) {
			// lrange 0..-1 reads the whole list.
			for (String msg : jedis.lrange("apipc_yx_1", 0, -1)) {
				if (msg.contains("\"" + taskId + "\"") && msg.contains("\"deduct\"")) {
					sent = true;
					// A count of 0 makes lrem remove every copy equal to the message.
					jedis.lrem("apipc_yx_1", 0, msg);
				}
			}
		}
		assertTrue(sent);
		TestSupport.update("delete from sms_deduct_arrive where taskid=?", taskId);
	}
}
