/*
 * Keeps a process-wide limit configuration that is parsed as JSON from the first line of a file in
 * the sync directory, and re-reads it from a background thread once a minute. The single instance
 * is built during class initialization. Its constructor loads the file once synchronously and then
 * starts the polling thread, so getSystemLimitConfig has a value as soon as the class is usable. A
 * companion done-file gates reloads: a newer modification time triggers a reload, and a missing
 * done-file forces a reload on every pass.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.entry.SystemLimitConfig;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalLimitHandler extends Thread {

	private static final Logger log = LoggerFactory.getLogger(GlobalLimitHandler.class);
	/**
	 * 限制配置文件目录
	 */
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "limit"
			+ File.separator;

	/**
	 * 文件名
	 */
	private static String fileName = file_path + "TimesLimit";
	private static String file_done = file_path + "TimesLimit.done";
	private static long lastmodify = 0;
	/**
	 * Must stay after the path fields and lastmodify, because static initializers run in textual
	 * order. Moved earlier, process would run with null paths, and a later lastmodify = 0 would
	 * wipe the timestamp that the first load recorded.
	 */
	private static GlobalLimitHandler instance = new GlobalLimitHandler();
	private volatile SystemLimitConfig systemLimitConfig = null;

	public static GlobalLimitHandler getInstance() {
		return instance;
	}

	
	public GlobalLimitHandler(){
			this.process();
			this.start();
	}

	
	
	public void	process(){
		try {
			 File done_file=new File(file_done);
			 if(done_file.exists())
			{
				long done_lastmodify = done_file.lastModified();
				 if(done_lastmodify>lastmodify)
				 {
				 log.info("auditWord_file_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
				 systemLimitConfig=readWordFileList();
				 lastmodify = done_lastmodify;
				 }
			}
			else{
				systemLimitConfig=readWordFileList();
				log.info("file_done no exists");	
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		while (true) {
			process();
			try {
				Thread.sleep(60L * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static SystemLimitConfig readWordFileList() {
		BufferedReader read = null;
		 
		try {
			log.info("read SystemLimitConfig:"+fileName);	
			File file = new File(fileName);
			if (file.exists()) {
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));

				String line = null;
				// 只解析第一行
				while ((line = read.readLine()) != null) {
					log.info("SystemLimitConfig :"+line);
					SystemLimitConfig lc=JSONObject.parseObject(line, SystemLimitConfig.class);
					return lc;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when the file is missing, empty or unparseable, so a reload in any of those
		// cases leaves the configuration null.
		return null;

	}


	public SystemLimitConfig getSystemLimitConfig() {
		return systemLimitConfig;
	}

}
