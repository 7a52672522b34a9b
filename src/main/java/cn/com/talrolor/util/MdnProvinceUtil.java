package cn.com.talrolor.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Province and city of a mobile number from its 7-digit prefix (号段). The table is the classpath
 * file mdn_province.txt, one "prefix,province,city" a line. RedisMain calls init() at start; the
 * lookups load it on first use when nobody did (ApiReportMain). An unknown prefix gives null.
 */
public class MdnProvinceUtil {
	private static Logger logger = LoggerFactory.getLogger(MdnProvinceUtil.class);
	private static final String DATA_FILE = "mdn_province.txt";

	/** prefix -> {province, city} */
	private static volatile Map<String, String[]> areas;

	public static synchronized void init() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		try (InputStream in = MdnProvinceUtil.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
			if (in == null) {
				logger.error(DATA_FILE + " not found on the classpath");
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] fields = line.split(",", -1);
					if (fields.length < 3) {
						logger.warn("skip bad line in " + DATA_FILE + ":" + line);
						continue;
					}
					map.put(fields[0].trim(), new String[] { fields[1].trim(), fields[2].trim() });
				}
			}
		} catch (Exception e) {
			logger.error("load " + DATA_FILE + " error:" + e.getMessage(), e);
		}
		areas = map;
		logger.info("MdnProvinceUtil loaded " + map.size() + " number segments");
	}

	private static String[] get(String prefix) {
		if (areas == null) {
			synchronized (MdnProvinceUtil.class) {
				if (areas == null) {
					init();
				}
			}
		}
		return areas.get(prefix);
	}

	public static String getMdnProvince(String prefix) {
		String[] area = get(prefix);
		return area == null ? null : area[0];
	}

	public static String getMdnCity(String prefix) {
		String[] area = get(prefix);
		return area == null ? null : area[1];
	}
}
