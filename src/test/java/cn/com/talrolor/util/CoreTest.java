/*
 * Covers the shared helpers: settings lookups with and without defaults, per-database Redis calls
 * and connection reuse, counters that expire, object storage, and how pooled JDBC connections
 * behave after close. The test depends on a local Redis on the default host and port, and on a
 * reachable database.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import java.sql.Connection;
import java.util.ArrayList;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CoreTest {

	@Test
	public void settingsGiveNullOrTheCallersDefaultForAMissingKey() {
		// This value comes from the shipped settings, and so does redis_port = 6379 below.
		assertEquals("127.0.0.1", SystemMessage.getString("redis_host"));
		assertNull(SystemMessage.getString("no_such_key"));
		assertEquals("d", SystemMessage.getString("no_such_key", "d"));
		assertNull(SystemMessage.getInteger("no_such_key"));
		assertEquals(7, SystemMessage.getInteger("no_such_key", 7));
		assertEquals(6379, SystemMessage.getInteger("redis_port", 1));
	}

	@Test
	public void dbIndexVariantsWorkOnTheirOwnDatabase() {
		// Any leftover key from an earlier run is cleared before the test asserts on fresh state.
		JedisUtil.del(5, "core_k");
		JedisUtil.set(5, "core_k", "v5");
		assertEquals("v5", JedisUtil.get(5, "core_k"));
		// The plain get reads database 0, so it does not see the key written to database 5.
		assertNull(JedisUtil.get("core_k"));
		// a connection that selected db 5 comes back from the pool on db 0
		try (Jedis jedis = JedisUtil.getJedis()) {
			assertEquals(0, jedis.getDB().longValue());
		}
		// del returns the number of keys removed, so 1 confirms the key was still in database 5.
		assertEquals(1L, JedisUtil.del(5, "core_k").longValue());
	}

	@Test
	public void incrWithExpiredTimeCountsAndExpiresFromTheFirstHit() {
		JedisUtil.del("core_once");
		// The counter reads 1 and then 2. The 100-second expiry starts at the first hit.
		assertEquals(1L, JedisUtil.incrwithExpiredtime("core_once", 100).longValue());
		assertEquals(2L, JedisUtil.incrwithExpiredtime("core_once", 100).longValue());
		// The TTL is read before the delete so the check below sees the live value.
		long ttl = JedisUtil.ttl("core_once");
		JedisUtil.del("core_once");
		assertTrue(ttl > 0 && ttl <= 100);
	}

	@Test
	public void objectsRoundTripUnderThePlainKey() {
		ArrayList<String> value = new ArrayList<String>();
		value.add("v");
		JedisUtil.setObject("core_obj", value, 60);
		assertEquals(value, JedisUtil.getObject("core_obj"));
		assertTrue(JedisUtil.exists("core_obj"));
		// delObject returns true when it removed something and false once the key is gone, which
		// the second call shows.
		assertTrue(JedisUtil.delObject("core_obj"));
		assertNull(JedisUtil.getObject("core_obj"));
		assertFalse(JedisUtil.delObject("core_obj"));
	}

	@Test
	public void closedConnectionsGoBackToThePoolWithAutocommitOn() throws Exception {
		Connection conn = DbUtil.getConnection();
		conn.setAutoCommit(false);
		// The connection is returned with autocommit still off. The next connection borrowed must
		// have autocommit back on.
		DbUtil.closeDbConnection(conn, null);
		Connection again = DbUtil.getConnection();
		assertTrue(again.getAutoCommit());
		// The pool still serves queries after the connection is returned.
		assertEquals(1, TestSupport.rows("select 1 as one").size());
		DbUtil.closeDbConnection(again, null);
	}
}
