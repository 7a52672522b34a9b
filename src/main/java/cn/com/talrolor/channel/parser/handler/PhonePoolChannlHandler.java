/*
 * Keeps an in-memory list of channel ids read from a sync file and reloads it once a minute on a
 * HookThread. process checks a .done marker: when the marker's modification time is newer than the
 * last one seen, it reloads the list only if phone_pool and phone_pool.tmp have equal sizes. With
 * no marker present, it reloads on every pass. The list sits under the single key
 * "phonepool_channelid" in a shared static map that getPhonePoolMap exposes directly.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhonePoolChannlHandler extends HookThread {

	private static Logger log = LoggerFactory.getLogger(PhonePoolChannlHandler.class);

	/**
	 * Matches tab-separated key=value pairs, where a key is a run without = or tab and a value is
	 * a run without tab, so "channlId=12\tname=a" gives channlId 12 and name a.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";

	private static Map<String, List<String>> phonePoolMap = new ConcurrentHashMap<String, List<String>>();

	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "phone_pool_channel"
			+ File.separator;

	private static String phone_pool_channel_file = file_path + "phone_pool";

	private static String phone_pool_channel_file_tmp = file_path + "phone_pool.tmp";

	private static String phone_pool_channel_file_done = file_path + "phone_pool.done";

	private static long lastmodify = 0;

	private static PhonePoolChannlHandler instance = null;

	public static PhonePoolChannlHandler getInstance() {
		if (instance == null) {
			instance = new PhonePoolChannlHandler();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(phone_pool_channel_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.info("phone_pool_done new modify time " + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					File file_tmp = new File(phone_pool_channel_file_tmp);
					File file = new File(phone_pool_channel_file);
					long fileSize = file.length();
					long fileSizeTmp = file_tmp.length();
					if (fileSize == fileSizeTmp) {
						phonePoolMap.put("phonepool_channelid", readFile());
					}
					// The marker time is recorded even when the sizes differ, so that marker is
					// not retried until it changes again.
					lastmodify = done_lastmodify;
				}
			} else {
				phonePoolMap.put("phonepool_channelid", readFile());
				log.info("phone_pool_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// Sleeps before the first load, so the map holds no list for the first minute unless
		// process is called directly; down is set once stop ends the loop.
		while (!stop) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
		log.info("PhonePoolChannlHandler is stop");
		down = true;
	}

	private static List<String> readFile() {

		LineNumberReader read = null;
		List<String> list = new ArrayList<String>();
		try {
			log.info("read sp_file:" + phone_pool_channel_file);
			File file = new File(phone_pool_channel_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				// A line without channlId adds null, a missing file yields an empty list, and a
				// read error returns the lines read so far.
				while ((line = read.readLine()) != null) {
					Map record = parse(line);
					String channlId = (String) record.get("channlId");
					list.add(channlId);
				}
			}
			log.info("phonepool_channelid size:" + JSON.toJSONString(list));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private static Properties parse(String line) {
		Matcher m = Pattern.compile(parsePattern).matcher(line);
		Properties result = new Properties();
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}

	public Map<String, List<String>> getPhonePoolMap() {
		return phonePoolMap;
	}

}
