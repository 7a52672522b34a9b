package cn.com.talrolor.channel.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.talrolor.StubSupport;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/**
 * Sign upload pass: it fetches the carrier's RSA public key (PUB_KEY_API stand-in) and keeps it for
 * encrypting the login. (Its per-channel data query is not written, so the pass ends before login.)
 */
public class SignExtendUploadThreadTest {

	@Test
	public void passFetchesPublicKey() throws Exception {
		int before = StubSupport.requests("/gec/sso/pubKey").size();
		new SignExtendUploadThread().run();
		List<JSONObject> calls = StubSupport.requests("/gec/sso/pubKey");
		assertEquals(before + 1, calls.size());
		JSONObject answer = JSONObject.parseObject(calls.get(calls.size() - 1).getString("answer"));
		Field pubKey = SignExtendUploadThread.class.getDeclaredField("pubKey");
		pubKey.setAccessible(true);
		assertEquals(answer.getString("resultObject"), pubKey.get(null));
		assertNotNull(SignExtendUploadThread.encryptByPublicKey((String) pubKey.get(null), "gec_agency_01"));
	}
}
