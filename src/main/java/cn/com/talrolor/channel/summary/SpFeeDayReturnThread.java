/*
 * Credits back to SPs, once their delay has passed, the counts or money recorded in the SMS and
 * MMS delay tables. The run loop wakes every ten minutes and works only during hour 0 of the local
 * day. For each row from the SMS DAO and then the MMS DAO, it looks up the SP by sp_id in
 * SpInfoHandler and gets the delay in days from returnDay. Rows not yet due are skipped; the
 * others are credited through the return thread matching the billing mode and marked by id with
 * updateStatus.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsSpReturnFeeDelayDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeDelayDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 每天0点返还到期的sp延迟返还条数或金额
 *
 */
public class SpFeeDayReturnThread  extends HookThread{
	private Logger logger = LoggerFactory.getLogger(SpFeeDayReturnThread.class);
	private SmsSpReturnFeeDelayDAO dao = new SmsSpReturnFeeDelayDAO();
	private MmsSpReturnFeeDelayDAO mmsdao = new MmsSpReturnFeeDelayDAO();
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves every pass; the yyyyMMdd
	 * pattern lets dates be compared as integers.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");

	@Override
	public void run() {
		while(!stop){			
			try {
				Calendar now = Calendar.getInstance();
				int hour = now.get(Calendar.HOUR_OF_DAY);
				// The check passes on every wake-up that falls within hour 0, so with a ten-minute
				// sleep the lists are read several times that night.
				if(hour ==0){
					List<Map<String,String>> list = dao.getReturnFeeList();
					for (int i = 0; i < list.size(); i++) {
						Map<String,String> map = list.get(i);
						String spId = map.get("sp_id");
						String number = map.get("allnumber");
						String money = map.get("money");
						String stattime = map.get("returntime");
						String billing_mode = map.get("billing_mode");
						String id = map.get("id");
						// A spId missing from the map, or a non-numeric fail_retrun, skips only this row.
						// An empty fail_retrun means no delay, as in ArriveLogParser, so the row is
						// returned at once.
						Map<String,String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
						Integer return_day = returnDay(spinfo);
						if(return_day == null){
							logger.warn("returnSpFee skipped, spId:" + spId + ",id:" + id + ",spinfo:" + spinfo);
							continue;
						}
						// A zero or negative delay skips the date test and returns the row at
						// once. For a delay of 3, beforDay is today minus three days as yyyyMMdd;
						// a returntime two days ago compares greater and waits, while one three or
						// more days ago is returned.
						if(return_day>0){
							Calendar c = Calendar.getInstance();
							c.add(Calendar.DATE, -return_day);
							String beforDay = fdt.format(c);
							if(Integer.valueOf(stattime).intValue()>Integer.valueOf(beforDay).intValue()){							
								logger.info("returnSpFee ,spId:" + spId + ",stattime:" + stattime + ",beforDay:" + beforDay);	
								continue;
							}
						}
						
						
						// Mode 1 returns the count through SpReturnFeeThread and mode 2 returns
						// money through SpReturnMoneyThread; any other mode neither credits nor
						// marks the row.
						if(billing_mode != null && "1".equals(billing_mode)){
	                		logger.info("returnSpFee ,spId:" + spId + ",number:" + number);	
	                		//返还条数
	                		JSONObject json = new JSONObject();
	                		json.put("spId", Long.valueOf(spId));                        		
	                		json.put("allnumber", Long.valueOf(number));	
	                		json.put("operateType", "returnAmount");	
	                		SpReturnFeeThread.updateSpCharge(json);
	                		// The status is updated only after the credit call returns, so an
	                		// exception there leaves the row unmarked.
	                		dao.updateStatus(id);
	                	}else if(billing_mode != null && "2".equals(billing_mode)){
	                		logger.info("returnSpFee ,spId:" + spId + ",number:" + number);	
	                		//返还金额
	                		JSONObject json = new JSONObject();
	                		json.put("spId", Long.valueOf(spId));                        		
	                		json.put("allnumber", Long.valueOf(money));
	                		json.put("operateType", "returnAmount");	
	                		SpReturnMoneyThread.updateSpCharge(json);
	                		dao.updateStatus(id);
	                	}
					}
					//mms
					List<Map<String,String>> mmslist = mmsdao.getReturnFeeList();
					for (int i = 0; i < mmslist.size(); i++) {
						Map<String,String> map = mmslist.get(i);
						String spId = map.get("sp_id");
						String number = map.get("allnumber");
						String money = map.get("money");
						String stattime = map.get("returntime");
						String billing_mode = map.get("billing_mode");
						String id = map.get("id");
						Map<String,String> spinfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spId);
						Integer return_day = returnDay(spinfo);
						if(return_day == null){
							logger.warn("returnSpFee skipped, spId:" + spId + ",id:" + id + ",spinfo:" + spinfo);
							continue;
						}
						if(return_day>0){
							Calendar c = Calendar.getInstance();
							c.add(Calendar.DATE, -return_day);
							String beforDay = fdt.format(c);
							if(Integer.valueOf(stattime).intValue()>Integer.valueOf(beforDay).intValue()){							
								continue;
							}
						}
						
						if(billing_mode != null && "1".equals(billing_mode)){
	                		logger.info("returnSpFee ,spId:" + spId + ",number:" + number);	
	                		//返还条数
	                		JSONObject json = new JSONObject();
	                		json.put("spId", Long.valueOf(spId));                        		
	                		json.put("allnumber", Long.valueOf(number));	
	                		json.put("operateType", "returnAmount");
	                		SpMmsReturnFeeThread.updateSpCharge(json);
	                		mmsdao.updateStatus(id);
	                	}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}		
			try {
				// Ten minutes in milliseconds: 10*60*1000 = 600000.
				Thread.sleep(10*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SpReturnFeeDelayThread  is stop");
		this.down = true;
	}

	/**
	 * The SP's delay in days. An empty fail_retrun means no delay, as in ArriveLogParser. Null, and
	 * the row is skipped, for a spId missing from the map or a non-numeric value.
	 */
	static Integer returnDay(Map<String,String> spinfo) {
		if (spinfo == null) {
			return null;
		}
		String fail_retrun = spinfo.get("fail_retrun");
		try {
			// A fail_retrun of 3 gives 3. A negative value such as -1 also parses, and since only
			// a delay above zero triggers the date test, that row is returned at once.
			return fail_retrun == null || "".equals(fail_retrun) ? 0 : Integer.valueOf(fail_retrun);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
