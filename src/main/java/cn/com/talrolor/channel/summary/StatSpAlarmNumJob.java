/*
 * Writes one day's per-SP, per-channel submit and arrival counts from Redis into the database, run
 * by Quartz through execute. stat() picks yesterday and calls stat(day, prefix). That method
 * builds two nested maps with getMap, submit counts from the channel_ hash and arrival counts from
 * the channel_alarm_ hash, both keyed spId → pa_id → StatBean. One record per pair in the alarm
 * map is written through SmsSpSendNumDAO, then the alarm hash from seven days earlier is deleted.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.BaseDAO;
import cn.com.talrolor.channel.dao.SmsSpSendNumDAO;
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

/**
 * SP 告警号码统计(定时任务)
 */
public class StatSpAlarmNumJob implements Job {

	private static Logger logger = LoggerFactory.getLogger(StatSpAlarmNumJob.class);
	
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
	

	public void execute(JobExecutionContext context) throws JobExecutionException {
		stat();		
	}
	
	public void stat(){
		
		// Yesterday is now minus 86,400,000 ms, formatted yyyy-MM-dd to match the date suffix of
		// the Redis keys.
		String yestoday = fdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		stat(yestoday,"channel_alarm_");
	}
	

	private void stat(String day ,String prefix) {
		try {
			logger.info("execute job start===========");
			
			// 7*24*60*60*1000 is 604,800,000, inside int range, so the int product is exact.
			String time_7_day_ago = fdf.format(new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000));
			
			Map<String,Map<String,StatBean>> submit_map = getMap(day,"channel_");
			
			Map<String,Map<String,StatBean>> stat_map = getMap(day,prefix);
			// Records come only from pairs in the alarm map; a pair that has submit counts but no
			// alarm counts writes nothing.
			if(stat_map != null && stat_map.size() > 0){
				Iterator it = stat_map.keySet().iterator();
				while(it.hasNext()){
					String spId = (String) it.next();
					Map<String,StatBean> sub_map = stat_map.get(spId);
					Map<String,StatBean> sub_submit_map = submit_map.get(spId);
					
					Iterator iter = sub_map.keySet().iterator();
					while(iter.hasNext()){
						long begin = System.currentTimeMillis();
						String pa_id = (String) iter.next();
						
						StatBean bean = sub_map.get(pa_id);
						
						BaseDAO handler = new SmsSpSendNumDAO();						
						Map<String, String> record = new HashMap<String, String>();
						record.put("STAT_TIME", day);	
						record.put("PA_ID", pa_id);						
						record.put("SPID", spId);
						
						// A pair missing from the submit map gets a fresh StatBean, so its submit
						// columns take StatBean's default values.
						StatBean bean1 = sub_submit_map == null ? null : sub_submit_map.get(pa_id);
						if (bean1 == null) {
							bean1 = new StatBean();
						}
						record.put("SUBMIT_TOTAL", String.valueOf(bean1.getSubmit_total()));
						record.put("SUBMIT_SUCC",  String.valueOf(bean1.getSubmit_succ()));
						record.put("SUBMIT_FAIL", String.valueOf(bean1.getSubmit_fail()));
						
						record.put("ARRIVE_TOTAL", String.valueOf(bean.getArrive_total()));
						record.put("ARRIVE_SUCC", String.valueOf(bean.getArrive_succ()));
						record.put("ARRIVE_FAIL", String.valueOf(bean.getArrive_fail()));
						
						boolean b = handler.process(record);
						
						// A false result is only logged with its time; the loop moves on to the
						// next pair.
						if (!b) {
							long duration = (System.currentTimeMillis() - begin);
							logger.info(b + ":process line " + record + " (" + duration + "ms)");
						}
					
						
					}
					
					
				}	
				
			}		
			
			// 删除7天前的统计数据
			String key =prefix + time_7_day_ago;
			// Only the hash for this prefix seven days back is removed; the channel_ hash read
			// above is not deleted here.
			JedisUtil.delObject(key);
			
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.info("execute job end=============");
	}

	@SuppressWarnings("rawtypes")
	private Map<String,Map<String,StatBean>> getMap(String day ,String prefix){
		// HASH field: spId_paId_type
		String key = prefix+ day;
		// Fields look like spId_paId_type, e.g. 100_12_arvsucc, and each value is a count.
		Map<String, String> map = JedisUtil.hgetAll(key);
		
		Map<String,Map<String,StatBean>> stat_map = new HashMap<String, Map<String,StatBean>>();
				
		if (map != null && map.size() > 0) {
			logger.info("map size:" + map.size());
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String field = (String) it.next();
				String value = map.get(field);
				logger.info("field:" + field + ",value:" + value);
				try {
					Long.valueOf(value);
				} catch (NumberFormatException e) {
					// A non-numeric value is skipped, so the rest of the day is still written.
					logger.warn("skip field:" + field + ",value:" + value);
					continue;
				}
				// 100_12_arvsucc gives spId 100, pa_id 12 and type arvsucc; parts after the third
				// are ignored, and fields with fewer than three parts are dropped. A leading
				// underscore, as in _12_arvsucc, leaves an empty spId, which becomes -1.
				String[] strs = field.split("_");
				if(strs!= null && strs.length >=3){
					String spId = strs[0];
					String pa_id = strs[1];
					String type = strs[2];
					
					if(spId == null || "".equals(spId)){
						spId ="-1";
					}
					
					// Both branches create the pair's bean if needed and store the value in it;
					// the else branch also creates the spId's inner map.
					Map<String,StatBean> sub_map = stat_map.get(spId);
					if(sub_map!= null){
						 StatBean statBean = sub_map.get(pa_id);
						 if(statBean == null){
							 statBean = new StatBean();
							 sub_map.put(pa_id, statBean);
						 }
						 setStatBean(type,Long.valueOf(value),statBean);
	
					 }else{
						 sub_map = new HashMap<String, StatBean>();	
						 StatBean statBean =new StatBean();
						 statBean = setStatBean(type,Long.valueOf(value),statBean);
						 sub_map.put(pa_id, statBean);
						 stat_map.put(spId, sub_map);
					 }					
				}
							
			}
		}	
		

		
		return stat_map;
	}
	

	/**
	 * Each known type sets exactly one counter, replacing any earlier value rather than adding to
	 * it; an unknown type leaves the bean unchanged, so the pair still exists with default counts.
	 */
	private StatBean setStatBean(String type,long value,StatBean statBean){
				
		if("sbmtotal".equals(type)){
			statBean.setSubmit_total(value);								
		}else if("sbmsucc".equals(type)){
			statBean.setSubmit_succ(value);							
		}else if("sbmfail".equals(type)){
			statBean.setSubmit_fail(value);							
		}else if("arvtotal".equals(type)){
			statBean.setArrive_total(value);							
		}else if("arvsucc".equals(type)){
			statBean.setArrive_succ(value);		
		}else if("arvfail".equals(type)){
			statBean.setArrive_fail(value);		
		}
			
		return statBean;
	}
	
}
