/*
 * Seeds a channel, an SP with MMS suffix 88, an approved local template and a row linking the SP
 * to the channel, then calls autoGenerateMmsChannelTemplate twice. It checks that exactly one
 * active template_remote row exists and exactly one notice sits in the channel's Redis list. The
 * second call proves a link already made is neither duplicated nor noticed again. Seeded rows and
 * the notice list are removed at the end.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** An SP's approved local MMS templates are linked once to each auto channel, with a notice queued for the channel. */
public class AutoGenerateMmsChannelTemplateHandlerTest {

	private static Object lastId(String table) {
		return TestSupport.rows("select max(id) id from " + table).get(0).get("id");
	}

	@Test
	public void localTemplateIsLinkedOnceAndNoticed() {
		long n = ThreadLocalRandom.current().nextLong(100000L, 999999L);
		TestSupport.update("insert into mms_send_channel_info(is_support_mobile) values('1')");
		String channel = String.valueOf(lastId("mms_send_channel_info"));
		TestSupport.update("insert into sms_sp_info(sp_name,mms_mobile_suffix) values(?,'88')", "sp" + n);
		String sp = String.valueOf(lastId("sms_sp_info"));
		TestSupport.update("insert into template_local(spid,name,content,status) values(?,?,'{\"frames\":1}',1)", sp, "t" + n);
		String local = String.valueOf(lastId("template_local"));
		TestSupport.update("insert into mms_auto_template_channel(sp_id,channelid) values(?,?)", sp, channel);
		try {
			AutoGenerateMmsChannelTemplateHandler handler = new AutoGenerateMmsChannelTemplateHandler();
			handler.autoGenerateMmsChannelTemplate();
			// The repeat call must add no second remote row and no second notice.
			handler.autoGenerateMmsChannelTemplate();
		} finally {
			// The link row is removed in finally so that later handler runs ignore this SP even if
			// the call throws.
			TestSupport.update("delete from mms_auto_template_channel where sp_id=?", sp);
		}
		assertEquals(1, TestSupport.rows("select 1 from template_remote where local_template=? and channelid=? and status=1", local, channel).size());
		try (Jedis jedis = TestSupport.redis()) {
			List<String> notices = jedis.lrange("mms_channel_notify_" + channel, 0, -1);
			assertEquals(1, notices.size());
			// The notice body carries the local template id, the SP's suffix as extNum, and the
			// template name.
			JSONObject body = JSONObject.parseObject(notices.get(0)).getJSONObject("body");
			assertEquals(local, body.getString("local_template"));
			assertEquals("88", body.getString("extNum"));
			assertEquals("t" + n, body.getString("name"));
			jedis.del("mms_channel_notify_" + channel);
		}
		TestSupport.update("delete from template_remote where local_template=?", local);
		TestSupport.update("delete from template_local where id=?", local);
		TestSupport.update("delete from sms_sp_info where id=?", sp);
		TestSupport.update("delete from mms_send_channel_info where id=?", channel);
	}
}
