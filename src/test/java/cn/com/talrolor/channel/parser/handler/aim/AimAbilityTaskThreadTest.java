/*
 * Runs the AIM ability filter task for each of two vendors and checks the split of five numbers.
 * The test inserts an aim_ability_filter row in state 0 and writes the numbers to a temp file. It
 * builds the task from that row id, using account and password from StubSupport.ACCOUNTS and a
 * template unique to the id. It runs the thread on the current thread, then waits for the vendor
 * request carrying that template. Finally it checks a subCode 0 answer, state 2, the counts 5/3/2
 * and the two output files. It deletes the output files, the row and the input file.
 */
package cn.com.talrolor.channel.parser.handler.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.talrolor.StubSupport;
import cn.com.talrolor.TestSupport;
import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.channel.dao.AimFilterDAO;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * AIM ability filter task: the numbers of the task file go to the vendor's filter API (stand-in), and
 * the answer splits them into the support / unSupport files recorded on the aim_ability_filter row.
 */
public class AimAbilityTaskThreadTest {
	/** In stubs/partner-numbers.txt the first three take AIM messages, the last two do not. */
	private static final List<String> SUPPORT = Arrays.asList("13800000001", "13800000003", "13300000008");
	/**
	 * Both lists keep the order of the input file, so the file comparisons below also check order.
	 */
	private static final List<String> UNSUPPORT = Arrays.asList("13800000002", "13300000006");

	@Test
	public void montnetsFilter() throws Exception {
		filterTask("MengWang", "montnets", "/aim/montnets/");
	}

	@Test
	public void yuexinFilter() throws Exception {
		filterTask("YueXin", "yuexin", "/aim/yuexin/");
	}

	private void filterTask(String type, String vendor, String path) throws Exception {
		// The nanosecond clock modulo 10^9 fits in an int and gives each run its own row id.
		int id = (int) (System.nanoTime() % 1000000000L);
		TestSupport.update("insert into aim_ability_filter(id, state) values(?, 0)", id);
		File numbers = File.createTempFile("aim_" + id, ".txt");
		Files.write(numbers.toPath(), Arrays.asList("13800000001", "13800000002", "13800000003", "13300000006", "13300000008"), StandardCharsets.UTF_8);
		AddAimAbilityTaskVO task = new AddAimAbilityTaskVO();
		task.setTaskId(id);
		task.setAimFactory(type);
		// Credentials are read as "aim.<vendor>.account" and "aim.<vendor>.password".
		task.setAimAccount(StubSupport.ACCOUNTS.getProperty("aim." + vendor + ".account"));
		task.setAimPassword(StubSupport.ACCOUNTS.getProperty("aim." + vendor + ".password"));
		task.setAimTemplate("tpl" + id);
		task.setFilterFile(numbers.getPath());

		try {
			// run() executes on this thread, so the row is already updated when it returns.
			new AimAbilityTaskThread(task, new AimFilterDAO()).run();

			// The request is matched on the template "tpl<id>", which no other run uses.
			JSONObject call = StubSupport.awaitRequest(path, r -> r.getString("body").contains("tpl" + id), 5000);
			assertNotNull(call);
			assertEquals(0, JSONObject.parseObject(call.getString("answer")).getIntValue("subCode"));
			Map<String, Object> row = TestSupport.rows("select * from aim_ability_filter where id=?", id).get(0);
			assertEquals(2, ((Number) row.get("state")).intValue());
			assertEquals(5L, ((Number) row.get("all_number")).longValue());
			assertEquals(3L, ((Number) row.get("support_num")).longValue());
			assertEquals(2L, ((Number) row.get("unsupport_num")).longValue());
			assertEquals(SUPPORT, Files.readAllLines(new File((String) row.get("support_file")).toPath()));
			assertEquals(UNSUPPORT, Files.readAllLines(new File((String) row.get("unsupport_file")).toPath()));
		} finally {
			// Only the two file columns are selected, so each value is either a path or null.
			for (Map<String, Object> row : TestSupport.rows("select support_file, unsupport_file from aim_ability_filter where id=?", id)) {
				for (Object f : row.values()) {
					if (f != null) {
						new File((String) f).delete();
					}
				}
			}
			TestSupport.update("delete from aim_ability_filter where id=?", id);
			numbers.delete();
		}
	}
}
