/*
 * Checks that the SP loss-alarm thread logs an alarm for an SP whose day is unprofitable once
 * black-check cost is counted. The test seeds one alarm config row, the SP name, two channel price
 * rows, a priced blacklist group and a black-number count. It then starts the thread and polls
 * ALARM_LOG for up to 15 seconds for exactly one matching alarm. The thread is stopped and every
 * seeded row is removed in the finally block, even if the wait fails.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** Loss alarm: an SP whose income minus cost minus black-check cost is below the profit threshold is alarmed. */
public class SpLossAlarmThreadTest {

	@Test
	public void spLosingThroughBlackCheckCostIsAlarmedByName() throws Exception {
		// The random SP id keeps rows from parallel or earlier runs apart, and it also makes the
		// name and the alarm text unique.
		int sp = ThreadLocalRandom.current().nextInt(600000, 699999);
		String name = "loss" + sp;
		TestSupport.update("delete from sms_sp_loss_alarm");
		// evening window 12..12 wraps the whole day, morning 0..0 is invalid: always inside a window
		TestSupport.update("insert into sms_sp_loss_alarm(scan_time, morning_start, morning_end, evening_start, evening_end, "
				+ "evening_max_count, alarm_type, mdn, gross_profit) values(30,'0','0','12','12',1,'3','13800000000',0)");
		TestSupport.update("insert into sms_sp_info(id, sp_name) values(?, ?)", sp, name);
		// Income is 100000 + 50000 = 150000 and cost is 60000 + 40000 = 100000 across both
		// channels. With 3 black numbers at price 20000, the profit is 150000 - 100000 - 60000 =
		// -10000, which is below the gross_profit threshold of 0.
		TestSupport.update("insert into price_record(spid, channelid, stat_time, income, cost) values(?,1,curdate(),100000,60000)", sp);
		TestSupport.update("insert into price_record(spid, channelid, stat_time, income, cost) values(?,2,curdate(),50000,40000)", sp);
		TestSupport.update("insert into blacklist_group(blacklist_group_name, price) values(?, 20000)", name);
		// The group id is generated by the database, so it is read back by name and then used both
		// for the summary row and for cleanup.
		Object group = TestSupport.rows("select id from blacklist_group where blacklist_group_name=?", name).get(0).get("id");
		TestSupport.update("insert into black_phone_summary(spid, black_num, black_type_id, stat_time) values(?,3,?,curdate())", sp, group);

		SpLossAlarmThread thread = new SpLossAlarmThread();
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows(
					"select 1 from ALARM_LOG where ALARM_TYPE='13' and ALARM_OBJECT_TYPE='3' and ALARM_CONTENT like ?",
					"%" + sp + ":" + name + "%").size() == 1, 15000));
		} finally {
			// close() is called before interrupt() so the loop sees that it should stop, and the
			// interrupt wakes any sleep. join() bounds the wait to 5 seconds.
			thread.close();
			thread.interrupt();
			thread.join(5000);
			TestSupport.update("delete from sms_sp_loss_alarm");
			TestSupport.update("delete from price_record where spid=?", sp);
			TestSupport.update("delete from black_phone_summary where spid=?", sp);
			TestSupport.update("delete from blacklist_group where id=?", group);
			TestSupport.update("delete from sms_sp_info where id=?", sp);
			// The alarm content carries "sp:name", which is the same pattern the assertion waited
			// on.
			TestSupport.update("delete from ALARM_LOG where ALARM_TYPE='13' and ALARM_CONTENT like ?", "%" + sp + ":" + name + "%");
		}
	}
}
