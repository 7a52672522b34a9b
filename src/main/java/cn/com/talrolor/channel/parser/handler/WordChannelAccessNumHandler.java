/*
 * Keeps a list of "channelId_callmdn,spId" strings built from
 * sync_file_path/sp_word_channel_accessnum/sp_accessnum and refreshed each minute by the
 * singleton's own thread. A reload runs when sp_accessnum.done is newer than the last stamp or is
 * absent. The new list is assigned only after the file is fully read. A missing data file or a
 * read error resets lastmodify to 0 so the next pass tries again.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordChannelAccessNumHandler extends HookThread {
	private static Logger log = LoggerFactory.getLogger(WordChannelAccessNumHandler.class);
	private static List<String> accessNum = new ArrayList<String>();
	private static WordChannelAccessNumHandler instance = null;
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sp_word_channel_accessnum"+File.separator;
	private static String file_name = file_path+"sp_accessnum";
	private static String file_done = file_path+"sp_accessnum.done";
	private static long lastmodify = 0;

	/**
	 * Starts the refresh thread but loads nothing, so the list is empty until its first pass about
	 * 60 seconds later.
	 */
	public static synchronized WordChannelAccessNumHandler getInstance() {
		if (instance == null) {
			instance = new WordChannelAccessNumHandler();
			instance.start();
		}
		return instance;
	}

	public void process() {
		try {
			File done_file = new File(file_done);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					log.debug("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					// The stamp is recorded before reading; readFile sets it back to 0 on failure
					// so the same done file triggers a retry.
					lastmodify = done_lastmodify;
					readFile();
				}
			}else{
				readFile();
				log.debug("sp_file_done no exists");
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
	private static void readFile(){
		LineNumberReader read = null;
		try {
			log.info("read file:"+file_name );
			File file = new File(file_name);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				int i = 1;
				List<String> accessNumList = new ArrayList<String>();
				while ((line = read.readLine()) != null) { //spId,callmdn,channelId
					String[] ss = line.split(",");
					// Lines with fewer than three fields are skipped and extra fields ignored:
					// "100,1065,20" becomes "20_1065,100".
					if(ss!=null && ss.length>=3){
						String spid = ss[0];
						String callmdn = ss[1];
						String channelid = ss[2];
						accessNumList.add(channelid+"_"+callmdn+","+spid);
					}
				}
				// Reached only after a full read; on an error the previous list stays in place.
				accessNum = accessNumList;
				log.info("sp info size:" + accessNumList.size());
			} else {
				lastmodify = 0;
			}
		} catch (Exception e) { 
			e.printStackTrace();
			log.error(e.getMessage());
			lastmodify = 0;
		}finally{
			try {
				if(read!=null)
					read.close();
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the list current at call time; a later reload assigns a new list instead of altering
	 * this one.
	 */
	public static List<String> getAccessNum() {
		return accessNum;
	}

}
