/*
 * Keeps an in-memory map from spid to a JSON object, loaded from a one-record-per-line file under
 * the sync_file_path directory and refreshed once a minute by the instance's own thread.
 * getInstance creates the single instance, starts its thread and then loads once on the caller's
 * thread, so lookups work as soon as the first call returns. A companion mapping.done file serves
 * as a change marker whose modification time decides whether the mapping file is read again. Each
 * load builds a fresh map and swaps the reference, so getSpDirectChannelMap sees either the old or
 * the new mapping as a whole.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpDirectChannelMappingHandler extends Thread {
	private static final Logger log = LoggerFactory.getLogger(SpDirectChannelMappingHandler.class);
	/**
	 * Replaced rather than edited on each load; volatile makes the new reference visible to lookup
	 * threads.
	 */
	private volatile Map<String, JSONObject> SpDirectChannelMap = new ConcurrentHashMap<String, JSONObject>();
	private static SpDirectChannelMappingHandler instance = null;
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sp_direct_channel" + File.separator;
	public String sp_direct_channel_file = file_path + "mapping";
	private String sp_direct_channel_file_done = file_path + "mapping.done";
	/**
	 * Modification time of mapping.done at the last load; starting at 0 means the first check
	 * loads whenever the marker exists.
	 */
	private static long lastmodify = 0;

	public static synchronized SpDirectChannelMappingHandler getInstance() {
		if (null == instance) {
			instance = new SpDirectChannelMappingHandler();
			instance.start();
			instance.process();
		}
		return instance;
	}

	private SpDirectChannelMappingHandler() {

	}

	public void process() {
		try {
			File done_file = new File(sp_direct_channel_file_done);
			// With the marker present, the file is reread only when the marker is newer than the
			// last load; without it, the file is reread on every call and lastmodify is not
			// updated.
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					SpDirectChannelMap = readFile();
					lastmodify = done_lastmodify;
				}
			} else {
				SpDirectChannelMap = readFile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Sleeps before processing because getInstance has already done the first load; an
				// interrupt is printed and the loop continues.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}

	/**
	 * Each line must be one JSON object; blank lines are skipped. A later line with the same spid
	 * overwrites an earlier one. A missing file returns an empty map. An error partway through is
	 * thrown, so process keeps the previous map and load time.
	 */
	private Map<String, JSONObject> readFile() {
		LineNumberReader read = null;
		Map<String, JSONObject> whiteMap = new HashMap<String, JSONObject>(16);

		try {
			log.debug("read " + "sp_direct_channel_file:" + sp_direct_channel_file);
			File file = new File(sp_direct_channel_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				int total = 0;
				while ((line = read.readLine()) != null) {
					total++;
					if (line.trim().isEmpty()) {
						continue;
					}
					JSONObject json = JSONObject.parseObject(line);
					String spid = json.getString("spid");
					whiteMap.put(spid, json);
				}
				log.info("sp_direct_channel_file:" + total);
			} else {
				log.info("sp_direct_channel_file not exist");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return whiteMap;
	}

	public JSONObject getSpDirectChannelMap(String spId) {
		return SpDirectChannelMap.get(spId);
	}

}
