/*
 * Keeps an in-memory map of API service-provider records loaded from a tab-separated key=value
 * file under the sync_file_path directory, and refreshes it from a background thread. The shared
 * static instance reads the file and starts its own thread when the class is first loaded, and run
 * then calls process once a minute without end. process reloads when the ".done" file has a newer
 * modification time and the data file and ".tmp" file have equal lengths, or on every pass while
 * no ".done" file exists. Readers use getSpInfoMap, which never returns null.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiSpInfoHandler extends Thread {
	private static final Logger log = LoggerFactory.getLogger(SpInfoHandler.class);

	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	
	public static String SP_PREFIX = "apisp_";

	/**
	 * Each reload assigns a whole new map, so entries put through setSpInfoMap last only until the
	 * next reload.
	 */
	private static volatile Map<String, Map<String,String>> spInfoMap = new ConcurrentHashMap<>(16);
	
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "apisp" + File.separator; 
	private static String sp_file  = file_path + "sp_file" ;
	private static String sp_file_done = file_path + "sp_file.done";
	private static String sp_file_tmp = file_path + "sp_file.tmp";
	
	private static long lastmodify = 0;

	private static ApiSpInfoHandler instance =  new ApiSpInfoHandler();

	public static ApiSpInfoHandler getInstance() {
		return instance;
	}
	
	public ApiSpInfoHandler() {
		spInfoMap = readFile();
		this.start();
	}
	/**
	 * 程序处理
	 */
	public void process() {
		try {
			File done_file = new File(sp_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();// 文件修改时间
				// lastmodify advances even when the size check fails, so that ".done" timestamp is
				// not retried and a reload waits for the ".done" file to change again.
				if (done_lastmodify > lastmodify) {
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify "
							+ new Date(lastmodify));
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					// 判断是两个文件的大小是否一致
					if (file.length() == file_tmp.length()) {
						// 一致则开始读取
						spInfoMap = readFile();
					}
					lastmodify = done_lastmodify;
				}
			} else {// 文件不存在
				spInfoMap = readFile();
				log.info("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (true) {
			process();
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSpInfoMap(String key, Map<String,String> infoMap) {
		// A non-null, non-empty map is stored under key; null or an empty map removes the key
		// instead.
		if (infoMap != null && (infoMap == null || infoMap.size() != 0)) {
			spInfoMap.put(key, infoMap);
		} else {
			spInfoMap.remove(key);
		}
	}

	/**
	 * 读取文件
	 * 
	 * @return
	 */
	private static Map<String, Map<String, String>> readFile() {
		LineNumberReader read = null;
		Map<String, Map<String, String>> spMap = new ConcurrentHashMap<>();
		try {
			log.debug("read sp_file:" + sp_file);
			File file = new File(sp_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null ) {
					// 读取行数据转换Properties
					Properties record = parse(line);
					String LoginName = record.get("username") + "";
					String spId = record.get("id") + "";
					// The record key is "apisp_" + id + "_" + username, so a line
					// "id=12\tusername=abc" gives "apisp_12_abc". A missing field appears as
					// "null", and a later line with the same key replaces the earlier one.
					String key = SP_PREFIX + spId + "_" + LoginName;
					spMap.put(key,(Map<String, String>)(Map)record);
				}
				log.debug("sp info size:" + spMap.size());
			}
		} catch (Exception e) {
			// On a read error the records gathered so far are still returned and replace the live
			// map.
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
		return spMap;
	}

	/**
	 * 数据行解析
	 * 
	 * @param line
	 * @return
	 */
	private static Properties parse(String line) {
		// Each match is a key without '=' or tab, then '=', then a value running up to the next
		// tab, so a value may itself contain '='; both parts are trimmed.
		Matcher m = Pattern.compile(parsePattern).matcher(line);
		Properties result = new Properties();
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}

	/**
	 * 获取
	 * 
	 * @param key
	 * @return
	 */
	public Map<String, String> getSpInfoMap(String key) {
		if (spInfoMap != null) {
			Map<String, String> subMap = spInfoMap.get(key);
			// A missing key yields a new empty map that is not stored.
			if (subMap == null) {
				subMap = new HashMap<String,String>();
			}
			return subMap;
		} else {
			Map<String, String> subMap = new HashMap<String,String>();
			return subMap;
		}
	}

}
