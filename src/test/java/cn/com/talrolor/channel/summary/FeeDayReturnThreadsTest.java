/*
 * Tests the day-return threads, which refund pending return-fee rows to SP balances in the DB and
 * Redis and mark the rows done. passAtHalfPastMidnight shifts the JVM default time zone so the
 * local clock reads about 00:30, runs one thread until its condition holds, and then restores the
 * zone. Helpers from FeeThreadsTest write the sp_file lines that carry each SP's fail_retrun and
 * user_id, and they clean up Redis keys.
 */
package cn.com.talrolor.channel.summary;

import static cn.com.talrolor.channel.summary.FeeThreadsTest.dec;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.del;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.dropSpLines;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.id;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.num;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.pass;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.redisGet;
import static cn.com.talrolor.channel.summary.FeeThreadsTest.spFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.main.HookThread;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The day-return threads refund pending (status 0) rows once their SP's fail_retrun days have passed. They act only
 * during local hour 0, so the pass runs with the default time zone shifted to make the local time 00:30.
 */
public class FeeDayReturnThreadsTest {

	private static void passAtHalfPastMidnight(HookThread thread, BooleanSupplier done) {
		TimeZone old = TimeZone.getDefault();
		// Minute of the UTC day, 0 to 1439, since epoch milliseconds count from UTC.
		int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
		// Minutes to add so the local time reads 00:30, kept in 0..1439 even when 30 - utcMinute
		// is negative; e.g. UTC 14:10 gives utcMinute 850, (30-850)%1440 = -820, and -820 + 1440 =
		// 620.
		int off = ((30 - utcMinute) % 1440 + 1440) % 1440;
		// Offsets of 720 or more become negative, so the zone stays between GMT-12:00 and
		// GMT+11:59; 620 stays GMT+10:20, and 14:10 plus 10:20 is 00:30.
		off = off >= 720 ? off - 1440 : off;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
		try {
			thread.start();
			assertTrue(TestSupport.await(done, 15000));
		} finally {
			thread.close();
			// The default zone is shared by the whole process, so it is restored even when the
			// wait fails.
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void dueRowsAreRefundedAndMarkedWhileYoungerOnesWait() throws Exception {
		String sp = id();
		String waiting = id();
		// fail_retrun 1 makes rows dated in 1970 old enough to refund, while 100000 days keeps the
		// waiting SP's row pending.
		spFile("spId=" + sp + "\tfail_retrun=1", "spId=" + waiting + "\tfail_retrun=100000");
		TestSupport.update("insert into sms_sp_charge(sp_id,leftover_num,mms_leftover_num) values(?,100,50)", sp);
		TestSupport.update("insert into sms_sp_money(spid,money) values(?,100)", sp);
		String insert = "insert into sms_sp_return_fee(SP_ID,BILLING_MODE,ALLNUMBER,MONEY,RETURNTIME,status) values(?,?,?,?,'1970-01-02',0)";
		TestSupport.update(insert, sp, 1, 5, 0);
		// Billing mode 2 holds money in ten-thousandths, so 10000 adds 1 to the sms_sp_money
		// balance of 100.
		TestSupport.update(insert, sp, 2, 0, 10000);
		TestSupport.update(insert, waiting, 1, 9, 0);
		// an older row of an SP missing from the SP file is skipped, and the pass goes on
		String unknown = id();
		TestSupport.update("insert into sms_sp_return_fee(SP_ID,BILLING_MODE,ALLNUMBER,MONEY,RETURNTIME,status) values(?,1,3,0,'1970-01-01',0)", unknown);
		TestSupport.update("insert into mms_sp_return_fee(SP_ID,BILLING_MODE,allnumber,money,RETURNTIME,status) values(?,1,2,0,'1970-01-02',0)", sp);
		try {
			// The wait watches only the MMS row; the SMS assertions that follow read the rows as
			// they stand at that moment.
			passAtHalfPastMidnight(new SpFeeDayReturnThread(),
					() -> TestSupport.rows("select 1 from mms_sp_return_fee where SP_ID=? and status=1", sp).size() == 1);
			// The SMS count is 100 + 5 refunded; the MMS count, checked next, is 50 + 2.
			assertEquals(105, num("select leftover_num from sms_sp_charge where sp_id=?", sp));
			assertEquals(52, num("select mms_leftover_num from sms_sp_charge where sp_id=?", sp));
			assertEquals(0, new BigDecimal(101).compareTo(dec("select money from sms_sp_money where spid=?", sp)));
			// The Redis keys hold the refunded amounts (5, 10000, 2), not the resulting balances.
			assertEquals("5", redisGet("CHARGE_LEFTOVER_" + sp));
			assertEquals("10000", redisGet("MONEY_LEFTOVER_" + sp));
			assertEquals("2", redisGet("CHARGE_LEFTOVER_MMS_" + sp));
			assertEquals(2, num("select count(*) from sms_sp_return_fee where SP_ID=? and status=1 and realtime is not null", sp));
			assertEquals(0, num("select status from sms_sp_return_fee where SP_ID=?", waiting));
			// Nothing is refunded for the waiting SP, neither in the table nor in Redis.
			assertEquals(null, redisGet("CHARGE_LEFTOVER_" + waiting));
		} finally {
			TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
			TestSupport.update("delete from sms_sp_money where spid=?", sp);
			TestSupport.update("delete from sms_sp_return_fee where SP_ID in (?,?,?)", sp, waiting, unknown);
			TestSupport.update("delete from mms_sp_return_fee where SP_ID=?", sp);
			del("CHARGE_LEFTOVER_" + sp, "MONEY_LEFTOVER_" + sp, "CHARGE_LEFTOVER_MMS_" + sp);
			dropSpLines(sp, waiting);
		}
	}

	@Test
	public void delayedSubAccountRefundsWaitAndArePaidToTheSubAccount() throws Exception {
		String sp = id();
		TestSupport.update("insert into sms_sp_user_info(sp_id,sms_money,mms_money) values(?,10,10)", sp);
		// The sub-account id is generated by the table, so it is read back for the sp_file line
		// and the Redis keys.
		String uid = TestSupport.rows("select id from sms_sp_user_info where sp_id=?", sp).get(0).get("id").toString();
		spFile("spId=" + sp + "\tuser_id=" + uid + "\tfail_retrun=0");
		// A delayed-refund bucket of three days ago becomes a pending row of that day.
		String day = String.valueOf(FeeThreadsTest.PNOW - 3 * 86400);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.hset("delay_sp_return_fee_flag", day, "0");
		}
		// The first pass, by SpReturnFeeDelayThread, turns the bucket's 4 into a pending
		// sub-account row.
		pass(new SpReturnFeeDelayThread(), "delay_sp_return_fee_flag",
				() -> TestSupport.rows("select 1 from sms_sp_return_fee_sub_account where SP_ID=? and STATUS=0", sp).size() == 1,
				"delay_rfee_" + day, sp + "_" + uid, "4");
		TestSupport.update("insert into mms_sp_return_fee_sub(SP_ID,USER_ID,BILLING_MODE,ALLNUMBER,MONEY,RETURNTIME,STATUS) values(?,?,1,2,0,'1970-01-02',0)", sp, uid);
		try {
			passAtHalfPastMidnight(new SpSubFeeDayReturnThread(),
					() -> TestSupport.rows("select 1 from mms_sp_return_fee_sub where SP_ID=? and STATUS=1", sp).size() == 1);
			// The sub-account's money rises 10 + 4 for SMS and 10 + 2 for MMS, and its pending row
			// is marked 1.
			assertEquals(0, new BigDecimal(14).compareTo(dec("select sms_money from sms_sp_user_info where id=?", uid)));
			assertEquals(0, new BigDecimal(12).compareTo(dec("select mms_money from sms_sp_user_info where id=?", uid)));
			assertEquals("4", redisGet("CHARGE_LEFTOVER_" + sp + "_" + uid));
			assertEquals("2", redisGet("CHARGE_LEFTOVER_MMS_" + sp + "_" + uid));
			assertEquals(1, num("select STATUS from sms_sp_return_fee_sub_account where SP_ID=?", sp));
		} finally {
			TestSupport.update("delete from sms_sp_user_info where sp_id=?", sp);
			TestSupport.update("delete from sms_sp_return_fee_sub_account where SP_ID=?", sp);
			TestSupport.update("delete from mms_sp_return_fee_sub where SP_ID=?", sp);
			del("CHARGE_LEFTOVER_" + sp + "_" + uid, "CHARGE_LEFTOVER_MMS_" + sp + "_" + uid);
			dropSpLines(sp);
		}
	}
}
