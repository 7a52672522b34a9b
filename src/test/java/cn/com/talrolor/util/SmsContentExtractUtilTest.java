/*
 * Checks that SmsContentExtractUtil compiles its extraction patterns from rows in
 * sms_system_config. The test inserts a domain pattern and a phone pattern, runs a config refresh,
 * and then matches sample text.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.TestSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class SmsContentExtractUtilTest {

	/**
	 * The pattern matches a hostname label, then a .com or .cn suffix, followed by a word
	 * boundary.
	 */
	private static final String DOMAIN = "[a-zA-Z0-9-]+\\.(?:com|cn)(?=\\b)";

	@After
	public void cleanUp() {
		// Only rows carrying this test's exact values are deleted, so other config rows with the
		// same keys stay in place.
		TestSupport.update("delete from sms_system_config where config_key in ('extract_domain_pattern','extract_tel_pattern') and value in (?, ?)",
				DOMAIN, "0\\d{2,3}-\\d{7,8}");
	}

	@Test
	public void patternsComeFromSystemConfig() {
		TestSupport.update("insert into sms_system_config (config_key, value) values ('extract_domain_pattern', ?)", DOMAIN);
		TestSupport.update("insert into sms_system_config (config_key, value) values ('extract_tel_pattern', ?)", "0\\d{2,3}-\\d{7,8}");
		// The refresh must run before getPatternMap, so that the patterns just inserted are the
		// ones compiled.
		SystemConfigRefreshUtil.getInstance().process();

		Pattern domain = SmsContentExtractUtil.getInstance().getPatternMap("extract_domain_pattern");
		Matcher m = domain.matcher("详情见 shop-x.cn 或致电 010-88886666");
		// find() takes the first match in the text, which is the domain.
		m.find();
		assertEquals("shop-x.cn", m.group());
		Matcher tel = SmsContentExtractUtil.getInstance().getPatternMap("extract_tel_pattern").matcher("致电 010-88886666");
		tel.find();
		assertEquals("010-88886666", tel.group());
		// A key with no config row gives null rather than a pattern.
		assertNull(SmsContentExtractUtil.getInstance().getPatternMap("extract_nothing_pattern"));
	}
}
