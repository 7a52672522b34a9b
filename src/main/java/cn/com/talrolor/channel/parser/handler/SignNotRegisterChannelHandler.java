/*
 * Loads a per-SP channel remapping from a semicolon-separated sync file and rereads it on a 30 s
 * background loop. The reload is triggered by a newer ".done" marker, or happens every pass when
 * no marker exists. getInstance creates and starts the single thread, and getSpchannelMap returns
 * the latest fully read map.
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

public class SignNotRegisterChannelHandler extends Thread{
	
	private static final Logger log =LoggerFactory
			.getLogger(SignNotRegisterChannelHandler.class);
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sign_notregister_channel"+File.separator;
	private static String channel_file = file_path+"sign_channel";
	private static String channel_file_done =file_path+"sign_channel.done";
	/**
	 * Static timestamp of the ".done" file at the last reload. Zero makes the first marker found
	 * trigger a read.
	 */
	private static long lastmodify = 0;
	private static SignNotRegisterChannelHandler instance;
	
	
	/**
	 * Maps spId to a map from old channel to new channel. It is swapped as a whole by readFile.
	 */
	private volatile Map<String,Map<String,String>> spchannelMap = new ConcurrentHashMap<String,Map<String,String>>();
	
	
	/**
	 * Synchronized lazy creation; the thread is started exactly once, by the call that creates it.
	 */
	public static synchronized SignNotRegisterChannelHandler getInstance() {
        if (instance == null) {
        	instance = new SignNotRegisterChannelHandler();
            instance.start();
        }
        return instance;
    }
	public void process() {
		try {
			File done_file = new File(channel_file_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					log.info("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
					readFile();
					lastmodify = done_lastmodify;
				}
			
			}else{
				readFile();
				log.info("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Loops with no exit condition; an interrupt is printed and the loop continues.
	 */
	public void run(){
		while (true) {
			process();
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void readFile(){
		LineNumberReader read = null;
		Map<String,Map<String,String>> spchannelMap = new ConcurrentHashMap<String,Map<String,String>>();
		try{
			File file = new File(channel_file);
			if(file.exists()){
				
				read = new LineNumberReader(new InputStreamReader(
	                    new FileInputStream(file),"utf-8"));
				String line = null;
				while((line=read.readLine())!=null){
					// The limit of 3 keeps any further semicolons inside the new channel:
					// "sp1;100;200;x" gives newchannel "200;x". Lines with fewer than three fields
					// are skipped.
					String[] record = line.split(";",3);
					if(record!=null&&record.length>=3){
						String spId = record[0];
						String oldchannel = record[1];
						String newchannel = record[2];
						if(spId!=null&&!"".equals(spId)){
							Map<String,String> spChannel = spchannelMap.get(spId);
							if(spChannel==null){
								spChannel = new HashMap<String,String>();
								spchannelMap.put(spId, spChannel);
							}
							// When the same spId and old channel appear twice, the later line's
							// new channel wins.
							spChannel.put(oldchannel, newchannel);
						}
					}
				}
			}
			// The field is replaced only after the whole file has been read; an exception before
			// this line leaves the previous map in place.
			this.spchannelMap = spchannelMap;
			log.info("SignNotRegister channel size:"+spchannelMap.size());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if (read != null) {
						read.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
	}


	public Map<String, Map<String, String>> getSpchannelMap() {
		return spchannelMap;
	}
	
	
	
}
