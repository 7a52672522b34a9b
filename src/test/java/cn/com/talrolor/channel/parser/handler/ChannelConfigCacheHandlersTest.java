package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class ChannelConfigCacheHandlersTest {

	static void write(String dir, String name, String text) throws Exception {
		File d = new File(SystemMessage.getString("sync_file_path"), dir);
		d.mkdirs();
		new File(d, name + ".done").delete();
		Files.write(new File(d, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void channelLimitsLoadFromTheSyncFileAndGetInstanceLeavesStartingToTheCaller() throws Exception {
		write("channelLimit", "channelLimit", "{\"channelId\":\"31\",\"wordnumber\":\"70\",\"newChannelid\":\"g5\"}\n"
				+ "{\"channelId\":\"32\",\"wordnumber\":\"140\",\"newChannelid\":\"33\"}\n");
		ChanelLimitHandler handler = ChanelLimitHandler.getInstance();
		assertFalse(handler.isAlive());
		handler.process();
		assertEquals("70", handler.getParams().get("31").get("wordnumber"));
		assertEquals("g5", handler.getParams().get("31").get("newChannelid"));
		assertEquals("33", handler.getParams().get("32").get("newChannelid"));
	}

	@Test
	public void channelAccessNumbersLoadFromTheSyncFileAndGetInstanceStartsThePoller() throws Exception {
		write("channel_accessnum", "channel_accessnum", "41,1069041\n42,1069042\n");
		ChannelAccessNumHandler handler = ChannelAccessNumHandler.getInstance();
		assertTrue(handler.isAlive());
		handler.process();
		Field f = ChannelAccessNumHandler.class.getDeclaredField("accessNum");
		f.setAccessible(true);
		Map<?, ?> accessNum = (Map<?, ?>) f.get(null);
		assertEquals("1069041", accessNum.get("41"));
		assertEquals("1069042", accessNum.get("42"));
	}
}
