/*
 * Keeps an in-memory map from spId to callmdn read from user_file under sync_file_path/user, with
 * run rechecking it once a minute. A user_file.done timestamp newer than the last one seen
 * triggers a reread. If the done file is absent, the data file is reread on every pass. Each
 * reload builds a fresh map and swaps it into the volatile field, so readers see either the old
 * map or the complete new one.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoHandler extends HookThread {
	private static Logger log = LoggerFactory.getLogger(UserInfoHandler.class);
	
	/**
	 * Matches tab-separated key=value pairs; the value runs to the next tab and may be empty.
	 * Example: "spId=100\tcallmdn=1065" yields spId 100 and callmdn 1065.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private volatile Map<String,String> spInfoMap = new LinkedHashMap<String,String>();
	
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"user"+File.separator;
	private static String user_file = file_path+"user_file";
	private static String user_file_done = file_path+"user_file.done";
	private static long lastmodify = 0;

	private static UserInfoHandler instance = null;
	/**
	 * Creates the instance but neither starts the thread nor loads data, so the map stays empty
	 * until process runs.
	 */
	public static UserInfoHandler getInstance(){
		if(instance == null){
			instance =  new UserInfoHandler();
		}
		return instance;
	}
	public void process() {
		try {
			File done_file = new File(user_file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					log.debug("user_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					spInfoMap = readFile();
					lastmodify = done_lastmodify;
				}
			}else{
				spInfoMap = readFile();
				log.debug("user_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// The sleep comes before process, so the first load happens about 60 seconds after start;
		// down is set only once the loop sees stop.
		while (!stop) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
		log.info("UserInfoHandler "+" is stop");
		down = true;
	}
	
	private static Map<String,String> readFile(){
		LineNumberReader read = null;
		Map<String,String> spMap = new LinkedHashMap<String,String>();
		try {
			log.info("read user_file:"+user_file );
			File file = new File(user_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) { //spId=xxx\tcallmdn=xxx
					Properties tt = parse(line);
					String  spId = tt.getProperty("spId");
					String  callmdn = tt.getProperty("callmdn");
					// A repeated spId overwrites the earlier callmdn; a line missing either key
					// stores a null key or value.
					spMap.put(spId, callmdn);
				}
			}
			log.info("socket sp size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(read!=null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A missing file yields an empty map and a read error a partial one, and process installs
		// either as the current map.
		return spMap;
	}
	private static Properties parse(String line) {
		Matcher m = Pattern.compile(parsePattern).matcher(line);
		Properties result = new Properties();
		while (m.find())
		{
			String key = m.group(1).trim();
		    String value = m.group(2).trim();
		    result.put(key, value);
		}
		return result;
	}
	public Map<String, String> getSpInfoMap() {
		return spInfoMap;
	}
}
