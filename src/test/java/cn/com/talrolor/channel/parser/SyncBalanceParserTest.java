/*
 * Tests SyncBalanceParser with one sync_balance message that names a sp_history_price row lowering
 * an SP's price from 1000 to 400. priceChange seeds the SP info and price history rows and builds
 * that JSON message. cleanup removes the SP's rows in the four tables and its leftover key. The
 * first test runs the parser's own loop with start and close; the second calls consumption
 * directly to show that an SP with is_api_billing 1 is skipped.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** A price change on sync_balance re-prices a prepaid SP's remaining message count and records the difference. */
public class SyncBalanceParserTest {

	/**
	 * Returns JSON carrying the history row's generated id and the SP id; isApiBilling selects the
	 * billing mode under test.
	 */
	private static String priceChange(String sp, int isApiBilling) {
		TestSupport.update("insert into sms_sp_info(id,is_api_billing) values(?,?)", sp, isApiBilling);
		// 400 and 1000 are stored as plain integers; the expected results below read them as
		// 0.0400 and 0.1000.
		TestSupport.update("insert into sp_history_price(spid,sp_price,old_price) values(?,400,1000)", sp);
		Object id = TestSupport.rows("select id from sp_history_price where spid=?", sp).get(0).get("id");
		return "{\"id\":\"" + id + "\",\"spId\":\"" + sp + "\"}";
	}

	private static void cleanup(String sp) {
		TestSupport.update("delete from sms_sp_info where id=?", sp);
		TestSupport.update("delete from sp_history_price where spid=?", sp);
		TestSupport.update("delete from sms_sp_charge where sp_id=?", sp);
		TestSupport.update("delete from sms_charge_record where sp_id=?", sp);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.del("CHARGE_LEFTOVER_" + sp);
		}
	}

	@Test
	public void prepaidBalanceIsRepricedAndRecorded() {
		// A random SP id from 2000000 to 2999998 keeps rows and the leftover key apart across
		// runs.
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(2000000, 2999999));
		String msg = priceChange(sp, 0);
		SyncBalanceParser parser = new SyncBalanceParser();
		try (Jedis jedis = TestSupport.redis()) {
			// 500 messages are left; the message is queued before start so the parser finds it at
			// once.
			jedis.set("CHARGE_LEFTOVER_" + sp, "500");
			jedis.lpush("sync_balance", msg);
		}
		parser.start();
		try {
			// The charge record is what the test waits for; balance checks follow once the parser
			// is closed.
			assertTrue(TestSupport.await(() -> !TestSupport.rows("select 1 from sms_charge_record where sp_id=?", sp).isEmpty(), 15000));
		} finally {
			parser.close();
		}
		// 500 messages at 0.1000 are 50.00, which buys 1250 at 0.0400: 750 more
		try (Jedis jedis = TestSupport.redis()) {
			assertEquals("1250", jedis.get("CHARGE_LEFTOVER_" + sp));
		}
		assertEquals(1250L, ((Number) TestSupport.rows("select leftover_num from sms_sp_charge where sp_id=?", sp).get(0).get("leftover_num")).longValue());
		Map<String, Object> rec = TestSupport.rows("select chargenum,chargeafternum,type,amount,price from sms_charge_record where sp_id=?", sp).get(0);
		// chargenum 750 is 1250 minus 500, and amount 30 is 750 × 0.04.
		assertEquals(750L, ((Number) rec.get("chargenum")).longValue());
		assertEquals(1250L, ((Number) rec.get("chargeafternum")).longValue());
		assertEquals(1, ((Number) rec.get("type")).intValue());
		assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) rec.get("amount")));
		assertEquals(0, new BigDecimal("0.04").compareTo((BigDecimal) rec.get("price")));
		cleanup(sp);
	}

	@Test
	public void spNotOnPrepaidKeepsItsBalance() {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(2000000, 2999999));
		String msg = priceChange(sp, 1);
		try (Jedis jedis = TestSupport.redis()) {
			jedis.set("CHARGE_LEFTOVER_" + sp, "500");
		}
		// consumption runs on this thread, so its effects can be checked straight after.
		new SyncBalanceParser().consumption(msg);
		try (Jedis jedis = TestSupport.redis()) {
			// The balance is untouched and no charge record is written.
			assertEquals("500", jedis.get("CHARGE_LEFTOVER_" + sp));
		}
		assertTrue(TestSupport.rows("select 1 from sms_charge_record where sp_id=?", sp).isEmpty());
		cleanup(sp);
	}
}
