/*
 * Runs one deduction history check end to end. It writes history_config, a History file dated
 * yesterday for channel hist and a Ready file dated an hour ago for channel ready, and clears the
 * last-run key so the check runs at once. After process() it checks that the Ready file is gone,
 * takes the alarm off alarm_log, and follows the record id in the alarm to the record row and its
 * alarm file. The finally block restores the config and deletes every file, row and key the run
 * made, even after a failed check.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The deduction history check: numbers that failed on a channel in the last historyDay days (History files) and now
 * succeeded on a channel under test within historyInterval hours (Ready files) are written to an alarm file, recorded in
 * channel_reduce_record and announced on alarm_log; the Ready files are removed.
 */
public class ChannelHistoryReduceHandlerTest {
	/**
	 * A fixed absolute path, so the test needs write access to /tmp/sms-run.
	 */
	private static final String DIR = "/tmp/sms-run/data/sync_file/reduce/";

	@Test
	public void numberFailedBeforeAndDeliveredNowRaisesAnAlarm() throws Exception {
		long n = ThreadLocalRandom.current().nextLong(100000L, 999999L);
		// mdn appears in both the History and Ready files. other appears only in History.
		String hist = "91" + n, ready = "92" + n, mdn = "1390" + n + "0", other = "1391" + n + "0";
		long day = 24 * 3600 * 1000L, hour = 3600 * 1000L;
		File config = new File(DIR + "history_config");
		byte[] oldConfig = TestSupport.read(config);
		// Named History_<yyyyMMdd of yesterday>_<channel>.txt, which falls within historyDay=2.
		String historyFile = DIR + "channelReduceError/History_" + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - day)) + "_" + hist + ".txt";
		// Named Ready_<yyyyMMddHH an hour ago>_<channel>.txt, which falls within historyInterval=2
		// hours.
		String readyFile = DIR + "channelReadySuccess/Ready_" + new SimpleDateFormat("yyyyMMddHH").format(new Date(System.currentTimeMillis() - hour)) + "_" + ready + ".txt";
		String prefix = "history check " + n + " id ";
		String alarm = null, alarmFile = null;
		Object recordId = null;
		try {
			// Deleting the marker makes process() read the new config instead of skipping it.
			new File(DIR + "history_config.done").delete();
			// One key=value per line. {tid} in historyAlarmContent is filled with the record id.
			write(config.getPath(), "historyTestFlag=1\nhistoryDay=2\nhistoryInterval=2\nhistoryChannelIds=" + hist + "\nreadyChannelIds=" + ready
					+ "\nhistoryAlarmContent=" + prefix + "{tid}\nemail=ops@sms.local\nphone=13800000000\nalarmType=1\n");
			// History lines read number, failing channel, fail time.
			write(historyFile, mdn + "," + hist + ",20260101100000\n" + other + "," + hist + ",20260101100000\n");
			// Ready lines are JSON objects with number, channel, task id and send time.
			write(readyFile, "{\"mdn\":\"" + mdn + "\",\"channelId\":\"" + ready + "\",\"taskId\":\"t" + n + "\",\"sendTime\":\"20260101110000\"}\n");
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("history_test_last_time"); // first check: runs at once
			}

			new ChannelHistoryReduceHandler().process();

			assertFalse(new File(readyFile).exists());
			try (Jedis jedis = TestSupport.redis()) {
				for (String m : jedis.lrange("alarm_log", 0, -1)) {
					if (m.contains(prefix)) {
						alarm = m;
						jedis.lrem("alarm_log", 0, m);
					}
				}
				assertTrue(jedis.get("history_test_last_time") != null);
			}
			assertTrue(alarm != null && alarm.contains("\"alarmMdn\":\"13800000000\""));
			// the alarm names the record that holds the alarm file
			recordId = Long.valueOf(JSONObject.parseObject(alarm).getString("alarmContent").substring(prefix.length()));
			List<Map<String, Object>> rec = TestSupport.rows("select error_phones from channel_reduce_record where id=? and type=2", recordId);
			assertTrue(((String) rec.get(0).get("error_phones")).startsWith("file:"));
			// Strips the five characters of "file:" to get the path.
			alarmFile = ((String) rec.get(0).get("error_phones")).substring(5);
			List<String> lines = Files.readAllLines(new File(alarmFile).toPath(), StandardCharsets.UTF_8);
			assertEquals(2, lines.size());
			// The columns are number, ready channel, history channel, task id, fail time and
			// success time.
			assertEquals(mdn + "," + ready + "," + hist + ",t" + n + ",20260101100000,20260101110000", lines.get(1));
		} finally {
			try (Jedis jedis = TestSupport.redis()) {
				jedis.del("history_test_last_time");
			}
			if (recordId != null) {
				TestSupport.update("delete from channel_reduce_record where id=?", recordId);
			}
			if (alarmFile != null) {
				new File(alarmFile).delete();
			}
			TestSupport.restore(config, oldConfig);
			new File(historyFile).delete();
			new File(readyFile).delete();
		}
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(path);
		// Creates the channelReduceError and channelReadySuccess directories if they are missing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
