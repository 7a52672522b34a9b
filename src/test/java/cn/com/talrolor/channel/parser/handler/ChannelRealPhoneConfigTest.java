/*
 * Inserts one channel with is_real_phone '1' and one with null, reloads the real-phone map, and
 * checks that the null flag is read as "0". The ids never collide: on lies in 200000–249998 and
 * unset is 50000 higher. Both rows are deleted in finally.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.TestSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** Real-phone channels: the per-channel flag is loaded, an unset flag reads as "0". */
public class ChannelRealPhoneConfigTest {

	@Test
	public void channelFlagsAreLoaded() {
		int on = ThreadLocalRandom.current().nextInt(200000, 249999);
		int unset = on + 50000;
		TestSupport.update("insert into sms_send_channel_info(id, is_real_phone) values(?, '1')", on);
		TestSupport.update("insert into sms_send_channel_info(id, is_real_phone) values(?, null)", unset);
		try {
			new ChannelRealPhoneConfig().process();
			assertEquals("1", ChannelRealPhoneConfig.getRealPhoneMap().get(String.valueOf(on)));
			assertEquals("0", ChannelRealPhoneConfig.getRealPhoneMap().get(String.valueOf(unset)));
		} finally {
			TestSupport.update("delete from sms_send_channel_info where id in (?,?)", on, unset);
		}
	}
}
