package cn.com.talrolor.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Second Redis facade, for the repeat counters of single-machine mode, on its own pool
 * (redis_repeat_host and redis_repeat_port, else the main Redis).
 */
public class JedisUtilRepeat {
	private static JedisPool pool = JedisUtil.createPool(
			SystemMessage.getString("redis_repeat_host", SystemMessage.getString("redis_host", "127.0.0.1")),
			SystemMessage.getInteger("redis_repeat_port", SystemMessage.getInteger("redis_port", 6379)));

	public static Long incr(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.incr(key);
		}
	}

	public static Long expire(String key, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.expire(key, seconds);
		}
	}
}
