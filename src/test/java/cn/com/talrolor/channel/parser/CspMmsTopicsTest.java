/*
 * Integration tests that drive the MMS material topics from start to finish. Each test seeds
 * database rows or Redis keys and pushes a message onto the Redis list named after the topic. It
 * then checks the resulting rows, the db 10 cache entries or the hourly text file. A
 * RedisMqConsumer for the topic is opened before the push and closed in finally, and the test
 * waits for the outcome while it runs. One test instead calls the parser directly to observe a
 * requeue. A random uid suffix keeps every id apart from other runs, and the tests delete their
 * rows and keys at the end.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The 5G-message MMS material topics: mms_cb_up_file, mms_cb_up_f_s, mms_temp_notify_s, mmsfile_notify, chatbot_long_sms_resent. */
public class CspMmsTopicsTest {

	/**
	 * Audit body with a thumbnail entry and a file entry; the tests expect the file's url and size
	 * and the thumbnail's url and content type to be picked out. Both until values share the same
	 * wall-clock digits under different zone suffixes, so the expected end time is those digits
	 * with the suffix dropped, whichever entry is read.
	 */
	private static final String XML = "<file-info-list>"
			+ "<file-info type=\"thumbnail\"><file-size>100</file-size><content-type>image/png</content-type>"
			+ "<data url=\"http://files.local/t.png\" until=\"2030-01-02T03:04:05Z\"/></file-info>"
			+ "<file-info type=\"file\"><file-size>2048</file-size><content-type>application/octet-stream</content-type>"
			+ "<data url=\"http://files.local/f.mp4\" until=\"2030-01-02T03:04:05+08:00\"/></file-info></file-info-list>";

	/**
	 * Random nine-digit suffix; nextLong excludes the upper bound, so the range is 100000000 to
	 * 999999998.
	 */
	private static String uid() {
		return String.valueOf(ThreadLocalRandom.current().nextLong(100000000L, 999999999L));
	}

	/**
	 * Builds an insertion-ordered JSONObject from alternating key/value arguments; keys must be
	 * Strings and the count even, or the cast or kv[i + 1] throws. The fixed key order keeps
	 * toJSONString stable, which the exact-string lrem in the requeue test depends on.
	 */
	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * Each push borrows its own Redis connection and closes it; lpush adds at the head of the
	 * list.
	 */
	private static void push(String topic, String msg) {
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg);
		}
	}

	/**
	 * First matching row; throws IndexOutOfBoundsException when the query returns nothing.
	 */
	private static Map<String, Object> row(String sql, Object... args) {
		return TestSupport.rows(sql, args).get(0);
	}

	@Test
	public void uploadedFilesAreStoredAsTemplateRows() {
		String u = uid();
		RedisMqConsumer consumer = new RedisMqConsumer("mms_cb_up_file");
		try {
			push("mms_cb_up_file", json("tmpId", "tpl" + u, "tid", "I" + u, "type", "image", "file", "m/a.png",
					"thumbnail", "m/a_t.png", "content", "ignored", "index", "1").toJSONString());
			push("mms_cb_up_file", json("tmpId", "tpl" + u, "tid", "X" + u, "type", "txt", "file", "m/a.txt",
					"thumbnail", "ignored", "content", "hello", "subject", "subj", "index", "2").toJSONString());
			// Both rows share template_id, so a count of two means both messages were handled
			// before the consumer is closed.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from mms_channel_chatbot_template where template_id=?", "tpl" + u).size() == 2, 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> image = row("select * from mms_channel_chatbot_template where tid=?", "I" + u);
		assertEquals("m/a.png", image.get("file_path"));
		assertEquals("m/a_t.png", image.get("thumbnail_path"));
		// The image row keeps its paths but stores an empty content, while the txt row keeps
		// content and subject and stores an empty thumbnail path, so the fields kept depend on
		// type.
		assertEquals("", image.get("content"));
		assertEquals(2, image.get("status"));
		assertEquals("1", image.get("index"));
		Map<String, Object> txt = row("select * from mms_channel_chatbot_template where tid=?", "X" + u);
		assertEquals("hello", txt.get("content"));
		assertEquals("subj", txt.get("subject"));
		assertEquals("", txt.get("thumbnail_path"));
		TestSupport.update("delete from mms_channel_chatbot_template where template_id=?", "tpl" + u);
	}

	@Test
	public void auditResultFillsUploadColumnsExpiresTxtSiblingsAndCachesInfo() {
		String u = uid(), tid = "T" + u + "-1";
		TestSupport.update("insert into mms_channel_chatbot_template(tid,`type`,file_path,status) values(?,'video','m/a.mp4',2)", tid);
		// A txt row whose tid shares the T+u prefix with the video tid; the audit for the video
		// tid is expected to update it as well.
		TestSupport.update("insert into mms_channel_chatbot_template(tid,`type`,status) values(?,'txt',2)", "T" + u + "-2");
		RedisMqConsumer consumer = new RedisMqConsumer("mms_cb_up_f_s");
		try (Jedis db10 = JedisUtil.getJedis(10)) {
			push("mms_cb_up_f_s", json("tid", tid, "authstatus", "0", "body", XML).toJSONString());
			// The sibling's status change signals that processing finished; the video row is
			// checked after the consumer closes.
			assertTrue(TestSupport.await(() -> "0".equals(String.valueOf(row("select status from mms_channel_chatbot_template where tid=?",
					"T" + u + "-2").get("status"))), 15000));
			JSONObject cached = JSONObject.parseObject(db10.get(tid));
			assertEquals("video", cached.getString("type"));
			// The stored up_file_type is video/mp4 although the file entry says
			// application/octet-stream, so the test shows it is not copied from the XML.
			assertEquals("video/mp4", cached.getString("up_file_type"));
			assertEquals("http://files.local/t.png", cached.getString("up_thumbnail_path"));
			db10.del(tid);
		} finally {
			consumer.close();
		}
		Map<String, Object> video = row("select * from mms_channel_chatbot_template where tid=?", tid);
		assertEquals("http://files.local/f.mp4", video.get("up_file_path"));
		assertEquals(2048L, ((Number) video.get("up_file_size")).longValue());
		assertEquals("video/mp4", video.get("up_file_type"));
		assertEquals("image/png", video.get("up_thumbnail_type"));
		// The until digits are reformatted as yyyy-MM-dd HH:mm:ss, and the txt sibling receives
		// the same value.
		assertEquals("2030-01-02 03:04:05", video.get("endtime"));
		assertEquals(0, video.get("status"));
		Map<String, Object> txt = row("select * from mms_channel_chatbot_template where tid=?", "T" + u + "-2");
		assertEquals("2030-01-02 03:04:05", txt.get("endtime"));
		assertEquals(0, txt.get("status"));
		TestSupport.update("delete from mms_channel_chatbot_template where tid like ?", "T" + u + "-%");
	}

	@Test
	public void auditResultForUnknownTidIsQueuedAgain() {
		String msg = json("tid", "N" + uid(), "authstatus", "0", "body", XML).toJSONString();
		// Called without a consumer, so parseMsg finishes before the check and nothing else drains
		// the list.
		new CspMmsUploadFileAuditToDbParser().parseMsg(msg);
		try (Jedis jedis = TestSupport.redis()) {
			// No row has this tid, so the parser is expected to push the unchanged message back.
			// lrem with count 0 removes every equal entry and returns the count, so 1 both proves
			// a single requeue and cleans it up.
			assertEquals(1L, jedis.lrem("mms_cb_up_f_s", 0, msg).longValue());
		}
	}

	@Test
	public void templateNotifySetsStatusOnRemoteTemplatesEndingWithTid() {
		String u = uid();
		TestSupport.update("insert into template_remote(channelid,remote_templateid,status) values('1',?,1)", "CH" + u);
		RedisMqConsumer consumer = new RedisMqConsumer("mms_temp_notify_s");
		try {
			// The message is the uid, an underscore and a status; remote_templateid CH+u ends with
			// that uid, so the row is expected to take status 3.
			push("mms_temp_notify_s", u + "_3");
			assertTrue(TestSupport.await(() -> Integer.valueOf(3).equals(
					row("select status from template_remote where remote_templateid=?", "CH" + u).get("status")), 15000));
		} finally {
			consumer.close();
			TestSupport.update("delete from template_remote where remote_templateid=?", "CH" + u);
		}
	}

	/**
	 * True when the yyyyMMddHH file exists and contains line. I/O errors are rethrown unchecked so
	 * the check can run inside an await lambda.
	 */
	private static boolean inHourFile(String hour, String line) {
		try {
			File f = new File("/tmp/sms-run/data/csp_file/mmsInfo/" + hour + ".txt");
			return f.exists() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(line);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void mmsFileNotifyUpdatesCachedInfoAndAppendsItToTheHourFile() {
		String u = uid(), tid = "F" + u, md5 = "md5" + u;
		SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
		// Hour captured before the push; the line may land in this hour's file or in the next one
		// if processing crosses the hour.
		String before = hour.format(new Date());
		RedisMqConsumer consumer = new RedisMqConsumer("mmsfile_notify");
		try (Jedis db10 = JedisUtil.getJedis(10)) {
			// db10 links tid to md5 and md5 to the info JSON that the notify is expected to
			// enrich.
			db10.set(tid, md5);
			db10.set(md5, json("md5", md5).toJSONString());
			push("mmsfile_notify", json("tid", tid, "authstatus", "0", "body", XML).toJSONString());
			// The seeded JSON holds only md5, so a status key appearing means the notify was
			// handled.
			assertTrue(TestSupport.await(() -> db10.get(md5).contains("status"), 15000));
			String raw = db10.get(md5);
			JSONObject info = JSONObject.parseObject(raw);
			assertEquals("1", info.getString("status"));
			assertEquals("2048", info.getString("size"));
			assertEquals("http://files.local/f.mp4", info.getString("fileUrl"));
			assertEquals("2030-01-02 03:04:05", info.getString("until"));
			assertTrue(TestSupport.await(() -> inHourFile(before, raw) || inHourFile(hour.format(new Date()), raw), 15000));
			long ttl = db10.ttl(md5);
			// ttl is -1 without an expiry and -2 when the key is missing, so this requires an
			// expiry of at most one day.
			assertTrue(ttl > 0 && ttl <= 86400);
			db10.del(tid, md5);
		} finally {
			consumer.close();
		}
	}

	@Test
	public void longSmsResendRequestIsStoredAsPending() {
		// The uid in the content lets the lookups by content find only this run's row.
		String content = "long sms " + uid();
		RedisMqConsumer consumer = new RedisMqConsumer("chatbot_long_sms_resent");
		try {
			push("chatbot_long_sms_resent", json("content", content, "channelId", "77", "type", "2").toJSONString());
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from chatbot_long_sms_resend where content=?", content).size() == 1, 15000));
		} finally {
			consumer.close();
		}
		Map<String, Object> r = row("select * from chatbot_long_sms_resend where content=?", content);
		assertEquals("77", r.get("channelid"));
		assertEquals("2", r.get("type"));
		assertEquals(0, r.get("status"));
		TestSupport.update("delete from chatbot_long_sms_resend where content=?", content);
	}
}
