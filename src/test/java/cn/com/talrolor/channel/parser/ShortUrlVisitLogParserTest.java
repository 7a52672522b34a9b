/*
 * Checks short-URL visit storage. One visit from an ordinary IP and one from an IP inserted into
 * short_url_black_ip are pushed on url_visit, and the test expects one row in short_url_visit and
 * one in short_url_visit_intercept for a random SP id. A second test reads an IP's province back
 * through ShortUrlVisitDAO.getIpArea.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.dao.ShortUrlVisitDAO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import redis.clients.jedis.Jedis;

public class ShortUrlVisitLogParserTest {

	private static String visit(String sp, String ip) {
		JSONObject json = new JSONObject();
		json.put("spid", sp);
		json.put("taskid", "8801");
		json.put("mdn", "13800138000");
		json.put("shorturl", "aB3x");
		json.put("longurl", "http://example.com/landing");
		json.put("ip", ip);
		json.put("ua", "Mozilla/5.0 (iPhone)");
		return json.toJSONString();
	}

	/** A clean visit is stored in short_url_visit; a visit from a blacklisted IP goes to the intercept table. */
	@Test
	public void visitsAreStoredOrInterceptedByIp() {
		String sp = String.valueOf(ThreadLocalRandom.current().nextInt(700000, 799999));
		String blackIp = "10.9." + (Integer.parseInt(sp) % 250) + ".7";
		TestSupport.update("insert into short_url_black_ip(ip, createtime) values(?, now())", blackIp);
		RedisMqConsumer consumer = new RedisMqConsumer("url_visit");
		try {
			try (Jedis jedis = TestSupport.redis()) {
				// Both visits go in one lpush, and the wait needs each table to have exactly one
				// row for the SP.
				jedis.lpush("url_visit", visit(sp, "192.168.1.20"), visit(sp, blackIp));
			}
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from short_url_visit where SPID=?", sp).size() == 1
					&& TestSupport.rows("select 1 from short_url_visit_intercept where SPID=?", sp).size() == 1, 10000));
		} finally {
			consumer.close();
			// The blacklist entry is removed even when the wait fails.
			TestSupport.update("delete from short_url_black_ip where ip=?", blackIp);
		}
		List<Map<String, Object>> rows = TestSupport.rows("select TASKID, MDN, SHORTURL, IP, MDNTYPE, IPREGION from short_url_visit where SPID=?", sp);
		// The expected string ends in a comma, so IPREGION must be an empty string; a null would
		// print as "null".
		assertEquals("8801,13800138000,aB3x,192.168.1.20,2,", rows.get(0).get("TASKID") + "," + rows.get(0).get("MDN") + ","
				+ rows.get(0).get("SHORTURL") + "," + rows.get(0).get("IP") + "," + rows.get(0).get("MDNTYPE") + "," + rows.get(0).get("IPREGION"));
		assertEquals(blackIp, TestSupport.rows("select IP from short_url_visit_intercept where SPID=?", sp).get(0).get("IP"));
		TestSupport.update("delete from short_url_visit where SPID=?", sp);
		TestSupport.update("delete from short_url_visit_intercept where SPID=?", sp);
	}

	@Test
	public void ipAreaComesFromTheStoredAreas() {
		String ip = "172.16." + ThreadLocalRandom.current().nextInt(250) + "." + ThreadLocalRandom.current().nextInt(250);
		// Clears any leftover row first, so this insert is the only match for the IP.
		TestSupport.update("delete from ip_area where ip=?", ip);
		TestSupport.update("insert into ip_area(ip, province, city) values(?, '广东', '深圳')", ip);
		try {
			IPArea area = ShortUrlVisitDAO.getIpArea(ip);
			assertEquals("广东", area.getProvince());
			// An IP with no ip_area row yields null.
			assertEquals(null, ShortUrlVisitDAO.getIpArea("0.0.0.1"));
		} finally {
			TestSupport.update("delete from ip_area where ip=?", ip);
		}
	}
}
