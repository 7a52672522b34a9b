package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * AIM filter tasks queued on aimFilterTask are taken off the list and run, here without any partner
 * call: an empty number file ends in state 2 with empty result files, an unreadable one in state 3.
 */
public class AimAbilityFilterHandlerTest {

	@Test
	public void queuedTasksRunToTheirFinalState() throws Exception {
		int done = ThreadLocalRandom.current().nextInt(100000000, 999999999), broken = done + 1;
		TestSupport.update("insert into aim_ability_filter(id, state) values(?, 0),(?, 0)", done, broken);
		File numbers = File.createTempFile("aim_" + done, ".txt");
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("aimFilterTask", task(done, numbers.getPath()), task(broken, numbers.getPath() + ".missing"));
		}
		// the handler's poller has no stop; it idles on the empty list for the rest of the run
		new AimAbilityFilterHandler().start();
		try {
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from aim_ability_filter where id in (?,?) and state in (2,3)", done, broken).size() == 2, 20000));
			Map<String, Object> row = TestSupport.rows("select * from aim_ability_filter where id=?", done).get(0);
			assertEquals(2, ((Number) row.get("state")).intValue());
			assertEquals(0L, ((Number) row.get("all_number")).longValue());
			assertEquals(0L, ((Number) row.get("support_num")).longValue());
			assertTrue(new File((String) row.get("support_file")).exists() && new File((String) row.get("unsupport_file")).exists());
			assertEquals(3, ((Number) TestSupport.rows("select state from aim_ability_filter where id=?", broken).get(0).get("state")).intValue());
		} finally {
			for (Map<String, Object> r : TestSupport.rows("select support_file, unsupport_file from aim_ability_filter where id in (?,?)", done, broken)) {
				for (Object f : r.values()) {
					if (f != null) {
						new File((String) f).delete();
					}
				}
			}
			TestSupport.update("delete from aim_ability_filter where id in (?,?)", done, broken);
			numbers.delete();
		}
	}

	private static String task(int id, String file) {
		return new JSONObject().fluentPut("taskId", id).fluentPut("type", "MengWang").fluentPut("account", "a").fluentPut("password", "p")
				.fluentPut("templateId", "t" + id).fluentPut("filePath", file).toJSONString();
	}
}
