/*
 * Checks the sign-template matching used when messages skip audit. Templates with an &*& variable
 * part go through DisableWithNumberValidHandler.loopKeyMap, and %%-delimited templates go through
 * SmsNoAuditNew.matcheTemplate.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign-template rules as DisableWithNumberValidHandler.loopKeyMap applies them. */
public class SmsNoAuditNewTest {

	/**
	 * A single shared instance is used for all three tests.
	 */
	private final DisableWithNumberValidHandler handler = DisableWithNumberValidHandler.getInstance();

	@Test
	public void wildcardTemplateMatchesVariablePartAnywhere() {
		String tmpl = "您的验证码&*&，5分钟内有效";
		// Text may appear around the template, such as a bracketed sign or a trailing full stop.
		// "12" is passed the same way in every call.
		assertTrue(handler.loopKeyMap(tmpl, "【某店】您的验证码 8831，5分钟内有效。", "12"));
		// the variable may span line breaks
		assertTrue(handler.loopKeyMap(tmpl, "您的验证码\r\n8831\n，5分钟内有效", "12"));
		// empty variable part is allowed
		assertTrue(handler.loopKeyMap(tmpl, "您的验证码，5分钟内有效", "12"));
	}

	@Test
	public void wildcardTemplateRejectsMissingLiteralOrTooLongGap() {
		String tmpl = "您的验证码&*&，5分钟内有效";
		// The fixed text after the variable differs (10 instead of 5), so the match fails.
		assertFalse(handler.loopKeyMap(tmpl, "您的验证码8831，10分钟内有效", "12"));
		StringBuilder gap = new StringBuilder();
		for (int i = 0; i < 301; i++) {
			gap.append('x');
		}
		// A 301-character gap fails, while the 300-character version below passes, so 300 is the
		// longest variable part accepted.
		assertFalse(handler.loopKeyMap(tmpl, "您的验证码" + gap + "，5分钟内有效", "12"));
		assertTrue(handler.loopKeyMap(tmpl, "您的验证码" + gap.substring(1) + "，5分钟内有效", "12"));
	}

	@Test
	public void literalSegmentsAreNotRegex() {
		String template = "a.b(%%,%%{3}%%,%%)*";
		// "." and "()*" in the template must match only themselves. With "12" in the variable
		// part, the match succeeds inside the surrounding "x…y" and returns the template.
		assertEquals(template, SmsNoAuditNew.matcheTemplate(1L, "xa.b(12)*y", template));
		assertNull(SmsNoAuditNew.matcheTemplate(1L, "axb(12)*", template));
		// The same template returns null when the variable part holds "1234" instead of "12".
		assertNull(SmsNoAuditNew.matcheTemplate(1L, "a.b(1234)*", template));
	}
}
