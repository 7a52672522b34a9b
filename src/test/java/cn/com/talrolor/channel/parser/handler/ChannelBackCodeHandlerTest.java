/*
 * Seeds resend rules, a province group and a sign-replacement group under a random group id, runs
 * one reload of the singleton handler, and checks the static lookups built from them. A rule with
 * status 0 must be absent. Rows are deleted in finally, whether or not the checks pass.
 */
package cn.com.talrolor.channel.parser.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.TestSupport;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/** The resend configuration reload: return-code configs under their match keys, channel settings and groups. */
public class ChannelBackCodeHandlerTest {

	@Test
	public void reloadBuildsTheMatchKeysAndGroups() {
		String g = "t" + ThreadLocalRandom.current().nextInt(100000, 999999);
		TestSupport.update("insert into sms_return_code_resend(channelid,back_code,return_type,resend_pa,pro_group_id,is_provincial_group) values(?,'MK:0001','2','8',?,'1')", g, g);
		TestSupport.update("insert into sms_return_code_resend(channelid,back_code,return_type,sp_id,null_error_code,status) values('all','AllFailCode','1',?,'MK:0',1)", g);
		TestSupport.update("insert into sms_return_code_resend(channelid,back_code,return_type,status) values(?,'MK:0002','2',0)", g);
		TestSupport.update("insert into sms_province_group(group_id,province,mobilechannel) values(?,'广东','31'),(?,'浙江','32')", g, g);
		TestSupport.update("insert into sms_replace_sign_group(group_id,old_channel,new_channel,old_sign,new_sign) values(?,'1','2','【甲】','【乙】')", g);
		try {
			ChannelBackCodeHandler.getInstance().process();
			Map<String, Map<String, String>> configs = ChannelBackCodeHandler.getBackCodeMap();
			// The match key is channelid_back_code_return_type, here <g>_MK:0001_2. pro_group_id
			// appears under the name proGroupId.
			Map<String, String> config = configs.get(g + "_MK:0001_2");
			assertEquals("8", config.get("resend_pa"));
			assertEquals(g, config.get("proGroupId"));
			// For channel 'all' the key adds the SP id as a fourth part: all_AllFailCode_1_<g>.
			assertEquals("MK:0", configs.get("all_AllFailCode_1_" + g).get("null_error_code"));
			assertNull(configs.get(g + "_MK:0002_2"));
			// Both provinces inserted under g are returned.
			assertEquals(2, ChannelBackCodeHandler.getProGroupIdMap(g).size());
			// Keys have the form old_channel###new_channel###old_sign and map to the new sign.
			assertEquals("【乙】", ChannelBackCodeHandler.getReplaceSignIdMap(g).get("1###2###【甲】"));
		} finally {
			// The sp_id condition also removes the 'all' rule, whose channelid is not g.
			TestSupport.update("delete from sms_return_code_resend where channelid=? or sp_id=?", g, g);
			TestSupport.update("delete from sms_province_group where group_id=?", g);
			TestSupport.update("delete from sms_replace_sign_group where group_id=?", g);
		}
	}
}
