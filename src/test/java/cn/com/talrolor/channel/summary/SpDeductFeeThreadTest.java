package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Summed charges from the check_sp_fee buckets move the SP balance and its day usage; refunds and money go back. */
public class SpDeductFeeThreadTest {

	private static long number(String sql, Object... args) {
		return ((Number) TestSupport.rows(sql, args).get(0).values().iterator().next()).longValue();
	}

	private static void spFile(String spId) throws Exception {
		File dir = new File(SystemMessage.getString("sync_file_path"), "sp");
		dir.mkdirs();
		Files.write(new File(dir, "sp_file").toPath(), ("spId=" + spId + "\tday_max_send=100\tmonth_max_send=0\n").getBytes(StandardCharsets.UTF_8));
		SpInfoHandler.getInstance().process();
	}

	@Test
	public void bucketDeductsBalanceAndAddsDayUsage() throws Exception {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
		String dayKey = "OPERATOR_DAY_SEND_" + sp + "__20240101";
		spFile(sp);
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num) values(?,1000)", sp);
		long pnow = System.currentTimeMillis() / 1000 / 30 * 30 - 600;
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("spcutfee_" + pnow, "operate_null_" + sp, "30");
			jedis.hset("spcutfee_" + pnow, "day,null," + dayKey + "," + sp, "30");
			jedis.hset("sp_deduct_fee_flag", String.valueOf(pnow), "0");
		}
		SpDeductFeeThread thread = new SpDeductFeeThread();
		thread.start();
		try {
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from sms_sp_user_charge where charge_key=?", dayKey).isEmpty(), 15000));
		} finally {
			thread.close();
		}
		assertEquals(970, number("select leftover_num from sms_sp_charge where sp_id=?", sp));
		assertEquals(30, number("select send_num from sms_sp_user_charge where charge_key=?", dayKey));

		// a refund of 10 adds it back to the balance and takes it off the day usage
		JSONObject refund = new JSONObject();
		refund.put("spId", Long.valueOf(sp));
		refund.put("userId", "");
		refund.put("allnumber", 10L);
		refund.put("operateType", "returnAmount");
		refund.put("daySendKey", dayKey);
		assertTrue(SpReturnFeeThread.updateSpCharge(refund));
		assertEquals(980, number("select leftover_num from sms_sp_charge where sp_id=?", sp));
		assertEquals(20, number("select send_num from sms_sp_user_charge where charge_key=?", dayKey));
		TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
		TestSupport.update("delete from sms_sp_user_charge where sp_id=?", sp);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.del("CHARGE_LEFTOVER_" + sp);
		}
	}

	@Test
	public void moneyIsChargedInTenThousandths() {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", sp);
		JSONObject charge = new JSONObject();
		charge.put("spId", Long.valueOf(sp));
		charge.put("allnumber", 25000L);
		assertTrue(SpReturnMoneyThread.updateSpMoney(charge));
		assertEquals(0, new BigDecimal("97.5").compareTo((BigDecimal) TestSupport.rows("select money from sms_sp_money where spid=?", sp).get(0).get("money")));
		TestSupport.update("delete from sms_sp_money where spid=?", sp);
	}
}
