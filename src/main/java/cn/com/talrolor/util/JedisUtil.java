/*
 * Each Redis command runs through call, which borrows a pooled connection, selects the database,
 * runs the command and returns the connection in a finally block. Overloads without a database
 * forward to database 0. Timed set, setex, setnx, ttl, exists, decr, hget, hgetAll, rpush,
 * setObject and the counter with expiry exist only for database 0. getJedis and closeJedis serve
 * callers who run several commands on one connection.
 */
package cn.com.talrolor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Static Redis facade over one JedisPool (settings redis_host, redis_port, redis_password,
 * redis_max_total). A leading int argument selects that database for the call; the pool selects
 * database 0 again when the connection is borrowed next. Jedis exceptions pass through unchanged.
 */
public class JedisUtil {
	private static Logger log = LoggerFactory.getLogger(JedisUtil.class);
	/**
	 * Runs atomically in Redis and sets EXPIRE only when INCR returns 1, when the key was just
	 * created, so later increments keep the first deadline. With seconds 60, the first call
	 * returns 1 and sets 60 s; a call 20 s later returns 2 and leaves about 40 s.
	 */
	private static final String INCR_EXPIRE = "local v = redis.call('incr', KEYS[1]) "
			+ "if v == 1 then redis.call('expire', KEYS[1], ARGV[1]) end return v";
	private static JedisPool pool = createPool(SystemMessage.getString("redis_host", "127.0.0.1"),
			SystemMessage.getInteger("redis_port", 6379));

	/**
	 * JedisUtilRepeat uses this too, so both pools share redis_max_total, redis_timeout
	 * (milliseconds) and redis_password. maxIdle equals maxTotal, so returned connections stay
	 * open up to the cap. An empty password becomes null, and Jedis then sends no AUTH.
	 */
	static JedisPool createPool(String host, int port) {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(SystemMessage.getInteger("redis_max_total", 200));
		config.setMaxIdle(SystemMessage.getInteger("redis_max_total", 200));
		String password = SystemMessage.getString("redis_password");
		return new JedisPool(config, host, port, SystemMessage.getInteger("redis_timeout", 10000),
				password == null || password.isEmpty() ? null : password);
	}

	/**
	 * The caller owns this connection and must hand it to closeJedis; each one left open holds one
	 * of the redis_max_total slots.
	 */
	public static Jedis getJedis() {
		return pool.getResource();
	}

	public static Jedis getJedis(int db) {
		Jedis jedis = pool.getResource();
		jedis.select(db);
		return jedis;
	}

	/**
	 * Accepts null so it can sit in a finally block where the borrow itself failed.
	 */
	public static void closeJedis(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	public static void closePool() {
		pool.close();
	}

	/**
	 * The finally block returns the connection even when the command throws, so a failing command
	 * never keeps a pool slot.
	 */
	private static <T> T call(int db, Function<Jedis, T> f) {
		Jedis jedis = getJedis(db);
		try {
			return f.apply(jedis);
		} finally {
			jedis.close();
		}
	}

	public static String get(String key) {
		return get(0, key);
	}

	public static String get(int db, String key) {
		return call(db, j -> j.get(key));
	}

	public static String set(String key, String value) {
		return set(0, key, value);
	}

	public static String set(int db, String key, String value) {
		return call(db, j -> j.set(key, value));
	}

	public static String set(String key, String value, long timeout, TimeUnit unit) {
		// toSeconds truncates: 1500 ms becomes 1 s, and anything under a second becomes 0, which
		// Redis rejects for SETEX.
		return call(0, j -> j.setex(key, (int) unit.toSeconds(timeout), value));
	}

	/** Note the order: key, value, then the expiry in seconds. */
	public static String setex(String key, String value, int seconds) {
		return call(0, j -> j.setex(key, seconds, value));
	}

	public static boolean setnx(String key, String value) {
		// SETNX replies 1 only when this call created the key, so true means this caller won it.
		return call(0, j -> j.setnx(key, value) == 1);
	}

	public static Long ttl(String key) {
		// Redis replies -1 for a key without expiry and -2 for a missing key.
		return call(0, j -> j.ttl(key));
	}

	public static boolean exists(String key) {
		return call(0, j -> j.exists(key));
	}

	public static Long del(String... keys) {
		return del(0, keys);
	}

	public static Long del(int db, String... keys) {
		return call(db, j -> j.del(keys));
	}

	public static Long expire(String key, int seconds) {
		return expire(0, key, seconds);
	}

	public static Long expire(int db, String key, int seconds) {
		return call(db, j -> j.expire(key, seconds));
	}

	public static Long incr(String key) {
		return incr(0, key);
	}

	public static Long incr(int db, String key) {
		return call(db, j -> j.incr(key));
	}

	public static Long incrBy(String key, long delta) {
		return incrBy(0, key, delta);
	}

	public static Long incrBy(int db, String key, long delta) {
		// A missing key counts from 0, and a negative delta decrements, as MmsFailAgainUtil uses
		// it to deduct. A non-integer value makes Redis reply with an error.
		return call(db, j -> j.incrBy(key, delta));
	}

	public static Long decr(String key) {
		return call(0, j -> j.decr(key));
	}

	/** INCR, with the expiry set on the first increment in the same atomic step; returns the new count. */
	public static Long incrwithExpiredtime(String key, int seconds) {
		// The script's integer reply arrives as a Long; seconds travel as the string ARGV[1].
		return call(0, j -> (Long) j.eval(INCR_EXPIRE, Collections.singletonList(key),
				Collections.singletonList(String.valueOf(seconds))));
	}

	public static String hget(String key, String field) {
		return call(0, j -> j.hget(key, field));
	}

	/** True when the field is new in the hash. */
	public static boolean hset(String key, String field, String value) {
		return hset(0, key, field, value);
	}

	public static boolean hset(int db, String key, String field, String value) {
		return call(db, j -> j.hset(key, field, value) == 1);
	}

	public static Map<String, String> hgetAll(String key) {
		return call(0, j -> j.hgetAll(key));
	}

	public static Long hdel(String key, String... fields) {
		return hdel(0, key, fields);
	}

	public static Long hdel(int db, String key, String... fields) {
		return call(db, j -> j.hdel(key, fields));
	}

	public static Long hincby(String key, String field, long delta) {
		return hincrBy(0, key, field, delta);
	}

	public static long hincrBy(int db, String key, String field, long delta) {
		return call(db, j -> j.hincrBy(key, field, delta));
	}

	public static Long lpush(String key, String... values) {
		return lpush(0, key, values);
	}

	public static Long lpush(int db, String key, String... values) {
		return call(db, j -> j.lpush(key, values));
	}

	public static Long rpush(String key, String... values) {
		return call(0, j -> j.rpush(key, values));
	}

	public static String rpop(String key) {
		return rpop(0, key);
	}

	public static String rpop(int db, String key) {
		return call(db, j -> j.rpop(key));
	}

	public static Long llen(String key) {
		return llen(0, key);
	}

	public static Long llen(int db, String key) {
		return call(db, j -> j.llen(key));
	}

	/** A Java-serialised object stored under the key's own bytes; null when absent or unreadable. */
	public static Object getObject(String key) {
		return getObject(0, key);
	}

	public static Object getObject(int db, String key) {
		// Jedis also encodes String keys as UTF-8, so this reads the same Redis key the String
		// methods use. The connection is back in the pool before deserialising starts.
		byte[] bytes = call(db, j -> j.get(key.getBytes(StandardCharsets.UTF_8)));
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (Exception e) {
			// A plain text value written by set, or a class missing from this classpath, also ends
			// here.
			log.error("getObject " + key + " error", e);
			return null;
		}
	}

	public static void setObject(String key, Object value, int seconds) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray flushes its buffered data. A value that is not
		// Serializable stops here, and nothing is written.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (Exception e) {
			log.error("setObject " + key + " error", e);
			return;
		}
		call(0, j -> j.setex(key.getBytes(StandardCharsets.UTF_8), seconds, bytes.toByteArray()));
	}

	public static boolean delObject(String key) {
		return delObject(0, key);
	}

	public static boolean delObject(int db, String key) {
		return call(db, j -> j.del(key.getBytes(StandardCharsets.UTF_8)) > 0);
	}
}
