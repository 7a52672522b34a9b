/*
 * Keeps an in-memory map of report codes loaded from a semicolon-separated file under
 * sync_file_path/report/ and refreshes it hourly on its own thread. The constructor loads the map
 * once and starts the thread. Each pass reloads when report.done is newer than the last accepted
 * time, or on every pass when report.done is absent. The map is replaced as a whole, never edited,
 * so getTemplate_map callers see either the old or the new contents.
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
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCodeHandler extends HookThread{
	private static Logger log = LoggerFactory.getLogger(ReportCodeHandler.class);
	private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"report"+File.separator;
	private static String auditTemplate_file = file_path+"report";
	private static String auditTemplate_file_done = file_path+"report.done";
	/**
	 * Modification time of report.done at the last accepted reload; starting at 0 makes the first
	 * pass that finds report.done reload, since the constructor's load does not set it.
	 */
	private static long lastmodify = 0;
	
	private static Map<String, String> template_map = new ConcurrentHashMap<>();
	
	public ReportCodeHandler() {
		template_map = readTemplateFile();
		this.start();
	}
	
	public void process() {
        try {
                //判断report.done文件的更新时间 并且加载到内存
            File done_file = new File(auditTemplate_file_done);
            if (done_file.exists()) {
            	   long done_lastmodify = done_file.lastModified();
            	   if (done_lastmodify > lastmodify) {
            		   log.info("report_file_done new modify time:" + new Date(done_lastmodify)
                                   + ",lastmodify " + new Date(lastmodify));
	                   Map<String, String> map_tmp = readTemplateFile();
                       // An empty or failed read keeps both the old map and the old time, so the
                       // reload is retried on the next pass.
                       if (map_tmp != null && map_tmp.size() > 0) {
                           template_map = map_tmp;
                           lastmodify = done_lastmodify;
                       }
                   }
            } else {
                // Without the marker file the map is reloaded every pass and lastmodify is left
                // unchanged.
                Map<String, String> map_tmp = readTemplateFile();
                if (map_tmp != null && map_tmp.size() > 0) {
                    template_map = map_tmp;
                }
                log.info("report_file_done:no exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

	@Override
	public void run(){
		// The inherited stop flag is checked only between hourly sleeps, so unless the thread is
		// interrupted it can take up to an hour to notice.
		while (!stop) {
            process();
            try {
                Thread.sleep(60 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		log.info("ReportCodeHandler is stop");
		down = true;
	}

	public static Map<String, String> getTemplate_map() {
		return template_map;
	}

    private static Map<String, String> readTemplateFile() {
        LineNumberReader read = null;
        Map<String, String> map = new ConcurrentHashMap<>();
        try {
            log.info("read report code:"+auditTemplate_file);
            File file = new File(auditTemplate_file);
            if (file.exists()) {
                read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String line = null;
                while ((line = read.readLine()) != null) {
                    // Keeps the first two fields of each line, e.g. "DELIVRD;success" maps DELIVRD
                    // to success; lines with fewer fields are ignored and a later duplicate key
                    // overwrites an earlier one.
                    String[] codes = line.split(";");
                    if (codes.length >= 2) {
                        map.put(codes[0], codes[1]);
                    }
                }
            }
            log.info("report code size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
            // Any read error empties the result, which makes process keep the map it already has.
            map.clear();
        } finally {
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return map;
    }

}
