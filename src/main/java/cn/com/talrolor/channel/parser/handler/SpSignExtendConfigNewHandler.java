/*
 * Mirrors two JSON-lines files from the sync directory's sp_sign_extend folder into two string
 * maps, one keyed by sp_id plus sign and one keyed by gid plus sign, each value being the
 * extension and the fixed-extend value joined by an underscore. The loop in run calls process and
 * then processSub every minute. Each check-and-read pair has its own .done file and its own
 * timestamp, so one file reloading or failing leaves the other map alone. Each read builds a new
 * map and assigns it to a volatile field, so the getters return a complete snapshot.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignExtendConfigNewHandler extends HookThread {
	private final Logger logger = LoggerFactory.getLogger(SpSignExtendConfigNewHandler.class);
	private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_sign_extend"
			+ File.separator;
	private final String spSignExtendFile = BasePath + "sp_sign_extend_new";
	private final String spSignExtendDone = BasePath + "sp_sign_extend_new.done";
	private final String spSignExtendSubFile = BasePath + "sp_sign_extend_sub";
	private final String spSignExtendSubDone = BasePath +"sp_sign_extend_sub.done";
	
	/**
	 * Swapped whole by readFile; values look like "12_1" for sp_sign_extend "12" and fixed_extend
	 * 1.
	 */
	private volatile Map<String, String> spSignExtendMap = new ConcurrentHashMap<String, String>();
	public Logger getLogger() {
		return logger;
	}
	public Map<String, String> getSpSignExtendMap() {
		return spSignExtendMap;
	}
	public Map<String, String> getSpSignExtendSubMap() {
		return spSignExtendSubMap;
	}
	
	/**
	 * Same value form as spSignExtendMap, but filled from the sub file by readFileSub and keyed by
	 * gid plus sign.
	 */
	private volatile Map<String, String> spSignExtendSubMap = new ConcurrentHashMap<String, String>();
	
	private static volatile SpSignExtendConfigNewHandler spSignExtendConfigNewHandler;
	
	
	private SpSignExtendConfigNewHandler() {

	}

	public static SpSignExtendConfigNewHandler getInstance() {
		if (spSignExtendConfigNewHandler == null) {
			synchronized (SpSignExtendConfigNewHandler.class) {
				if (spSignExtendConfigNewHandler == null) {
					spSignExtendConfigNewHandler = new SpSignExtendConfigNewHandler();
				}
			}
		}
		return spSignExtendConfigNewHandler;
	}

	@Override
	public void run() {
		logger.info("SpSignExtendConfigHandler start");
		// Main file first, then sub file, then a 60 000 ms sleep; an interrupt only shortens the
		// wait.
		while (!this.stop) {
			process();
			processSub();
			try {
				sleep(1000 * 60);
			} catch (InterruptedException e) {
				logger.error("InterruptedException: " + e.getMessage());
			}
		}
		logger.info("SpSignExtendConfigHandler stop");
	}
	
	private void process() {

		try {
			File done_file = new File(spSignExtendDone);
			if (done_file.exists()) {
				long doneLastModify = done_file.lastModified();
				if (doneLastModify > lastModify) {
					readFile();
					// Set only after readFile returns, and readFile swallows its own errors, so a
					// failed parse still marks this .done time as handled.
					this.lastModify = doneLastModify;
				}
			} else {
				// Without a .done file the data file is reread every cycle.
				readFile();
			}
		} catch (Exception e) {
			logger.error("process sp sign extend error:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 读取文件
	 */
	private void readFile() {
		long start = System.currentTimeMillis();
		BufferedReader br = null;

		File file = new File(spSignExtendFile);
		if (!file.exists()) {
			logger.info("sp sign extend file not exist");
			return;
		}
		try {
			br = new BufferedReader(new FileReader(spSignExtendFile));
			String line = "";
			Map<String, String> resultMap = new ConcurrentHashMap<String, String>();
			while ((line = br.readLine()) != null) {
				String spId = "";
				String sign = "";
				String spSignExtend = "";
				Integer fixedExtend;
				JSONObject obj = JSONObject.parseObject(line);
				spId = obj.getString("sp_id");
				sign = obj.getString("sign");
				spSignExtend = obj.getString("sp_sign_extend");

				fixedExtend = obj.getInteger("fixed_extend");
				
				String key = spId + sign;
				// A missing field turns into the text null through string concatenation, e.g. no
				// fixed_extend gives "12_null"; for duplicate keys the last line wins.
				resultMap.put(key, spSignExtend + "_" + fixedExtend);
			}
			// Reached only if all lines parsed; an exception keeps the previous map.
			spSignExtendMap = resultMap;
		} catch (Exception e) {
			logger.error("read sync file error:" + e.getMessage(), e);
		} finally {
			long end = System.currentTimeMillis();
			// The size logged is of whichever map is current, which is the old one after a
			// failure.
			logger.info("sync config success:" + spSignExtendMap.size() + "条,cost:" + (end - start) + "ms");
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					logger.error("close BufferedReader error:" + e.getMessage(), e);
				}
			}
		}
	}
	
	
	/**
	 * lastModify tracks the main .done file and lastModify1 the sub .done file; both start at 0,
	 * so the first existing .done file triggers a read.
	 */
	private long lastModify = 0L;
	private long lastModify1 = 0L;
	
	
	
	private void processSub() {

		try {
			File done_file = new File(spSignExtendSubDone);
			if (done_file.exists()) {
				long doneLastModify = done_file.lastModified();
				// Compares against lastModify1, kept apart from the main file's mark so the two
				// files reload independently.
				if (doneLastModify > lastModify1) {
					readFileSub();
					this.lastModify1 = doneLastModify;
				}
			} else {
				readFileSub();
			}
		} catch (Exception e) {
			logger.error("process sp sign extend error:" + e.getMessage(), e);
		}
	}
	
	
	/**
	 * 读取文件
	 */
	private void readFileSub() {
		long start = System.currentTimeMillis();
		BufferedReader br = null;

		File file = new File(spSignExtendSubFile);
		if (!file.exists()) {
			logger.info("sp sign extend file not exist");
			return;
		}
		try {
			br = new BufferedReader(new FileReader(spSignExtendSubFile));
			String line = "";
			Map<String, String> resultMap = new ConcurrentHashMap<String, String>();
			while ((line = br.readLine()) != null) {
				String gid = "";
				String sign = "";
				String spSignExtend = "";
				Integer fixedExtend;
				JSONObject obj = JSONObject.parseObject(line);
				gid = obj.getString("gid");
				sign = obj.getString("sign");
				spSignExtend = obj.getString("sp_sign_extend");
				
			  fixedExtend =obj.getInteger("fixed_extend");
				
				// gid and sign are joined with no separator, as sp_id and sign are in readFile.
				String key = gid + sign;
				resultMap.put(key, spSignExtend + "_" + fixedExtend);
			}
			// Only a fully parsed file replaces the sub map; on any exception the previous one
			// stays.
			spSignExtendSubMap = resultMap;
		} catch (Exception e) {
			logger.error("read sync file error:" + e.getMessage(), e);
		} finally {
			long end = System.currentTimeMillis();
			logger.info("subsync config success:" + spSignExtendSubMap.size() + "条,cost:" + (end - start) + "ms");
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					logger.error("close BufferedReader error:" + e.getMessage(), e);
				}
			}
		}
	}
}
