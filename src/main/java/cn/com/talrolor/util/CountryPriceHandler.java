/*
 * Keeps an in-memory two-level map, gid to country to price, loaded from the file "price" under
 * the configured sync path. It follows the same reload scheme as the country-code map: getInstance
 * starts the thread and loads once synchronously, and the thread re-runs process every 60 seconds.
 * A reload replaces the whole map only when the "price.done" marker is newer than the last load,
 * or on every pass while that marker is missing. Prices are kept as the file's text.
 */
package cn.com.talrolor.util;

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

public class CountryPriceHandler extends Thread {
	
	private final static Logger log = LoggerFactory.getLogger(CountryPriceHandler.class);

    /**
     * Volatile so that callers see each map swapped in by a reload; a reload builds a new map and
     * never edits the one it replaces.
     */
    private static volatile Map<String, Map<String, String>> countryPriceMap = new ConcurrentHashMap<String, Map<String, String>>();
    private static CountryPriceHandler instance = null;

    private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"CountryPrice"+File.separator;
    private static String white_object_file = file_path+"price";
	private static String white_object_done = file_path+"price.done";
	private static long lastmodify = 0;
	
	public synchronized static CountryPriceHandler getInstance(){	
		if(instance ==null){
			instance = new CountryPriceHandler();
			instance.start();
			instance.process();
		}	
		
		return instance;
	}
	private CountryPriceHandler(){		
	}
	
	public void process(){
		try{
			File done_file = new File(white_object_done);
			if(done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				if(done_lastmodify>lastmodify){
					countryPriceMap = readFile();
					lastmodify = done_lastmodify;
				}
			}else{
				countryPriceMap = readFile();				
			}
		    
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void run(){
		while(true){
			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
	}
	

	
	
	/**
	 * Each line is "gid,country,price". A repeated gid and country pair keeps the last price. A
	 * blank line or a line with fewer than three fields is skipped.
	 */
	private static Map<String, Map<String, String>> readFile(){
		LineNumberReader read = null;
		Map<String, Map<String, String>> whiteMap = new HashMap<String, Map<String, String>>();
		try{
			log.debug("read country price:"+white_object_file);
			File file = new File(white_object_file);
			if(!file.exists()){
				log.debug("country price not exist");
				return whiteMap;
			}
	        read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
	        
	        String line = null;
	        int total =0;
	        while((line=read.readLine())!=null){
	        	total++;
	        	// Only the first three fields are used, so "g1,CN,0.05,x" still loads. A blank
	        	// line splits to one field and is skipped.
	        	String whiteArray[] = line.split(",");
	        	if (whiteArray.length < 3) {
	        		continue;
	        	}
	        	String gid = whiteArray[0];
	        	String country= whiteArray[1];
	        	String price = whiteArray[2];
	        	
	        	// Rows are grouped by gid: "g1,CN,0.05" and "g1,US,0.10" give {g1={CN=0.05,
	        	// US=0.10}}.
	        	String key = gid;

	        	if(whiteMap.containsKey(key)){
	        		Map<String, String> mdnMap = whiteMap.get(key);
	        		mdnMap.put(country, price);
	        	}else{
	        		Map<String, String> mdnMap = new HashMap<String, String>();
	        		mdnMap.put(country, price);
	        		whiteMap.put(key, mdnMap);
	        	}

	        }
	        log.debug("country price:"+total);
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}finally{
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return whiteMap;
	}
	
	/**
	 * Returns the current map object itself; a later reload points the field at a new map but
	 * leaves this returned one unchanged.
	 */
	public Map<String, Map<String, String>> getCountryPriceMap(){
		return countryPriceMap;
	}
}
