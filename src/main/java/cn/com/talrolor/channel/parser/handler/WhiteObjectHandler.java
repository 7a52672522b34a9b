/*
 * Holds a whitelist of mdn values per spid, loaded from sync_file_path/white/white_object and
 * refreshed each minute by its own thread. getInstance creates the singleton, starts that thread
 * and runs an immediate load on the calling thread, so the first caller gets data when the file
 * exists. A reload runs when white_object.done is newer than the last stamp seen or is missing. It
 * replaces the whole map reference with a newly built one.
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
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteObjectHandler extends Thread {
	private static final Logger log = LoggerFactory.getLogger(WhiteObjectHandler.class);
	private static String WHITE_OBJECT_PREFIX = "white_object_";

	private static Map<String,Map<String,String>> whiteObjectMap = new ConcurrentHashMap<String, Map<String,String>>();

	private static WhiteObjectHandler instance = null;
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"white"+File.separator;
	private static String white_object_file = file_path+"white_object";
	private static String white_object_done = file_path+"white_object.done";
	private static long lastmodify = 0;

	/**
	 * Synchronized so concurrent first calls create and start only one refresh thread; the thread
	 * sleeps a minute before its first pass, so the initial load here runs first.
	 */
	public static synchronized WhiteObjectHandler  getInstance() {
		if (instance == null) {
			instance = new WhiteObjectHandler();
			instance.start();
			instance.process();
		}
		return instance;
	}

	private WhiteObjectHandler() {
	}

	public void process() {
		try {
			File done_file = new File(white_object_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					log.info("white_object_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					// The field is reassigned to the HashMap from readFile rather than filled in
					// place.
					whiteObjectMap = readFile();
					lastmodify = done_lastmodify;
				}
			}else{
				whiteObjectMap = readFile();
				log.debug("white_object_done no exists");
			}
			
		} catch (Exception e) { 
			e.printStackTrace();
		}

	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	private static Map<String,Map<String, String>> readFile(){
		LineNumberReader read = null;
		Map<String,Map<String, String>> whiteMap = new HashMap<String,Map<String, String>>();
		try {
			log.debug("read white_object:"+white_object_file );
			File file = new File(white_object_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));//读取文件
				String line = null;
				int total = 0;
				// Each line is spid,mdn and is stored under "white_object_"+spid as mdn mapped to
				// "1". A blank line or a line without a comma is skipped.
				while ((line = read.readLine()) != null) { //spid,mdn
					// Counts every line read, skipped ones included, so the logged size is a line
					// count rather than an entry count.
					total ++;
					// Fields past the second are ignored: "100,138,x" stores 138 under
					// white_object_100; a repeated pair collapses to one entry.
					String[] whiteArray = line.split(",");
					if (whiteArray.length < 2) {
						continue;
					}
					String spid = whiteArray[0];
					String mdn =  whiteArray[1]; 
					String key = WHITE_OBJECT_PREFIX+spid;
					if (whiteMap.containsKey(key)) {
						Map<String, String> mdnMap = whiteMap.get(key);
						mdnMap.put(mdn, "1");
					}else{
						Map<String, String> mdnMap = new HashMap<String, String>();
						mdnMap.put(mdn, "1");
						whiteMap.put(key, mdnMap);
					}
				}
				log.info("white object size:" + total);
			}else{
				log.debug("white_object_file not exist");
			}
		} catch (Exception e) { 
			log.error(e.getMessage(),e);
		}finally{
			try {
				if(read!=null)
					read.close();
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
		// A missing data file or a read error returns an empty or partial map, which still
		// replaces the current whitelist in process.
		return whiteMap;
	}

	public Map<String, Map<String,String>> getWhiteObjectMap() {
		return whiteObjectMap;
	}
}
