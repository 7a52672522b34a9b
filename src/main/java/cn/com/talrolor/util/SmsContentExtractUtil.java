package cn.com.talrolor.util;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Extraction patterns from sms_system_config, as kept up to date by SystemConfigRefreshUtil. The
 * config key extract_X_pattern is stored there under X (domain, mobile, tel).
 */
public class SmsContentExtractUtil {

	private static final SmsContentExtractUtil instance = new SmsContentExtractUtil();

	private SmsContentExtractUtil() {
	}

	public static SmsContentExtractUtil getInstance() {
		return instance;
	}

	/**
	 * Null when the key is not configured or the config has not been loaded yet.
	 */
	public Pattern getPatternMap(String configKey) {
		String key = StringUtils.removeEnd(StringUtils.removeStart(configKey, "extract_"), "_pattern");
		return SystemConfigRefreshUtil.getInstance().getDomainPatternMap().get(key);
	}
}
