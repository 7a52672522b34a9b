/*
 * Covers MmsFailAgainUtil: charging MMS against the Redis balance key "CHARGE_LEFTOVER_MMS_<sp>",
 * and reading a channel's protocol type from mms_send_channel_info. Both tests remove what they
 * create in a finally block.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.TestSupport;

import java.time.LocalDate;

import org.junit.Test;

public class MmsFailAgainUtilTest {

	private static final String TODAY = LocalDate.now().toString();

	@Test
	public void chargeDeductsMmsBalanceOrRestoresIt() {
		String spId = String.valueOf(900000 + (System.nanoTime() % 90000));
		String key = "CHARGE_LEFTOVER_MMS_" + spId;
		try {
			// There is no balance key yet, so the charge returns 1 and nothing is deducted.
			assertEquals(1, MmsFailAgainUtil.chargeValidMms(spId, 1, "", "0", "0", TODAY));
			JedisUtil.set(key, "10");
			// With a balance of 10, a charge of 4 returns 0 and leaves 6.
			assertEquals(0, MmsFailAgainUtil.chargeValidMms(spId, 4, "", "0", "0", TODAY));
			assertEquals("6", JedisUtil.get(key));
			// A charge of 7 is more than the remaining 6, so it returns 1 and the balance stays at
			// 6.
			assertEquals(1, MmsFailAgainUtil.chargeValidMms(spId, 7, "", "0", "0", TODAY));
			assertEquals("6", JedisUtil.get(key));
		} finally {
			JedisUtil.del(key);
		}
	}

	@Test
	public void channelTypeIsTheChannelsProtocolType() {
		int id = 700000 + (int) (System.nanoTime() % 90000);
		TestSupport.update("insert into mms_send_channel_info (id, status, protocol_type) values (?, 1, 20)", id);
		try {
			// protocol_type comes back as the string "20". The next id has no row and gives null.
			assertEquals("20", MmsFailAgainUtil.getMmsChannelType(String.valueOf(id)));
			assertNull(MmsFailAgainUtil.getMmsChannelType(String.valueOf(id + 1)));
		} finally {
			TestSupport.update("delete from mms_send_channel_info where id = ?", id);
		}
	}
}
