/*
 * Inserts an SP and an auto-switch config for one of its channels, then fills per-second Redis
 * counters around the current time. It loads the config with refreshTheadPool, runs the resulting
 * handler three times, and checks the two switch records, the single linked fault summary and the
 * rendered alarm_log message.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Auto channel switch: config is loaded into handlers, a low submit rate records a fault and switch records. */
public class SpSmsAlarmAutoSwitchTest {

	@Test
	public void lowSubmitRateWritesFaultSummaryLinkedToSwitchRecords() {
		long sp = ThreadLocalRandom.current().nextLong(800000, 899999);
		// The old channel is the last five digits of the SP id; 812345 gives 12345.
		String oldChannel = String.valueOf(sp % 100000);
		TestSupport.update("insert into sms_sp_info(id, sp_name) values(?, ?)", sp, "sp" + sp);
		// Threshold 90 with new channels 11 and 12. The {submitPercent} placeholder is expected to
		// be rendered as 10% in the alarm text.
		TestSupport.update("insert into sp_auto_switch_config(sp_id, old_channel_id, yd_channel_id, lt_channel_id, "
				+ "submit_succ_rate, submit_succ_rate_time, trigger_cycle, alarm_type, alarm_content, phone, over_flag, alarm_flag) "
				+ "values(?,?,'11','12',90,3,1,'3','switch {submitPercent}','13800000000',1,1)", sp, oldChannel);
		// The handler map is keyed sp-channel, while the counter keys use sp_channel.
		String key = sp + "-" + oldChannel;
		String counter = sp + "_" + oldChannel;
		List<String> keys = new ArrayList<String>();
		try (Jedis jedis = TestSupport.redis()) {
			FastDateFormat f = FastDateFormat.getInstance("yyyyMMddHHmmss");
			long now = System.currentTimeMillis();
			// One ss key and one sf key per second, from 10 s before to 30 s after now, each
			// living 120 s. The values 1 and 9 give 1 out of 10, which matches the rate of 10
			// asserted below.
			for (int s = -10; s <= 30; s++) {
				String t = f.format(new Date(now + s * 1000L));
				keys.add("ce_sp_ss_" + counter + "_" + t);
				keys.add("ce_sp_sf_" + counter + "_" + t);
				jedis.setex("ce_sp_ss_" + counter + "_" + t, 120, "1");
				jedis.setex("ce_sp_sf_" + counter + "_" + t, 120, "9");
			}
		}
		try {
			new SpSmsAlarmAutoSwitchParser().refreshTheadPool();
			SpSmsAlarmAutoSwitchHandler handler = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap().get(key);
			assertNotNull(handler);
			assertEquals(1, handler.getAutoSwitchConfigEntity().getOverFlag().intValue());
			assertEquals("sp" + sp, handler.getAutoSwitchConfigEntity().getSpName());
			// Three exec calls in all; one fault summary and two switch records are expected.
			for (int i = 0; i < 3; i++) {
				handler.exec();
			}
		} finally {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del(keys.toArray(new String[0]));
			}
			TestSupport.update("delete from sp_auto_switch_config where sp_id=?", sp);
		}

		List<Map<String, Object>> records = TestSupport.rows(
				"select id, new_channel, operators, submit_success_rate from sp_auto_switch_record where sp_id=? and old_channel=? order by operators",
				sp, oldChannel);
		assertEquals(2, records.size());
		// Ordered by operators, the record for channel 12 comes first.
		assertEquals("12", records.get(0).get("new_channel"));
		assertEquals("11", records.get(1).get("new_channel"));
		assertEquals("10", records.get(0).get("submit_success_rate"));
		List<Map<String, Object>> faults = TestSupport.rows(
				"select alarm_type, submit_rate, record_id from sp_fault_summary where sp_id=?", sp);
		assertEquals(1, faults.size());
		assertEquals("submit", faults.get(0).get("alarm_type"));
		assertEquals("10", faults.get(0).get("submit_rate"));
		List<String> ids = new ArrayList<String>();
		ids.add(String.valueOf(records.get(0).get("id")));
		ids.add(String.valueOf(records.get(1).get("id")));
		// The ids are sorted numerically, since a string sort would put 10 before 9. record_id is
		// expected to be them in ascending order, joined by commas.
		java.util.Collections.sort(ids, (a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
		assertEquals(StringUtils.join(ids, ","), faults.get(0).get("record_id"));
		try (Jedis jedis = TestSupport.redis()) {
			boolean found = false;
			for (String m : jedis.lrange("alarm_log", 0, -1)) {
				// The alarm text must show the rendered rate, and matching entries are removed
				// from alarm_log.
				if (m.contains("switch 10%")) {
					jedis.lrem("alarm_log", 0, m);
					found = true;
				}
			}
			assertTrue(found);
		}
		TestSupport.update("delete from sp_fault_summary where sp_id=?", sp);
		TestSupport.update("delete from sp_auto_switch_record where sp_id=?", sp);
		TestSupport.update("delete from sms_sp_info where id=?", sp);
	}
}
