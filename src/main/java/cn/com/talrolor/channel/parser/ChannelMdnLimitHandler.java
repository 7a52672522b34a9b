/*
 * Keeps an in-memory table of per-channel limit records loaded from a comma-separated "limit" file
 * under the configured sync directory, and refreshes it from a background loop. run wakes once a
 * minute and calls process. process reloads the file when the "limit.done" marker is newer than
 * the last one handled and "limit" and "limit.tmp" have equal length, and it reloads on every pass
 * while the marker is absent. readFile always builds a new map, which process then assigns to the
 * shared static field, so getChannelLimitMap callers hold either the old table or the new one,
 * never one being filled.
 */
package cn.com.talrolor.channel.parser;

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
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelMdnLimitHandler extends HookThread{
	private static final Logger log = LoggerFactory.getLogger(ChannelMdnLimitHandler.class);
	private static Map<String, Map<String,String> > channelLimitMap = new ConcurrentHashMap<String, Map<String,String> >();
	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "channel_mdn_limit" + File.separator;
	private static String sp_file = file_path + "limit";
	private static String sp_file_done = file_path + "limit.done";
	private static String sp_file_tmp = file_path + "limit.tmp";
	/**
	 * Modification time of the last marker handled; starting at 0 makes the first existing marker
	 * trigger a load.
	 */
	private static long lastmodify = 0L;
	
	
	private static ChannelMdnLimitHandler instance = null;
	
	public static ChannelMdnLimitHandler getInstance() {
		if (instance == null) {
			instance = new ChannelMdnLimitHandler();
		}
		return instance;
	}
	
	public void process() {
		try {
			File done_file = new File(sp_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify > lastmodify){
					
					log.info("limit new modify time " + new Date(done_lastmodify) +",lastmodify " + new Date(lastmodify));
					
					File file_tmp = new File(sp_file_tmp);
					
					File file = new File(sp_file);
					// The reload happens only when "limit" and "limit.tmp" have the same length,
					// yet lastmodify is still advanced below, so a skipped marker does not trigger
					// again until its modification time changes.
					if(file.length() == file_tmp.length()) {
						channelLimitMap = readFile();
					}
					
					lastmodify = done_lastmodify;
				}
			}else{//done消失
				// While the marker is missing the file is reread every minute; if "limit" is
				// missing too, the table becomes empty.
				channelLimitMap = readFile();
				log.info("limit no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Sleeps before the first process call, so the table stays empty for about a minute unless
		// process is called directly.
		while(true) {
			try {
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	
	//读取文件到map
	private static Map<String, Map<String,String> > readFile(){
		LineNumberReader read = null;
		// Each line is split on commas: field 0 is the channel id, and fields 1 to 7 are stored as
		// oneday, threeday, nday, ntimes, begin, end and limitname only when present. For example
		// "c1,5,10" gives c1 → {oneday=5, threeday=10}. A later line with the same id replaces the
		// earlier one, and an empty line yields key "" with an empty record. On an exception the
		// rows parsed so far are returned.
		Map<String,Map<String,String>> spMap = new ConcurrentHashMap<String,Map<String,String>>();
		try {
			log.info("read limit_file:" + sp_file);
			File file = new File(sp_file);
			if(file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				
				String line = null;
				
				while ((line = read.readLine()) != null) {
					//channelid,oneday,threeday,nday,ntimes,begin,end,limitname
					String[] ss = line.split(",");
					
					Map<String,String> record = new HashMap<String,String>();
					if(ss != null && ss.length >= 1){
						String channelId = ss[0];
						if(ss.length >= 2){
							String oneday = ss[1];
							record.put("oneday", oneday);
						}
						if(ss.length >= 3){
							String threeday = ss[2];
							record.put("threeday", threeday);
						}
						if(ss.length >= 4){
							String nday = ss[3];
							record.put("nday", nday);
						}
						if(ss.length >= 5){
							String ntimes = ss[4];
							record.put("ntimes", ntimes);
						}
						if(ss.length >= 6){
							String begin = ss[5];
							record.put("begin", begin);
						}
						if(ss.length >= 7){
							String end = ss[6];
							record.put("end", end);
						}
						if(ss.length >= 8){
							String limitname = ss[7];
							record.put("limitname", limitname);
						}
						
						spMap.put(channelId, record);
						log.info(channelId + ":" + record);
					}
				}
			}
			log.info("limit size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(read != null) read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return spMap;
	}

	public Map<String, Map<String, String>> getChannelLimitMap() {
		// Returns the live shared map; a later reload replaces the field rather than changing this
		// map.
		return channelLimitMap;
	}

}
