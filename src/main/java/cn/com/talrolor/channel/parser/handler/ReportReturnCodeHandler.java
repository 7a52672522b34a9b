/*
 * Holds a two-level map of return codes loaded from the report file under the configured
 * sync_file_path, keyed first by each line's first field and then by spId_channelId. A background
 * loop refreshes it through process() every five minutes. The constructor loads the map once and
 * starts that loop. A reload happens when the report.done marker is newer than the last accepted
 * reload, or on every pass when the marker is absent. The map reference is swapped only for a
 * non-empty result, so getReturn_code_map() keeps serving the previous codes after an empty read.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportReturnCodeHandler  extends HookThread {

	private static Logger log = LoggerFactory.getLogger(ReportReturnCodeHandler.class);

	private static String file_path = SystemMessage.getString("sync_file_path") + File.separator +"report_return_code"+File.separator;

	private static String auditTemplate_file = file_path + "report";

	private static String auditTemplate_file_done = file_path + "report.done";

	/**
	 * Modification time of the marker at the last accepted reload; starting at 0 makes the first
	 * pass reload whenever the marker exists.
	 */
	private static long lastmodify = 0;
	//key1:通道号，key2:spId_channelId，value:错误码;
	private static volatile Map<String,Map<String,String>> return_code_map = new ConcurrentHashMap<String,Map<String,String>>();

	public ReportReturnCodeHandler() {
		// Assigned even when this first read is empty, unlike the reloads in process(), so a
		// missing file starts with an empty map.
		return_code_map = readTemplateFile();
		this.start();
	}

	public void process() {

		try {

			File done_file = new File(auditTemplate_file_done);

			if (done_file.exists()) {

				long done_lastmodify = done_file.lastModified();

				if (done_lastmodify > lastmodify) {

					log.debug("report_file_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));

					Map<String,Map<String,String>> map_tmp = readTemplateFile();

					if (map_tmp != null && map_tmp.size() > 0) {

						return_code_map = map_tmp;

						// Advanced only with a non-empty reload, so an empty read is retried on
						// the next pass.
						lastmodify =  done_lastmodify;
					}
				}
			} else {

				// Without the marker the file is reread on every pass.
				Map<String,Map<String,String>> map_tmp = readTemplateFile();

				if (map_tmp != null && map_tmp.size() > 0) {

					return_code_map = map_tmp;
				}
				log.debug("report_file_done:no exists");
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
				// 300000 ms, five minutes between passes.
				Thread.sleep(60*1000*5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	public static Map<String,Map<String,String>> getReturn_code_map() {
		return return_code_map;
	}

	/**
	 * Each line is field0;code[;spId[;channelId]], split on ";". Lines with fewer than two fields
	 * are skipped. A later duplicate key overwrites an earlier one. Errors are printed and an
	 * empty map is returned, so the caller keeps the previous map.
	 */
	private static Map<String,Map<String,String>> readTemplateFile() {

		LineNumberReader read = null;
		Map<String,Map<String,String>> map = new ConcurrentHashMap<String,Map<String,String>>();
		try {
			log.debug("read report code:" + auditTemplate_file);
			File file = new File(auditTemplate_file);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					String[] codes = line.split(";");
					if(codes.length >= 2) {
						Map<String, String> subMap = map.get(codes[0]);
						if(subMap == null) {
							subMap = new HashMap<>();
							map.put(codes[0],subMap);
						}
						String spId = "0";
						String channelId = "0";
						if(codes.length >= 3 && codes[2] != null && !"".equals(codes[2])) {
							spId = codes[2];
						}
						if(codes.length >= 4 && codes[3] != null && !"".equals(codes[3])) {
							channelId = codes[3];
						}
						// Missing or empty spId and channelId default to "0"; for example the line
						// A;E1;;7 stores E1 under key 0_7 in the map for A.
						subMap.put(spId+"_"+channelId, codes[1]);
					}
				}
			}
			log.info("report code size:"+map.size());
		} catch (Exception e) {
			e.printStackTrace();
			map.clear();
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return map;
	}
}
