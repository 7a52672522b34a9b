/*
 * Copies yesterday's per-SP report counts from Redis hash "report_log_<yyyyMMdd>" into the
 * database, one record per SP, then deletes the hash from seven days ago. Each hash field is taken
 * as the SP id, and its value goes into REPORT_NUM as a string with no number check. Failures are
 * only logged as warnings, so execute never throws to Quartz, and a failure before the delete
 * leaves the old hash in place.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpGetReportDAO;
import cn.com.talrolor.util.JedisUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatSpGetReportNumJob implements Job{
	
	private static Logger logger = LoggerFactory.getLogger(StatSpGetReportNumJob.class);
	
	/**
	 * This must match the date suffix of the report_log_ keys, which uses no separators, unlike
	 * the channel job's yyyy-MM-dd.
	 */
	private static FastDateFormat fdf =FastDateFormat
			.getInstance("yyyyMMdd");
 
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
	     stat();
	} 
	
	public void stat(){
		try {
			logger.info("execute job start===========");
			String yestoday = fdf.format(new Date(System.currentTimeMillis() - 24 * 3600000L));
			String time_7_day_ago = fdf.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600000l));
			String key="report_log_" + yestoday;
			Map<String, String> map =JedisUtil.hgetAll(key);
			if (map != null && map.size() > 0) {
				logger.info("map size:"+map.size());
				for (Iterator it = map.keySet().iterator(); it.hasNext();) {
					long begin = System.currentTimeMillis();
					String spId = (String) it.next();
					String value = map.get(spId);
					logger.info("spId:"+spId+",value:"+value);
					SmsSpGetReportDAO handler = new SmsSpGetReportDAO();
					Map<String, String> record = new HashMap<String, String>(); 
					//入库顺序
					record.put("STAT_TIME",yestoday);
					record.put("SPID",spId);
					record.put("REPORT_NUM",value);
					// A new DAO is made for each SP, and only a false result is logged, together
					// with that SP's elapsed time.
					boolean b = handler.process(record); 
					//打印执行时间
					if (!b) {
						long duration = System.currentTimeMillis() - begin;
						logger.info(b + ":process line " + record + " ("
								+ duration + "ms)");
					} 
				}
			}
			key="report_log_" + time_7_day_ago;
			JedisUtil.delObject(key);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.info("execute job end=============");
	}
	
}
