package cn.com.talrolor.util;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template match for contents that skip audit. A template is a list of segments separated by
 * "%%,%%". A segment "{N}" is a variable of up to N characters (any, line breaks included); every
 * other segment is literal text. "A%%,%%{300}%%,%%B" matches any content holding "A", then at
 * most 300 characters, then "B".
 */
public class SmsNoAuditNew {

	private static final Logger logger = LoggerFactory.getLogger(SmsNoAuditNew.class);

	private static final String SEPARATOR = "%%,%%";

	private static final Pattern VARIABLE = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * Returns the template when the content contains a match, otherwise null.
	 */
	public static String matcheTemplate(Long spId, String content, String template) {
		if (content == null || template == null || "".equals(template)) {
			return null;
		}
		StringBuilder regex = new StringBuilder();
		for (String segment : template.split(Pattern.quote(SEPARATOR), -1)) {
			if (VARIABLE.matcher(segment).matches()) {
				regex.append("[\\s\\S]{0,").append(segment, 1, segment.length() - 1).append("}");
			} else if (!segment.isEmpty()) {
				regex.append(Pattern.quote(segment));
			}
		}
		boolean found = Pattern.compile(regex.toString()).matcher(content).find();
		logger.debug("spId:" + spId + ",template:" + template + ",match:" + found);
		return found ? template : null;
	}
}
