/*
 * Overwrites a sync file with fixture data, calls process() to reload the handler's cache, and
 * checks the loaded values. The original bytes are then restored and process() runs again so the
 * cache holds normal data for other tests. The tests also check that
 * ChanelLimitHandler.getInstance returns a thread that has not been started, while
 * ChannelAccessNumHandler.getInstance returns one already running.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class ChannelConfigCacheHandlersTest {

	/** The sync file dir/name, without a .done marker (reread on every pass). */
	static File file(String dir, String name) {
		// The file lives under sync_file_path/<dir>. Deleting the .done marker makes the next pass
		// read the file again.
		File d = new File(SystemMessage.getString("sync_file_path"), dir);
		d.mkdirs();
		new File(d, name + ".done").delete();
		return new File(d, name);
	}

	@Test
	public void channelLimitsLoadFromTheSyncFileAndGetInstanceLeavesStartingToTheCaller() throws Exception {
		File file = file("channelLimit", "channelLimit");
		// The original bytes are kept so the finally block can put them back.
		byte[] old = TestSupport.read(file);
		// One JSON object per line, keyed in the cache by channelId.
		Files.write(file.toPath(), ("{\"channelId\":\"31\",\"wordnumber\":\"70\",\"newChannelid\":\"g5\"}\n"
				+ "{\"channelId\":\"32\",\"wordnumber\":\"140\",\"newChannelid\":\"33\"}\n").getBytes(StandardCharsets.UTF_8));
		ChanelLimitHandler handler = ChanelLimitHandler.getInstance();
		try {
			assertFalse(handler.isAlive());
			handler.process();
			assertEquals("70", handler.getParams().get("31").get("wordnumber"));
			assertEquals("g5", handler.getParams().get("31").get("newChannelid"));
			assertEquals("33", handler.getParams().get("32").get("newChannelid"));
		} finally {
			TestSupport.restore(file, old);
			handler.process();
		}
	}

	@Test
	public void channelAccessNumbersLoadFromTheSyncFileAndGetInstanceStartsThePoller() throws Exception {
		File file = file("channel_accessnum", "channel_accessnum");
		byte[] old = TestSupport.read(file);
		// Each line is channel id, a comma, and access number.
		Files.write(file.toPath(), "41,1069041\n42,1069042\n".getBytes(StandardCharsets.UTF_8));
		ChannelAccessNumHandler handler = ChannelAccessNumHandler.getInstance();
		try {
			assertTrue(handler.isAlive());
			handler.process();
			// accessNum is a private static field, so it is read by reflection with f.get(null).
			Field f = ChannelAccessNumHandler.class.getDeclaredField("accessNum");
			f.setAccessible(true);
			Map<?, ?> accessNum = (Map<?, ?>) f.get(null);
			assertEquals("1069041", accessNum.get("41"));
			assertEquals("1069042", accessNum.get("42"));
		} finally {
			TestSupport.restore(file, old);
			handler.process();
		}
	}
}
