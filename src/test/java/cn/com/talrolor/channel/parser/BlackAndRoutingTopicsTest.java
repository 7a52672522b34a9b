/*
 * Checks two Mongo-backed topics. updateBlackPhone inserts and removes blacklist entries, storing
 * the MDN in field m and the SP in field s, in a collection chosen by type. routingPhone records
 * ported numbers in the routingPhone collection and, when the carrier changed, in a MySQL table.
 * Some tests go through a RedisMqConsumer and poll; others call parseMsg directly and assert as
 * soon as it returns. Each test drops or removes what it created in finally.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.MongoDBBlackManager;
import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** updateBlackPhone (Mongo blacklist collections) and routingPhone (number portability) topics. */
public class BlackAndRoutingTopicsTest {

	/**
	 * Returns '139' followed by an eight-digit number from 10000000 to 99999998.
	 */
	private static String mdn() {
		return "139" + (10000000 + ThreadLocalRandom.current().nextInt(89999999));
	}

	private static void push(String topic, JSONObject msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg.toJSONString());
		}
	}

	/**
	 * Builds the blacklist message; type stays a string and may contain commas.
	 */
	private static JSONObject black(String opt, String spid, String mdn, String type) {
		return new JSONObject().fluentPut("opt", opt).fluentPut("spid", spid).fluentPut("mdn", mdn).fluentPut("type", type);
	}

	/** A type listed in table_map goes to its mapped collection; del with spid "0" clears the number for every SP. */
	@Test
	public void blacklistInsertIntoMappedCollectionThenDeleteForAllSps() {
		int type = ThreadLocalRandom.current().nextInt(100000, 999999);
		String table = "black_map_" + type, mdn = mdn();
		// Maps the random type to its own collection, so the parser is expected to write into
		// black_map_<type>.
		MongoDBBlackManager.getCollection("table_map").insert(new BasicDBObject("source", type).append("dist", table));
		DBCollection coll = MongoDBBlackManager.getCollection(table);
		RedisMqConsumer consumer = new RedisMqConsumer("updateBlackPhone");
		try {
			push("updateBlackPhone", black("insert", "101", mdn, String.valueOf(type)));
			push("updateBlackPhone", black("insert", "102", mdn, String.valueOf(type)));
			// Two inserts for different SPs give two documents for the same MDN.
			assertTrue(TestSupport.await(() -> coll.count(new BasicDBObject("m", mdn)) == 2, 10000));
			assertEquals(1, coll.count(new BasicDBObject("m", mdn).append("s", "101")));
			// spid '0' must remove the MDN for both SPs.
			push("updateBlackPhone", black("del", "0", mdn, String.valueOf(type)));
			assertTrue(TestSupport.await(() -> coll.count(new BasicDBObject("m", mdn)) == 0, 10000));
		} finally {
			consumer.close();
			MongoDBBlackManager.getCollection("table_map").remove(new BasicDBObject("source", type));
			coll.drop();
		}
	}

	/** Unmapped types drop their commas and use "b<type>"; a del naming an SP keeps other SPs' entries. */
	@Test
	public void unmappedTypeUsesPrefixedCollectionAndDeleteBySpKeepsOthers() {
		int n = ThreadLocalRandom.current().nextInt(100000, 999999);
		String mdn = mdn();
		// Type '9,<n>' loses its comma and gains 'b', giving the collection name 'b9<n>'.
		DBCollection coll = MongoDBBlackManager.getCollection("b9" + n);
		UpdateBlackPhoneParser parser = new UpdateBlackPhoneParser();
		try {
			parser.parseMsg(black("insert", "201", mdn, "9," + n).toJSONString());
			parser.parseMsg(black("insert", "202", mdn, "9," + n).toJSONString());
			// Deleting for SP 201 must leave only SP 202's entry.
			parser.parseMsg(black("del", "201", mdn, "9," + n).toJSONString());
			List<DBObject> left = coll.find(new BasicDBObject("m", mdn)).toArray();
			assertEquals(1, left.size());
			assertEquals("202", left.get(0).get("s"));
		} finally {
			coll.drop();
		}
	}

	@Test
	public void portedNumberIsRecordedThenRemoved() {
		String mdn = mdn();
		DBCollection coll = MongoDBManager.getCollection("routingPhone");
		RedisMqConsumer consumer = new RedisMqConsumer("routingPhone");
		try {
			// oldType 2 and newType 3 differ, so the number counts as ported. Mongo gets otype,
			// new_otype, from and v '1', and MySQL gets a row whose type is the from value.
			push("routingPhone", new JSONObject().fluentPut("mode", "add").fluentPut("mdn", mdn).fluentPut("oldType", "2")
					.fluentPut("newType", "3").fluentPut("from", "5").fluentPut("am", "1"));
			assertTrue(TestSupport.await(() -> coll.findOne(new BasicDBObject("mdn", mdn)) != null
					&& TestSupport.rows("select 1 from sms_routing_number_management where mdn=?", mdn).size() == 1, 10000));
			DBObject doc = coll.findOne(new BasicDBObject("mdn", mdn));
			assertEquals("2", doc.get("otype"));
			assertEquals("3", doc.get("new_otype"));
			assertEquals("5", doc.get("from"));
			assertEquals("1", doc.get("v"));
			Map<String, Object> row = TestSupport.rows("select otype, new_otype, type from sms_routing_number_management where mdn=?", mdn).get(0);
			assertEquals("2", row.get("otype"));
			assertEquals("3", row.get("new_otype"));
			assertEquals("5", row.get("type"));

			// A del message needs only the MDN and removes the Mongo document.
			push("routingPhone", new JSONObject().fluentPut("mode", "del").fluentPut("mdn", mdn));
			assertTrue(TestSupport.await(() -> coll.findOne(new BasicDBObject("mdn", mdn)) == null, 10000));
		} finally {
			consumer.close();
			coll.remove(new BasicDBObject("mdn", mdn));
			TestSupport.update("delete from sms_routing_number_management where mdn=?", mdn);
		}
	}

	/** An unchanged carrier is stored with v "0" and from "0" (none given), and never copied to MySQL. */
	@Test
	public void unchangedCarrierIsMarkedUnchangedAndNotCopiedToMysql() {
		String mdn = mdn();
		DBCollection coll = MongoDBManager.getCollection("routingPhone");
		try {
			new RoutingPhoneParser().parseMsg(new JSONObject().fluentPut("mode", "add").fluentPut("mdn", mdn)
					.fluentPut("oldType", "1").fluentPut("newType", "1").fluentPut("am", "1").toJSONString());
			DBObject doc = coll.findOne(new BasicDBObject("mdn", mdn));
			assertEquals("0", doc.get("v"));
			assertEquals("0", doc.get("from"));
			assertTrue(TestSupport.rows("select 1 from sms_routing_number_management where mdn=?", mdn).isEmpty());
		} finally {
			coll.remove(new BasicDBObject("mdn", mdn));
		}
	}
}
