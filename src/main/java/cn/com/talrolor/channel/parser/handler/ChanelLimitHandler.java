package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel word-count limits, keyed by channelId: "wordnumber" is the longest content the channel
 * takes and "newChannelid" the channel (or "g" + group id) that longer content moves to; read by
 * ReturnCodeReSendHandler. Loaded from the sync file channelLimit, one JSON object per line, like
 * ChannelBlackSendLimitHandler. getInstance() does not start the thread (RedisMain calls process()
 * and start() itself); run() calls process() every 30 seconds, which rereads the file when its
 * .done marker is newer, or on every call when there is no marker.
 */
public class ChanelLimitHandler extends HookThread {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final String FILE_PATH = SystemMessage.getString("sync_file_path") + File.separator + "channelLimit" + File.separator;
	private static final String OBJECT_FILE = FILE_PATH + "channelLimit";
	private static final String OBJECT_FILE_DONE = OBJECT_FILE + ".done";
	private static long lastModify = 0l;
	private static volatile Map<String, Map<String, String>> params = new HashMap<String, Map<String, String>>();
	private static volatile ChanelLimitHandler instance;

	private ChanelLimitHandler() {
	}

	public static ChanelLimitHandler getInstance() {
		if (instance == null) {
			synchronized (ChanelLimitHandler.class) {
				if (instance == null) {
					instance = new ChanelLimitHandler();
				}
			}
		}
		return instance;
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}
			process();
		}
		down = true;
	}

	public void process() {
		try {
			File done_file = new File(OBJECT_FILE_DONE);
			if (done_file.exists()) {
				long done_lastModify = done_file.lastModified();
				if (done_lastModify > lastModify) {
					readFile();
					lastModify = done_lastModify;
				}
			} else {
				readFile();
				logger.info("channelLimit done no exists");
			}
		} catch (Exception e) {
			logger.error("channelLimit process error:" + e.getMessage(), e);
		}
	}

	private void readFile() {
		File file = new File(OBJECT_FILE);
		if (!file.exists()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				Map<String, String> lineMap = JSONObject.parseObject(line, new TypeReference<Map<String, String>>() {});
				map.put(lineMap.get("channelId"), lineMap);
			}
			// Swapped only after the whole file was read; a failed read keeps the old limits.
			params = map;
			logger.info("channelLimit size:" + map.size());
		} catch (Exception e) {
			logger.error("读取通道字数限制文件异常:" + e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	public Map<String, Map<String, String>> getParams() {
		return params;
	}
}
