package cn.com.talrolor.util;

import cn.com.talrolor.channel.parser.IPArea;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Area of an IPv4 address from the classpath file ip_area.txt, one
 * "startIp,endIp,province,city" range a line, loaded when the class loads.
 */
public class IPAreaValidUtil {
	private static Logger logger = LoggerFactory.getLogger(IPAreaValidUtil.class);
	private static final String DATA_FILE = "ip_area.txt";

	/** start of range -> {end of range, province, city} */
	private static final TreeMap<Long, Object[]> ranges = load();

	private static TreeMap<Long, Object[]> load() {
		TreeMap<Long, Object[]> map = new TreeMap<Long, Object[]>();
		try (InputStream in = IPAreaValidUtil.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
			if (in == null) {
				logger.error(DATA_FILE + " not found on the classpath");
				return map;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(",", -1);
				if (f.length < 4) {
					logger.warn("skip bad line in " + DATA_FILE + ":" + line);
					continue;
				}
				map.put(toLong(f[0].trim()), new Object[] { toLong(f[1].trim()), f[2].trim(), f[3].trim() });
			}
		} catch (Exception e) {
			logger.error("load " + DATA_FILE + " error:" + e.getMessage(), e);
		}
		logger.info("IPAreaValidUtil loaded " + map.size() + " ip ranges");
		return map;
	}

	/**
	 * "a.b.c.d" as an unsigned 32-bit number; -1 when it is not a dotted IPv4 address.
	 */
	private static long toLong(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		try {
			for (String part : parts) {
				value = (value << 8) | Integer.parseInt(part);
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return value;
	}

	/**
	 * Returns null when the address lies in no known range.
	 */
	public static IPArea getIprea(String ip) {
		long value = toLong(ip.trim());
		Map.Entry<Long, Object[]> entry = ranges.floorEntry(value);
		if (value < 0 || entry == null || value > (Long) entry.getValue()[0]) {
			return null;
		}
		IPArea area = new IPArea();
		area.setIp(ip);
		area.setProvince((String) entry.getValue()[1]);
		area.setCity((String) entry.getValue()[2]);
		return area;
	}
}
