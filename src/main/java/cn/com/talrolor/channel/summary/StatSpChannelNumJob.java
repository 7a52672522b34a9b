/*
 * Turns yesterday's per-SP, per-channel counters from a Redis hash into database rows, as a Quartz
 * job. The public stat picks the day and the key prefix. The private stat reads hash
 * "channel_<yyyy-MM-dd>" and splits each field into SP id, channel id, send time and counter type.
 * It folds the values into a nested map of StatBean keyed by send time, then SP, then channel.
 * Each bean becomes one record, with totals recomputed from success plus failure, written through
 * one of two DAOs chosen by checkRepeat; only then is the hash from seven days ago deleted.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpChannelDAO;
import cn.com.talrolor.channel.dao.SpSmsStatisticDAO;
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
 *ClassName: StatSpChannelNumJob
 *@Description: 根据SP，通道统计总的数量： 提交总数，提交成功，提交失败，状态报告总数，
 */
public class StatSpChannelNumJob implements Job{
	
	private static Logger logger = LoggerFactory.getLogger(StatSpChannelNumJob.class);
	
	/**
	 * The pattern must match the date part of the Redis key; FastDateFormat is thread-safe, so one
	 * static instance serves every run.
	 */
	private static FastDateFormat fdf =FastDateFormat
			.getInstance("yyyy-MM-dd");
 
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
	     try {
	         stat();
	     } catch (RuntimeException e) {
	         // The private stat wraps every failure in a RuntimeException, so any failed run
	         // reaches Quartz as a JobExecutionException.
	         throw new JobExecutionException(e);
	     }
	} 
	
	public void stat(){
		// 24 * 3600000 ms is one day (86,400,000 ms), so this is the date one day before now in
		// the JVM's time zone.
		String yestoday = fdf.format(new Date(System.currentTimeMillis() - 24 * 3600000l)); 
		stat(yestoday,"channel_");
	}
	
	private void stat(String day,String prefix){
		logger.info("execute job start===========");
		
		try {
			// A run on day D reads "channel_<D-1>" and later purges "channel_<D-7>".
			String time_7_day_ago = fdf.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600000l));
			String key=prefix + day;
			Map<String, String> map =JedisUtil.hgetAll(key);
			//stat_map  格式： sendtime对应 spId对应 通道 对应 statBean
			Map<String,Map<String,Map<String,StatBean>>> stat_map = new HashMap<String,Map<String,Map<String,StatBean>>>();
			if (map != null && map.size() > 0) {
				logger.info("map size:"+map.size());
				// Each field is expected as spId_channelId_sendtime_type, for example
				// "1001_7_<sendtime>_sbmsucc" with value "40".
				for (Iterator it = map.keySet().iterator(); it.hasNext();) {
					String field = (String) it.next();
					String value = map.get(field);
					logger.info("field:"+field+",value:"+value);
					try {
						// The parse here is only a check; the value is parsed again when it is
						// stored in the bean.
						Long.valueOf(value);
					} catch (NumberFormatException e) {
						// A non-numeric value is skipped, so the rest of the day is still written.
						logger.warn("skip field:" + field + ",value:" + value);
						continue;
					}
					String[] strs = field.split("_");
					// A field with fewer than four parts is dropped silently, and any parts after
					// the fourth are ignored.
					if (strs != null && strs.length >= 4) {
						String spId = strs[0];
						String pa_id = strs[1];
						String sendtime = strs[2];
						String type = strs[3];
						// A field that starts with "_" gives an empty first part, which is stored
						// under SP id "-1".
						if (spId == null || "".equals(spId)) {
							spId = "-1";
						}
						// The three map levels are created on demand; the branches below differ
						// only in how much of the path already exists, and each ends in
						// setStatBean on that channel's bean.
						Map<String,Map<String,StatBean>> sub_map=stat_map.get(sendtime);//保存 spId 对应的关系
						if(sub_map!=null){
							Map<String,StatBean> sub_sub_map=sub_map.get(spId);
							if(sub_sub_map!=null){
								StatBean statBean=sub_sub_map.get(pa_id);
								if(statBean==null){
									statBean=new StatBean();
									 sub_sub_map.put(pa_id, statBean);
								}
								setStatBean(type, Long.valueOf(value), statBean);//设置 StatBean
							}else{//无 spId 相关
								sub_sub_map=new HashMap<String,StatBean>();
								StatBean statBean=new StatBean();
								statBean=setStatBean(type, Long.valueOf(value), statBean);//设置 StatBean
								sub_sub_map.put(pa_id, statBean);
								sub_map.put(spId, sub_sub_map);
								stat_map.put(sendtime, sub_map);
							}
						}else{//无 stat_time 相关
							 sub_map=new HashMap<String,Map<String,StatBean>>();
							 Map<String,StatBean> sub_sub_map=new HashMap<String,StatBean>();
							 StatBean statBean=new StatBean();
							 statBean=setStatBean(type, Long.valueOf(value), statBean);//设置 StatBean
							 sub_sub_map.put(pa_id, statBean);
							 sub_map.put(spId, sub_sub_map);
							 stat_map.put(sendtime, sub_map);
						}
						
					}
				}
			}
			
			//循环 写入数据库
			if(stat_map!=null && stat_map.size() >0){
				for (Iterator it = stat_map.keySet().iterator(); it.hasNext();){
					String sendtime=(String)it.next();
					Map<String,Map<String,StatBean>> sub_map=stat_map.get(sendtime);
					for (Iterator iter = sub_map.keySet().iterator(); iter.hasNext();){
						// The timer restarts per SP, so a logged duration covers every channel
						// handled so far for that SP.
						long begin = System.currentTimeMillis();
						String spId=(String)iter.next();
						Map<String,StatBean> sub_sub_map=sub_map.get(spId);
						for (Iterator iter1 = sub_sub_map.keySet().iterator(); iter1.hasNext();){
							String pa_id=(String)iter1.next();
							StatBean bean=sub_sub_map.get(pa_id);
							
							SpSmsStatisticDAO handler = new SpSmsStatisticDAO();
							Map<String, String> record = new HashMap<String, String>(); 
							//入库顺序  stat_time, spid, cnlid, sbmtotal ,sbmsucc, sbmfail,arvtotal , arvsucc ,arvfail 
							record.put("STAT_TIME",sendtime);
							record.put("CHANNELID",pa_id);
							record.put("SPID",spId);
							// Both totals are succ + fail, not the stored sbmtotal/arvtotal
							// values; for example, sbmsucc 40 and sbmfail 2 give SUBMIT_TOTAL 42
							// whatever sbmtotal holds.
							record.put("SUBMIT_TOTAL",String.valueOf(bean.getSubmit_succ()+bean.getSubmit_fail()));
							record.put("SUBMIT_SUCC",String.valueOf(bean.getSubmit_succ()));
							record.put("SUBMIT_FAIL",String.valueOf(bean.getSubmit_fail()));
							record.put("ARRIVE_TOTAL",String.valueOf(bean.getArrive_succ()+bean.getArrive_fail()));
							record.put("ARRIVE_SUCC",String.valueOf(bean.getArrive_succ()));
							record.put("ARRIVE_FAIL",String.valueOf(bean.getArrive_fail()));
							//判重
							boolean checkRepeat = handler.checkRepeat(record);
							if (checkRepeat) 
							{
								boolean b = handler.process(record); 
								//打印执行时间
								if (!b) {
									// Only a write that returns false is logged, with the time
									// since the SP's timer started.
									long duration = System.currentTimeMillis() - begin;
									logger.info(b + ":process line " + record + " ("
											+ duration + "ms)");
								} 
							} else { 
								SmsSpChannelDAO smsSpChannelDAO=new SmsSpChannelDAO();
								boolean b = smsSpChannelDAO.process(record); 
								//打印执行时间
								if (!b) {
									long duration = System.currentTimeMillis() - begin;
									logger.info(b + ":process line " + record + " ("
											+ duration + "ms)");
								} 
							}  
						}
					}
				}
			}
			
			key=prefix + time_7_day_ago;
			// This is reached only when the whole day went through without an exception, so a
			// failed run leaves the seven-day-old hash in Redis.
			JedisUtil.delObject(key);
		} catch (Exception e) {
			// The stack trace is logged and the failure is passed on to the caller.
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		logger.info("execute job end=============");
	}
	
	
	/**
	 * 根据 field中的字段设置属性
	 */
	private StatBean setStatBean(String type,long value,StatBean statBean){
		// An unrecognised type leaves the bean unchanged; the same bean instance is returned
		// either way.
		if ("sbmtotal".equals(type)) {// submit_total 总数
			statBean.setSubmit_total(value);
		} else if ("sbmsucc".equals(type)) {
			statBean.setSubmit_succ(value);
		} else if ("sbmfail".equals(type)) {
			statBean.setSubmit_fail(value);
		} else if ("arvtotal".equals(type)) {// arrive_total 总数
			statBean.setArrive_total(value);
		} else if ("arvsucc".equals(type)) {
			statBean.setArrive_succ(value);
		} else if ("arvfail".equals(type)) {
			statBean.setArrive_fail(value);
		}
		return statBean;
	}
	    
}
