/*
 * Tests the three channel audit topics by pushing JSON notices, built by push from alternating
 * keys and values, and checking the template and sign tables they update. SMS templates and MMS
 * signs take two notices in order. The first stores the channel's remote id against the local row.
 * The second carries only the remote id and channel, and sets status and reason. AIM notices are
 * checked for a pass and for a material refusal. Random six-digit channel ids keep each test's
 * rows apart.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Channel audit notices: audit_notify (SMS templates), aim_audit_notify (AIM templates), mms_template_audit_sign (MMS signs). */
public class TemplateTopicsTest {

	/**
	 * nextInt excludes the bound, giving 100000 to 999998.
	 */
	private static String id() {
		return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
	}

	/**
	 * Keys sit at even positions and values at odd; an odd count fails on kv[i + 1].
	 */
	private static void push(String topic, String... kv) {
		JSONObject msg = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			msg.put(kv[i], kv[i + 1]);
		}
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush(topic, msg.toJSONString());
		}
	}

	/** The material notice stores the channel's template id; the audit result then sets status and reason on it. */
	@Test
	public void smsTemplateMaterialThenAudit() {
		String ch = id(), local = id();
		// The row starts at status 1 with no template_id.
		TestSupport.update("insert into channel_template(channelid, local_template, status) values(?,?,1)", ch, local);
		RedisMqConsumer consumer = new RedisMqConsumer("audit_notify");
		try {
			// desc material with local_template is the notice that links T<ch> to the local row.
			push("audit_notify", "tid", "T" + ch, "stat", "0", "desc", "material", "channelid", ch, "local_template", local);
			// Waiting before the next push ensures the row already holds T<ch> when the audit
			// notice arrives, since that notice carries no local_template.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from channel_template where channelid=? and template_id=?", ch, "T" + ch).size() == 1, 10000));
			push("audit_notify", "tid", "T" + ch, "stat", "2", "desc", "passed", "channelid", ch);
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from channel_template where channelid=? and status=2 and reason='passed'", ch).size() == 1, 10000));
		} finally {
			consumer.close();
			TestSupport.update("delete from channel_template where channelid=?", ch);
		}
	}

	/** A "factory:id" notice with stat 1 sets the remote audit and passes the local AIM template on every carrier of the channel. */
	@Test
	public void aimTemplatePassMarksLocalTemplate() {
		String ch = id();
		// The local AIM template's spid is set to the channel id only so the row can be found
		// again by ch.
		TestSupport.update("insert into aim_template_local(spid, name, status) values(?, 'aim', 1)", ch);
		String local = String.valueOf(TestSupport.rows("select id from aim_template_local where spid=?", ch).get(0).get("id"));
		// The remote row K<ch> starts unaudited (0) and points at the local id.
		TestSupport.update("insert into kp_template_remote(remote_id, local_id, audit, channel_id) values(?,?,0,?)", "K" + ch, local, ch);
		RedisMqConsumer consumer = new RedisMqConsumer("aim_audit_notify");
		try {
			// tid is factory:remote id; fac9 is checked on both tables, and K<ch> finds the remote
			// row.
			push("aim_audit_notify", "tid", "fac9:K" + ch, "stat", "1", "desc", "ok", "channelid", ch);
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from aim_template_local where id=? and status=2", local).size() == 1, 10000));
		} finally {
			consumer.close();
		}
		Map<String, Object> remote = TestSupport.rows("select audit, reason, factory_info from kp_template_remote where channel_id=?", ch).get(0);
		assertEquals(1, ((Number) remote.get("audit")).intValue());
		assertEquals("ok", remote.get("reason"));
		assertEquals("fac9", remote.get("factory_info"));
		// The notice's channel fills all three carrier channel columns.
		Map<String, Object> aim = TestSupport.rows("select factoryInfo, mobile_channel, unicom_channel, telecom_channel, modifyTime from aim_template_local where id=?", local).get(0);
		assertEquals("fac9", aim.get("factoryInfo"));
		assertEquals(ch, aim.get("mobile_channel"));
		assertEquals(ch, aim.get("unicom_channel"));
		assertEquals(ch, aim.get("telecom_channel"));
		assertTrue(aim.get("modifyTime") != null);
		TestSupport.update("delete from kp_template_remote where channel_id=?", ch);
		TestSupport.update("delete from aim_template_local where id=?", local);
	}

	/** An AIM material refusal marks the remote template refused (audit 2) with the notice text as reason. */
	@Test
	public void aimMaterialRefusalMarksRemoteTemplate() {
		String ch = id(), local = id();
		TestSupport.update("insert into kp_template_remote(local_id, audit, channel_id) values(?,0,?)", local, ch);
		try {
			// With desc material and stat 1, the tid text is stored as the refusal reason rather
			// than as a remote id.
			new AimTemplateNotifyLogParser().parseMsg(new JSONObject().fluentPut("tid", "image too large").fluentPut("stat", "1")
					.fluentPut("desc", "material").fluentPut("channelid", ch).fluentPut("local_template", local).toJSONString());
			Map<String, Object> remote = TestSupport.rows("select audit, reason, remote_id from kp_template_remote where channel_id=?", ch).get(0);
			assertEquals(2, ((Number) remote.get("audit")).intValue());
			assertEquals("image too large", remote.get("reason"));
			assertEquals(null, remote.get("remote_id"));
		} finally {
			TestSupport.update("delete from kp_template_remote where channel_id=?", ch);
		}
	}

	/** Sign creation stores the channel's sign id; a pass (stat 2) caches it and records the bracketed sign for the channel. */
	@Test
	public void mmsSignCreatedThenPassed() {
		String ch = id(), localSign = id(), sign = "好店" + ch;
		// The sign row starts at status 1 with no remote sign id.
		TestSupport.update("insert into sign_remote(channelid, sign, local_signid, status) values(?,?,?,1)", ch, sign, localSign);
		RedisMqConsumer consumer = new RedisMqConsumer("mms_template_audit_sign");
		try {
			// The creation notice links S<ch> to the local sign id.
			push("mms_template_audit_sign", "type", "signCrate", "tid", "S" + ch, "stat", "success", "channelid", ch, "local_signid", localSign);
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from sign_remote where channelid=? and remote_signid=?", ch, "S" + ch).size() == 1, 10000));
			push("mms_template_audit_sign", "type", "signCheck", "tid", "S" + ch, "stat", "2", "reason", "ok", "channelid", ch);
			// The channel_sign_id row appears last, so waiting for it covers the whole pass.
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from channel_sign_id where channelid=?", ch).size() == 1, 10000));
		} finally {
			consumer.close();
		}
		assertEquals(1, TestSupport.rows("select 1 from sign_remote where channelid=? and status=2 and reason='ok'", ch).size());
		Map<String, Object> row = TestSupport.rows("select signid, sign from channel_sign_id where channelid=?", ch).get(0);
		assertEquals("S" + ch, row.get("signid"));
		// The sign is stored wrapped in 【】.
		assertEquals("【" + sign + "】", row.get("sign"));
		try (Jedis jedis = TestSupport.redis()) {
			// The cache field joins sign and channel with an underscore, and is removed once
			// checked.
			assertEquals("S" + ch, jedis.hget("mms_pass_sign", sign + "_" + ch));
			jedis.hdel("mms_pass_sign", sign + "_" + ch);
		}
		TestSupport.update("delete from sign_remote where channelid=?", ch);
		TestSupport.update("delete from channel_sign_id where channelid=?", ch);
	}
}
