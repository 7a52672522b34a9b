/*
 * Keeps two process-wide lookup tables of merchant records read from sp_file under the configured
 * sync_file_path: one keyed by spId, one keyed by spId followed by user_id. run calls process
 * every 60 seconds. process reloads in two cases: the sp_file.done marker is newer than the last
 * one handled and sp_file matches sp_file.tmp in length, or no marker exists. A reload builds
 * fresh maps with readFile and readFileByUserId and then swaps the volatile references, so callers
 * that already fetched a map through the getters keep reading the old one.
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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 全局静态对象
 */
public class SpInfoHandler extends HookThread {
	private static Logger log = LoggerFactory
			.getLogger(SpInfoHandler.class);
	/**
	 * Group 1 takes a key of characters other than = and tab, and group 2 takes the value up to
	 * the next tab, so a value may itself contain =; for example "a=b=c" yields key a with value
	 * b=c.
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	/**
	 * 1、全局唯一一份指针，实时更新，速度不能太慢
	 * 2、新旧指针同时持有，确保旧指针在查询完毕前一直有效
	 */
	// 以spid为key取出商户信息
	private static volatile Map<String, Map<String, String>> spIdMap = new ConcurrentHashMap<String, Map<String, String>>();
	// 以spid+user_id为key取出商户信息
	private static volatile Map<String, Map<String, String>> spIdAndUserIdMap = new ConcurrentHashMap<String, Map<String, String>>();

	private static String file_path = SystemMessage.getString("sync_file_path")+ File.separator + "sp" + File.separator;
	private static  String sp_file = file_path + "sp_file" ;
	private static String sp_file_done = file_path + "sp_file.done";
	private static String sp_file_tmp = file_path + "sp_file.tmp";
	/**
	 * Modification time of the last sp_file.done handled; it starts at 0, so the first marker seen
	 * always counts as new.
	 */
	private static long lastmodify = 0;
	private static SpInfoHandler instance = null;
	
	public static SpInfoHandler getInstance(){
		if (instance == null){
			instance = new SpInfoHandler();
		}
		return instance;
	}
	public void process(){
		try{
			File done_file = new File(sp_file_done);
			if (done_file.exists()){
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastmodify){
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastmodify));
					// 临时文件与正式文件长度一致时才重新读取并赋值
					File file_tmp = new File(sp_file_tmp);
					File file = new File(sp_file);
					// Equal length is the only check made. When the lengths differ the maps stay
					// unchanged, but lastmodify still advances below, so that marker is not looked
					// at again until its time changes.
					if (file.length() == file_tmp.length()){
						spIdMap = readFile();
						spIdAndUserIdMap = readFileByUserId();
					}
					lastmodify = done_lastmodify;
				}
			} else {
				// Without a marker the file is reread on every pass.
				spIdMap = readFile();
				spIdAndUserIdMap = readFileByUserId();
				log.info("sp_file_done no exists");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void run(){
		while(!stop){
			try {
				// The sleep comes before process, so this loop first reloads 60 seconds after
				// start; an interrupt is only printed and the loop goes on.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try{
			   process();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
        log.info("SpInfoHandler is stop");
        down = true;
	}
	/*
	 * 读取商户基础信息
	 */
	private static Map<String, Map<String, String>> readFile(){
		LineNumberReader read = null;
		Map<String, Map<String, String>> spMap = new ConcurrentHashMap<String, Map<String, String>>();
		try {
			log.info("read sp_file:"+sp_file);
			File file = new File(sp_file);
			if (file.exists()){
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8") );
				String line = null;
		        while ((line = read.readLine()) != null) {
		        	// A line without spId is skipped and the read goes on. A repeated spId keeps
		        	// the later line.
		        	Map record = parse(line);
		        	String spId = (String)record.get("spId");
		        	if (spId != null) {
		        		spMap.put(spId, record);
		        	}
		        }
			}
            log.info("sp info size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if (read != null){
				   read.close();
				}
			}catch(IOException e){
				e.printStackTrace();
				return spMap;
			}
		}
		return spMap;
	}
	
	// 读取商户基础信息,以spId+userId为key的map容器
    private static Map<String, Map<String, String>> readFileByUserId(){
        // Same read as readFile, but no line is skipped: the key is spId and user_id joined with
        // no separator, e.g. spId 100 and user_id 7 give "1007", and a later line with the same
        // key replaces the earlier one.
        LineNumberReader read = null;
        Map<String, Map<String, String>> spMap = new ConcurrentHashMap<String, Map<String, String>>();
        try {
            log.info("read sp_file:"+sp_file);
            File file = new File(sp_file);
            if (file.exists()){
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8") );
                String line = null;
                while ((line = read.readLine()) != null) {
                    Map record = parse(line);
                    String spId = (String)record.get("spId");
                    String userId = (String)record.get("user_id");
                    spMap.put(spId + userId, record);
                }
            }
            log.info("sp info size:" + spMap.size());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (read != null){
                   read.close();
                }
            }catch(IOException e){
                e.printStackTrace();
                return spMap;
            }
        }
        return spMap;
    }

	/*
	 * 解析行内容
	 */
	private static Properties parse(String line) {
        // Pairs are found with find, so text between matches is ignored; both parts are trimmed
        // and a repeated key keeps its last value.
        Matcher m = Pattern.compile(parsePattern).matcher(line);
        Properties result = new Properties();
        while (m.find()) {
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            result.put(key, value);
        }
        return result;
    }

	public Map<String, Map<String, String>> getSpIdMap() {
		return spIdMap;
	}

	public Map<String, Map<String, String>> getSpIdAndUserIdMap() {
		return spIdAndUserIdMap;
	}
	
}
