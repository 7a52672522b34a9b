package cn.com.talrolor.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings: the properties files named system.properties on the classpath, read once as UTF-8
 * when the class loads. Where two hold a key, the one earlier on the classpath wins, so a folder put
 * first (src/main/rocket) changes only the keys it holds. A missing key gives null, or the caller's
 * default where one is passed.
 */
public class SystemMessage {
	private static Logger log = LoggerFactory.getLogger(SystemMessage.class);
	private static Properties props = new Properties();

	static {
		try {
			// Read last to first, so a key in a file earlier on the classpath wins.
			List<URL> files = Collections.list(SystemMessage.class.getClassLoader().getResources("system.properties"));
			Collections.reverse(files);
			for (URL file : files) {
				try (InputStream in = file.openStream()) {
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			}
			if (files.isEmpty()) {
				log.error("system.properties not found on the classpath");
			}
		} catch (Exception e) {
			log.error("load system.properties error", e);
		}
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}

	public static String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	public static Integer getInteger(String key) {
		String value = props.getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			log.error("setting " + key + " is not a number: " + value);
			return null;
		}
	}

	public static int getInteger(String key, int def) {
		Integer value = getInteger(key);
		return value == null ? def : value;
	}
}
