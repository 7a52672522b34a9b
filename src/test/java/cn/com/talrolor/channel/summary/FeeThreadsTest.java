/*
 * Tests the Redis-bucket fee threads. Each pass writes hash buckets that map a field (an SP, or
 * SP_user) to an amount, marks the bucket time in a flag hash, and runs one thread until its
 * effect shows. The test then checks balances in sms_sp_charge, sms_sp_money and sms_sp_user_info,
 * the CHARGE_LEFTOVER and MONEY_LEFTOVER keys, and the return-fee rows. FeeDayReturnThreadsTest
 * shares the static helpers here, and every bucket uses PNOW, one fixed time for the whole run.
 */
package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Refund / deduction buckets move balances (DB and Redis) and write return-fee rows, one pass each. */
public class FeeThreadsTest {

	/**
	 * Epoch seconds rounded down to a multiple of 30 and moved 600 s back, used as the bucket
	 * time; e.g. 1000 s gives 990 and then 390.
	 */
	static final long PNOW = System.currentTimeMillis() / 1000 / 30 * 30 - 600;

	static String id() {
		// A random six-digit id, used for both SP and user ids.
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	static long num(String sql, Object... args) {
		// Returns the first row's first map entry as a long; every query here selects a single
		// column, so that entry is the column.
		return ((Number) TestSupport.rows(sql, args).get(0).values().iterator().next()).longValue();
	}

	static BigDecimal dec(String sql, Object... args) {
		return (BigDecimal) TestSupport.rows(sql, args).get(0).values().iterator().next();
	}

	static String redisGet(String key) {
		try (Jedis jedis = TestSupport.redis()) {
			return jedis.get(key);
		}
	}

	static void del(String... keys) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.del(keys);
		}
	}

	/** Adds these lines (tab-separated key=value) to the shared sp_file, keeping other SPs' lines, and reloads it. */
	static void spFile(String... lines) throws Exception {
		List<String> spIds = new ArrayList<String>();
		for (String line : lines) {
			// Each line must start with spId=<id> before its first tab; the id is cut out so that
			// older lines of the same SP get replaced.
			spIds.add(line.split("\t")[0].substring("spId=".length()));
		}
		List<String> all = otherSpLines(spIds);
		all.addAll(Arrays.asList(lines));
		Files.write(spPath().toPath(), all, StandardCharsets.UTF_8);
		// Reloads SpInfoHandler so the threads see the new lines.
		SpInfoHandler.getInstance().process();
	}

	/** Takes these SPs' lines out of the shared sp_file again. */
	static void dropSpLines(String... spIds) throws Exception {
		Files.write(spPath().toPath(), otherSpLines(Arrays.asList(spIds)), StandardCharsets.UTF_8);
		SpInfoHandler.getInstance().process();
	}

	private static File spPath() {
		File file = new File(SystemMessage.getString("sync_file_path") + File.separator + "sp", "sp_file");
		file.getParentFile().mkdirs();
		return file;
	}

	private static List<String> otherSpLines(List<String> spIds) throws Exception {
		List<String> kept = new ArrayList<String>();
		if (spPath().exists()) {
			for (String old : Files.readAllLines(spPath().toPath(), StandardCharsets.UTF_8)) {
				boolean mine = false;
				for (String spId : spIds) {
					// Requiring the tab, or a whole-line match, keeps spId=12 from also taking the
					// line of spId=123.
					mine |= old.startsWith("spId=" + spId + "\t") || old.equals("spId=" + spId);
				}
				if (!mine) {
					kept.add(old);
				}
			}
		}
		return kept;
	}

	static void pass(HookThread thread, String flag, BooleanSupplier done, String... bucketFieldValue) {
		try (Jedis jedis = TestSupport.redis()) {
			for (int i = 0; i < bucketFieldValue.length; i += 3) {
				// Arguments come in triples of bucket key, field and value; e.g. rfee_<PNOW>,
				// <sp>, "7" sets one field.
				jedis.hset(bucketFieldValue[i], bucketFieldValue[i + 1], bucketFieldValue[i + 2]);
			}
			// The flag field for PNOW is written with value "0" only after every bucket field is
			// in place.
			jedis.hset(flag, String.valueOf(PNOW), "0");
		}
		thread.start();
		try {
			assertTrue(TestSupport.await(done, 15000));
		} finally {
			thread.close();
		}
	}

	@Test
	public void returnFeeRefundsMainAndSubAccountAndRecordsTheReturn() {
		String sp = id();
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num) values(?,100)", sp);
		TestSupport.update("insert into sms_sp_user_info(sp_id,sms_money) values(?,10)", sp);
		String uid = TestSupport.rows("select id from sms_sp_user_info where sp_id=?", sp).get(0).get("id").toString();
		String bucket = "rfee_" + PNOW;
		// The bucket refunds 7 to the main account and 3 to the sub-account <sp>_<uid>.
		pass(new SpReturnFeeThread(), "sp_return_fee_flag",
				() -> TestSupport.rows("select 1 from sms_sp_return_fee_sub_account where SP_ID=?", sp).size() == 1
						&& TestSupport.rows("select 1 from sms_sp_return_fee where SP_ID=?", sp).size() == 1,
				bucket, sp, "7", bucket, sp + "_" + uid, "3");
		// Balances grow by the bucket amounts (100 + 7 and 10 + 3), while the Redis keys hold only
		// the refunded amounts.
		assertEquals(107, num("select leftover_num from sms_sp_charge where sp_id=?", sp));
		assertEquals(0, new BigDecimal(13).compareTo(dec("select sms_money from sms_sp_user_info where sp_id=?", sp)));
		assertEquals("7", redisGet("CHARGE_LEFTOVER_" + sp));
		assertEquals("3", redisGet("CHARGE_LEFTOVER_" + sp + "_" + uid));
		Map<String, Object> row = TestSupport.rows("select ALLNUMBER,BILLING_MODE,status from sms_sp_return_fee where SP_ID=?", sp).get(0);
		// The main row records 7 items with billing mode 1 and status 1; the sub-account row is
		// also marked 1.
		assertEquals("7/1/1", row.get("ALLNUMBER") + "/" + row.get("BILLING_MODE") + "/" + row.get("status"));
		assertEquals(3, num("select ALLNUMBER from sms_sp_return_fee_sub_account where SP_ID=? and USER_ID=? and STATUS=1", sp, uid));
		TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
		TestSupport.update("delete from sms_sp_user_info where sp_id=?", sp);
		TestSupport.update("delete from sms_sp_return_fee where SP_ID=?", sp);
		TestSupport.update("delete from sms_sp_return_fee_sub_account where SP_ID=?", sp);
		del("CHARGE_LEFTOVER_" + sp, "CHARGE_LEFTOVER_" + sp + "_" + uid);
	}

	@Test
	public void mmsReturnFeeRefundsMmsBalances() {
		String sp = id();
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num,mms_leftover_num) values(?,100,50)", sp);
		TestSupport.update("insert into sms_sp_user_info(sp_id,mms_money) values(?,1)", sp);
		String uid = TestSupport.rows("select id from sms_sp_user_info where sp_id=?", sp).get(0).get("id").toString();
		String bucket = "rfee_mms_" + PNOW;
		// Done when both MMS Redis keys exist, since the main and sub-account refunds are written
		// separately.
		pass(new SpMmsReturnFeeThread(), "sp_mms_return_fee_flag", () -> redisGet("CHARGE_LEFTOVER_MMS_" + sp + "_" + uid) != null
				&& redisGet("CHARGE_LEFTOVER_MMS_" + sp) != null, bucket, sp, "4", bucket, sp + "_" + uid, "2");
		assertEquals(54, num("select mms_leftover_num from sms_sp_charge where sp_id=?", sp));
		// The SMS count stays at 100 because the MMS pass changes only MMS balances.
		assertEquals(100, num("select leftover_num from sms_sp_charge where sp_id=?", sp));
		assertEquals(0, new BigDecimal(3).compareTo(dec("select mms_money from sms_sp_user_info where sp_id=?", sp)));
		assertEquals("4", redisGet("CHARGE_LEFTOVER_MMS_" + sp));
		TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
		TestSupport.update("delete from sms_sp_user_info where sp_id=?", sp);
		del("CHARGE_LEFTOVER_MMS_" + sp, "CHARGE_LEFTOVER_MMS_" + sp + "_" + uid);
	}

	@Test
	public void returnMoneyRefundsInTenThousandthsAndSkipsInterReturnSps() throws Exception {
		String sp = id();
		String inter = id();
		String big = id();
		// return_fee_type 1 marks the SP that the money pass must leave alone.
		spFile("spId=" + sp + "\treturn_fee_type=0", "spId=" + inter + "\treturn_fee_type=1", "spId=" + big + "\treturn_fee_type=0");
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", sp);
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", inter);
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", big);
		String bucket = "rmoney_" + PNOW;
		pass(new SpReturnMoneyThread(), "sp_return_money_flag",
				() -> TestSupport.rows("select 1 from sms_sp_return_fee where SP_ID in (?,?)", sp, big).size() == 2,
				bucket, sp, "25000", bucket, inter, "25000", bucket, big, "123456789");
		// Amounts are in ten-thousandths, so 25000 is 2.5 and 100 becomes 102.5; 123456789 is
		// 12345.6789, so big ends at 12445.6789.
		assertEquals(0, new BigDecimal("102.5").compareTo(dec("select money from sms_sp_money where spid=?", sp)));
		// nine significant digits are refunded exactly
		assertEquals(0, new BigDecimal("12445.6789").compareTo(dec("select money from sms_sp_money where spid=?", big)));
		assertEquals("25000", redisGet("MONEY_LEFTOVER_" + sp));
		// The return row stores billing mode 2 and the raw amount 25000.
		assertEquals(2, num("select BILLING_MODE from sms_sp_return_fee where SP_ID=?", sp));
		assertEquals(25000, num("select MONEY from sms_sp_return_fee where SP_ID=?", sp));
		// the SP with return_fee_type=1 is left alone
		assertEquals(0, new BigDecimal(100).compareTo(dec("select money from sms_sp_money where spid=?", inter)));
		assertEquals(null, redisGet("MONEY_LEFTOVER_" + inter));
		assertTrue(TestSupport.rows("select 1 from sms_sp_return_fee where SP_ID=?", inter).isEmpty());
		TestSupport.update("delete from sms_sp_money where spid in (?,?,?)", sp, inter, big);
		TestSupport.update("delete from sms_sp_return_fee where SP_ID in (?,?)", sp, big);
		del("MONEY_LEFTOVER_" + sp, "MONEY_LEFTOVER_" + big);
		dropSpLines(sp, inter, big);
	}

	@Test
	public void deductMoneyTakesOperateEntriesOffTheBalance() {
		String sp = id();
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", sp);
		String bucket = "spcutmoney_" + PNOW;
		// The wait expects exactly 99.5, which is 100 less 5000 ten-thousandths from the operate_
		// entry; the other_ entry of 9999 would leave a different balance.
		pass(new SpDeductMoneyThread(), "sp_deduct_money_flag",
				() -> new BigDecimal("99.5").compareTo(dec("select money from sms_sp_money where spid=?", sp)) == 0,
				bucket, "operate_null_" + sp, "5000", bucket, "other_" + sp, "9999");
		TestSupport.update("delete from sms_sp_money where spid=?", sp);
	}

	@Test
	public void delayReturnWritesPendingRowsAndMergesSameDayEntries() {
		String sp = id();
		String uid = id();
		// A bucket 30 s older than PNOW, with its own flag entry.
		long older = PNOW - 30;
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("delay_rfee_" + older, sp + "_" + uid, "2");
			jedis.hset("delay_sp_return_fee_flag", String.valueOf(older), "0");
			// pass sets only the fee flag, so the money flag for PNOW is set here; the
			// delay_rmoney bucket is expected to become a row as well.
			jedis.hset("delay_sp_return_money_flag", String.valueOf(PNOW), "0");
		}
		try {
			// The PNOW buckets hold 6 items for the SP, 5 for the sub-account and 300 in money.
			pass(new SpReturnFeeDelayThread(), "delay_sp_return_fee_flag",
					() -> TestSupport.rows("select 1 from sms_sp_return_fee where SP_ID=? and BILLING_MODE=2", sp).size() == 1,
					"delay_rfee_" + PNOW, sp, "6", "delay_rfee_" + PNOW, sp + "_" + uid, "5", "delay_rmoney_" + PNOW, sp, "300");
			List<Map<String, Object>> rows = TestSupport.rows("select ALLNUMBER,MONEY,BILLING_MODE,status from sms_sp_return_fee where SP_ID=? order by BILLING_MODE", sp);
			assertEquals(2, rows.size());
			// Delay rows are written pending with status 0, and the money row has billing mode 2,
			// so it sorts second.
			assertEquals("6/1/0", rows.get(0).get("ALLNUMBER") + "/" + rows.get(0).get("BILLING_MODE") + "/" + rows.get(0).get("status"));
			assertEquals(300L, ((Number) rows.get(1).get("MONEY")).longValue());
			// two buckets of the same day for one sub-account end in one row
			List<Map<String, Object>> sub = TestSupport.rows("select ALLNUMBER from sms_sp_return_fee_sub_account where SP_ID=? and USER_ID=?", sp, uid);
			assertEquals(1, sub.size());
			// 2 from the older bucket plus 5 from PNOW's bucket gives 7.
			assertEquals(7L, ((Number) sub.get(0).get("ALLNUMBER")).longValue());
		} finally {
			TestSupport.update("delete from sms_sp_return_fee where SP_ID=?", sp);
			TestSupport.update("delete from sms_sp_return_fee_sub_account where SP_ID=?", sp);
		}
	}

	@Test
	public void mmsDelayReturnWritesPendingMainAndSubRows() {
		String sp = id();
		String bucket = "delay_rfee_mms_" + PNOW;
		try {
			// The field <sp>_9 is split into the SP and user id 9.
			pass(new SpMmsReturnFeeDelayThread(), "delay_sp_mms_return_fee_flag",
					() -> TestSupport.rows("select 1 from mms_sp_return_fee_sub where SP_ID=?", sp).size() == 1
							&& TestSupport.rows("select 1 from mms_sp_return_fee where SP_ID=?", sp).size() == 1,
					bucket, sp, "3", bucket, sp + "_9", "1");
			// Both rows stay pending with status 0.
			assertEquals(3, num("select allnumber from mms_sp_return_fee where SP_ID=? and status=0 and BILLING_MODE=1", sp));
			assertEquals(1, num("select ALLNUMBER from mms_sp_return_fee_sub where SP_ID=? and USER_ID='9' and STATUS=0", sp));
		} finally {
			TestSupport.update("delete from mms_sp_return_fee where SP_ID=?", sp);
			TestSupport.update("delete from mms_sp_return_fee_sub where SP_ID=?", sp);
		}
	}
}
