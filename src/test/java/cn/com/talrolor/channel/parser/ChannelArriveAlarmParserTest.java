/*
 * Seeds one enabled and one disabled alarm_channel_arrive row plus a recipient row, runs init on a
 * ChannelArriveAlarmParser, and reads the static config map keyed by channel id as a string.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.TestSupport;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** Channel arrive alarm config: enabled channels with their recipients, null settings defaulted. */
public class ChannelArriveAlarmParserTest {

	@Test
	public void enabledChannelConfigIsLoadedWithRecipientsAndDefaults() {
		int on = ThreadLocalRandom.current().nextInt(300000, 349999);
		// Adding 50000 puts the disabled id in [350000, 399999], so it never equals the enabled
		// one.
		int off = on + 50000;
		TestSupport.update("insert into alarm_channel_arrive(channelid, alarm_flag, alarm_type, arrive_succ_rate, arrive_succ_ratetime) values(?,1,'1,2',80,10)", on);
		// alarm_flag 0 must keep this channel out of the map.
		TestSupport.update("insert into alarm_channel_arrive(channelid, alarm_flag) values(?,0)", off);
		TestSupport.update("insert into channel_alarm_config(channelid, phone, email) values(?,'13800000000','a@b.c')", on);
		try {
			new ChannelArriveAlarmParser().init();
			Map<String, Map<String, String>> config = ChannelArriveAlarmParser.getChannelAlarmConfigMap();
			Map<String, String> row = config.get(String.valueOf(on));
			assertEquals("1,2", row.get("alarm_type"));
			assertEquals("80", row.get("arrive_succ_rate"));
			assertEquals("10", row.get("arrive_succ_ratetime"));
			// submit_succ_rate and delay_time were left null in the row; the map must hold the
			// defaults '0' and '5'.
			assertEquals("0", row.get("submit_succ_rate"));
			assertEquals("5", row.get("delay_time"));
			// phone and email are merged in from channel_alarm_config.
			assertEquals("13800000000", row.get("phone"));
			assertEquals("a@b.c", row.get("email"));
			assertNull(config.get(String.valueOf(off)));
		} finally {
			TestSupport.update("delete from alarm_channel_arrive where channelid in (?,?)", on, off);
			TestSupport.update("delete from channel_alarm_config where channelid=?", on);
		}
	}
}
