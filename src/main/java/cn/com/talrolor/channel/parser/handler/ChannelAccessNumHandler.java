package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the channel access numbers (channelId to access number) loaded from the sync file
 * channel_accessnum, one "channelId,accessNum" line each. Built like WordChannelAccessNumHandler:
 * getInstance() starts the poller, which calls process() every 60 seconds, and process() rereads
 * the file when the .done marker is newer (on every call when there is no marker).
 */
public class ChannelAccessNumHandler extends HookThread {
	private static Logger log = LoggerFactory.getLogger(ChannelAccessNumHandler.class);
	private static Map<String, String> accessNum = new HashMap<String, String>();
	private static ChannelAccessNumHandler instance = null;
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_accessnum" + File.separator;
	private static String file_name = file_path + "channel_accessnum";
	private static String file_done = file_path + "channel_accessnum.done";
	private static long lastmodify = 0;

	public static synchronized ChannelAccessNumHandler getInstance() {
		if (instance == null) {
			instance = new ChannelAccessNumHandler();
			instance.start();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify) {
					log.debug("channel_accessnum done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					lastmodify = done_lastmodify;
					readFile();
				}
			} else {
				readFile();
				log.debug("channel_accessnum done no exists");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
			process();
		}
		down = true;
	}

	private static void readFile() {
		LineNumberReader read = null;
		try {
			File file = new File(file_name);
			if (file.exists()) {
				log.info("read file:" + file_name);
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				Map<String, String> map = new HashMap<String, String>();
				while ((line = read.readLine()) != null) { // channelId,accessNum
					String[] ss = line.split(",");
					if (ss.length >= 2) {
						map.put(ss[0].trim(), ss[1].trim());
					}
				}
				// Swapped only after the whole file was read; a failed read keeps the old map.
				accessNum = map;
				log.info("channel accessnum size:" + map.size());
			} else {
				lastmodify = 0;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			lastmodify = 0;
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
