/*
 * Checks that PhonePoolThread loads into its static phonepools map only the phones of pool groups
 * with data_type 1, each mapped to its city. Two groups share a name, one with data_type 1 and one
 * with data_type 2, and each holds one phone. After the thread starts, the first phone must map to
 * 杭州 and the second must be absent.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.util.Map;

import org.junit.Test;

public class PhonePoolThreadTest {

	@Test
	public void passFillsPhonePoolsFromPoolGroupsOfDataTypeOne() {
		// The nanoTime-based suffix makes the phone unique per run; appending 9 gives a second
		// number that differs from the first.
		String phone = "1069" + System.nanoTime() % 100000000L;
		String other = phone + "9";
		String name = "pool" + phone;
		TestSupport.update("insert into sms_phonepool_group(name,city,data_type) values(?,'杭州',1),(?,'宁波',2)", name, name);
		// Both groups share a name, so each id is looked up by name together with data_type.
		long gid = ((Number) TestSupport.rows("select id from sms_phonepool_group where name=? and data_type=1", name).get(0).get("id")).longValue();
		long gid2 = ((Number) TestSupport.rows("select id from sms_phonepool_group where name=? and data_type=2", name).get(0).get("id")).longValue();
		TestSupport.update("insert into sms_phonepool(city,gid,phone,updatetime) values('杭州',?,?,now())", gid, phone);
		TestSupport.update("insert into sms_phonepool(city,gid,phone,updatetime) values('宁波',?,?,now())", gid2, other);

		PhonePoolThread t = new PhonePoolThread();
		t.start();
		try {
			// phonepools is static, so it is polled on the class until the load has put the phone
			// in.
			assertTrue(TestSupport.await(() -> PhonePoolThread.phonepools.containsKey(phone), 10000));
			Map<String, String> pools = PhonePoolThread.phonepools;
			assertEquals("杭州", pools.get(phone));
			assertNull(pools.get(other));
		} finally {
			t.close();
			// Pool rows are deleted before their groups, using the ids read above.
			TestSupport.update("delete from sms_phonepool where gid in (?,?)", gid, gid2);
			TestSupport.update("delete from sms_phonepool_group where name=?", name);
		}
	}
}
