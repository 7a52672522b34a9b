/*
 * Checks one PaDayCountCron.process run against yesterday's Redis hashes: a black_<day>_<groupId>
 * field keyed by sp must become a black_phone_summary row with the hash gone, and a
 * mdn_ip_summary_<day> field <sp>_<model> must become a mdn_ip_check_summary row with the field
 * gone. A blacklist_group row is inserted first because the hash key carries its generated id. The
 * finally block deletes the group, both kinds of summary row and the Redis entries even when an
 * assertion failed.
 */
package cn.com.talrolor.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.talrolor.TestSupport;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class PaDayCountCronTest {

	/** Blacklist counts per group (BlackNumDao) and model-type checks (MdnIpCheckSummaryDao) move from Redis to rows. */
	@Test
	public void dailyBlackAndMdnIpHashesBecomeRowsAndAreDeleted() {
		// Yesterday as yyyyMMdd, e.g. 20240101 when run on 2 January, since 24 * 3600000 ms is one
		// day.
		String day = FastDateFormat.getInstance("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24 * 3600000L));
		// A six-digit sp from 700000 to 799998 keeps these rows apart from other spids.
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		String group = "test-group-" + sp;
		TestSupport.update("insert into blacklist_group(blacklist_group_name, status) values(?, 1)", group);
		// The generated id is read back by the unique group name; it is both the type in the hash
		// key and the expected black_type_id.
		String type = String.valueOf(TestSupport.rows("select id from blacklist_group where blacklist_group_name=?", group).get(0).get("id"));
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("black_" + day + "_" + type, sp, "3");
			// The field name joins sp and model type with an underscore; iphone is expected back
			// in model_type.
			jedis.hset("mdn_ip_summary_" + day, sp + "_iphone", "5");
		}
		try {
			new PaDayCountCron().process();
			List<Map<String, Object>> black = TestSupport.rows("select black_num, black_type_id, date_format(stat_time,'%Y%m%d') d "
					+ "from black_phone_summary where spid=?", sp);
			assertEquals(1, black.size());
			// One joined string, e.g. 3,42,20240101, checks count, group id and day in a single
			// assertion.
			assertEquals("3," + type + "," + day, black.get(0).get("black_num") + "," + black.get(0).get("black_type_id") + "," + black.get(0).get("d"));
			List<Map<String, Object>> mdnIp = TestSupport.rows("select num, model_type, date_format(create_time,'%Y%m%d') d "
					+ "from mdn_ip_check_summary where spid=?", sp);
			assertEquals(1, mdnIp.size());
			assertEquals("5,iphone," + day, mdnIp.get(0).get("num") + "," + mdnIp.get(0).get("model_type") + "," + mdnIp.get(0).get("d"));
			try (Jedis jedis = TestSupport.redis()) {
				// The whole black hash must be gone, but only this field is checked in
				// mdn_ip_summary, since that day's hash may hold other spids.
				assertFalse(jedis.exists("black_" + day + "_" + type));
				assertFalse(jedis.hexists("mdn_ip_summary_" + day, sp + "_iphone"));
			}
		} finally {
			TestSupport.update("delete from blacklist_group where blacklist_group_name=?", group);
			TestSupport.update("delete from black_phone_summary where spid=?", sp);
			TestSupport.update("delete from mdn_ip_check_summary where spid=?", sp);
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("black_" + day + "_" + type);
				jedis.hdel("mdn_ip_summary_" + day, sp + "_iphone");
			}
		}
	}
}
