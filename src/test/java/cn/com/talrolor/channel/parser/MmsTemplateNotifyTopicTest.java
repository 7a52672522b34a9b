/*
 * Tests the mms_audit_notify topic against two template tables. The test creates a local template
 * and a remote row for a random channel. A material notice with stat 0 must store the channel's
 * template id for that local template. A later audit with stat 2 must set the remote row's status
 * and reason. Both messages go through one consumer, and the rows are deleted at the end.
 */
package cn.com.talrolor.channel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The mms_audit_notify topic: a channel's material notice stores its template id, later audits set the status. */
public class MmsTemplateNotifyTopicTest {

	/**
	 * Takes alternating keys and values; an odd count makes kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void push(String... kv) {
		JSONObject msg = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			msg.put(kv[i], kv[i + 1]);
		}
		try (Jedis jedis = TestSupport.redis()) {
			jedis.lpush("mms_audit_notify", msg.toJSONString());
		}
	}

	@Test
	public void materialNoticeThenAuditResult() {
		String channel = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
		// The local template name is "t" plus the channel, so the generated id can be looked up
		// again by name.
		TestSupport.update("insert into template_local(spid,name,sign,status) values(1,?,'【好店】',1)", "t" + channel);
		String local = String.valueOf(TestSupport.rows("select id from template_local where name=?", "t" + channel).get(0).get("id"));
		TestSupport.update("insert into template_remote(local_template,channelid,status) values(?,?,1)", local, channel);
		RedisMqConsumer consumer = new RedisMqConsumer("mms_audit_notify");
		try {
			// The material notice names the local template, which links the channel template id
			// R<channel> to it.
			push("tid", "R" + channel, "stat", "0", "desc", "material", "channelid", channel, "local_template", local);
			assertTrue(TestSupport.await(() -> "R".concat(channel).equals(MmsTemplateNotifyDAO.getMmsChannelTidDB(channel, local)), 15000));
			// This audit carries no local_template, and the test expects status 2 with reason
			// "passed" on the remote row of this channel.
			push("tid", "R" + channel, "stat", "2", "desc", "passed", "channelid", channel);
			assertTrue(TestSupport.await(() -> TestSupport.rows("select 1 from template_remote where channelid=? and status=2 and reason='passed'", channel).size() == 1, 15000));
		} finally {
			consumer.close();
		}
		// The lookup returns the channel template id and the local sign joined by two underscores.
		assertEquals("R" + channel + "__【好店】", MmsTemplateNotifyDAO.getMmsChannelTidAndSign(channel, local));
		TestSupport.update("delete from template_remote where channelid=?", channel);
		TestSupport.update("delete from template_local where id=?", local);
	}
}
