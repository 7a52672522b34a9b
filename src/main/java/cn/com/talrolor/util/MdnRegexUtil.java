package cn.com.talrolor.util;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carrier of a domestic mobile number from the carrier regexes in the settings (lt_reg, yd_reg,
 * dx_reg), compiled once: 1 Unicom, 2 Mobile, 3 Telecom, 0 unknown. A missing key only logs an
 * error and that carrier never matches, because many classes create this in static fields.
 */
public class MdnRegexUtil {
	private static Logger logger = LoggerFactory.getLogger(MdnRegexUtil.class);
	private static final MdnRegexUtil instance = new MdnRegexUtil();

	private final Pattern lt = compile("lt_reg");
	private final Pattern yd = compile("yd_reg");
	private final Pattern dx = compile("dx_reg");

	private MdnRegexUtil() {
	}

	public static MdnRegexUtil getInstance() {
		return instance;
	}

	private static Pattern compile(String key) {
		String reg = SystemMessage.getString(key);
		if (reg == null || "".equals(reg.trim())) {
			logger.error(key + " is not configured, numbers of that carrier give 0");
			return null;
		}
		return Pattern.compile(reg.trim());
	}

	/**
	 * The first match wins, in the order lt, yd, dx, like ShortUrlVisitLogParser.isValid.
	 */
	public int isValid(String mdn) {
		if (matches(lt, mdn)) {
			return 1;
		}
		if (matches(yd, mdn)) {
			return 2;
		}
		if (matches(dx, mdn)) {
			return 3;
		}
		return 0;
	}

	private static boolean matches(Pattern pattern, String mdn) {
		return pattern != null && pattern.matcher(mdn).matches();
	}
}
