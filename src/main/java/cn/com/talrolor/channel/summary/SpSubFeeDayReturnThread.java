/*
 * Pays out sub-account refunds that are held back for a configured number of days. run wakes every
 * ten minutes and does work only when the local hour is 0, then sets down once stop ends the loop.
 * Each pass reads pending SMS sub-account rows, then pending MMS sub rows. For each row it looks
 * up the SP settings by spId+userId and gets the hold period from SpFeeDayReturnThread.returnDay.
 * Once a row is old enough, it is credited through the refund method for its billing mode and
 * marked done by id.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsSpReturnFeeDelayDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeSubAccountDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSubFeeDayReturnThread extends HookThread{
	private Logger logger = LoggerFactory.getLogger(SpSubFeeDayReturnThread.class);
	
	private SmsSpReturnFeeSubAccountDAO dao = new SmsSpReturnFeeSubAccountDAO();
	
	private MmsSpReturnFeeDelayDAO mmsdao = new MmsSpReturnFeeDelayDAO();
	
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	
	public  void run(){
        while (!stop) {
        	try {
        	  Calendar now = Calendar.getInstance();
        	  
        	  int hour = now.get(Calendar.HOUR_OF_DAY);
        	  // With the ten-minute sleep this check passes on about six wake-ups in each midnight
        	  // hour, and each such pass rereads the pending lists.
        	  if(hour == 00){
        		  
        		  List<Map<String,String>> list =  dao.getReturnFeeList();
        		  
        		  for(int i=0;i<list.size();i++){
        			  Map<String,String> map = list.get(i);
        			  String spId = map.get("sp_id");
        			  String userId = map.get("user_id");
        			  String number = map.get("allnumber");
        			  String money = map.get("money");
        			  String stattime = map.get("returntime");
        			  String billing_mode = map.get("billing_mode");
        			  String id = map.get("id");
        			  
        			 // The settings map is keyed by spId and userId joined with no separator.
        			 Map<String, String> spinfo =  SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(spId+userId);
        			 
        			
        			 
        			 Integer return_day = SpFeeDayReturnThread.returnDay(spinfo);
        			 // A null hold period skips the row without marking it, so it is considered
        			 // again on the next pass.
        			 if (return_day == null) {
        				 logger.info("returnSpFee skipped ,spId:" + spId + ",userid:" + userId + ",spinfo:" + spinfo);
        				 continue;
        			 }
        			 // A hold of 0 or less pays at once. For a hold of 3, beforDay is today minus
        			 // three days, and a row is paid only when its returntime is that day or
        			 // earlier; yyyyMMdd values fit in an int and compare as integers in date
        			 // order.
        			 if (return_day > 0) {
							Calendar c = Calendar.getInstance();  
							c.add(Calendar.DATE, -return_day);						
							String beforDay = fdt.format(c);
							if(Integer.valueOf(stattime) > Integer.valueOf(beforDay)){
								logger.info("returnSpFee ,spId:" + spId + ",stattime:" + stattime + ",beforDay:" + beforDay);
								continue;
							}
					}
        			 
        			  // Mode 1 refunds the count in allnumber through SpReturnFeeThread; mode 2
        			  // refunds the amount in money through SpReturnMoneyThread, which also raises
        			  // the MONEY_LEFTOVER counter. Rows with any other mode stay unmarked.
        			  if (billing_mode != null && "1".equals(billing_mode)) {
        				  logger.info("returnSpFee ,spId:" + spId + ",number:" + number + ",userid:" + userId);
        					JSONObject json = new JSONObject();
        					// A non-numeric spId or amount throws here, and the outer catch ends
        					// the whole pass, including the MMS list below.
        					json.put("spId", Long.valueOf(spId));
        					json.put("userId", userId);
        					json.put("allnumber", Long.valueOf(number));
        					json.put("operateType", "returnAmount");
        					SpReturnFeeThread.updateSpCharge(json);
        					
        					// The row is marked by id whatever updateSpCharge returns.
        					dao.updateStatus(id);
        					
        				}else if (billing_mode != null && "2".equals(billing_mode)) {
        					
        					logger.info("returnSpFee ,spId:" + spId + ",number:" + number);
        					JSONObject json = new JSONObject();
        					json.put("spId", Long.valueOf(spId));
        					json.put("userId", userId);
        					json.put("allnumber", Long.valueOf(money));
        					json.put("operateType", "returnAmount");
        					SpReturnMoneyThread.updateSpCharge(json);
        					
        					dao.updateStatus(id);
        				}
        		  }
        		  
        		  
        		  
        		  
        		  // MMS rows get the same hold check, but only billing mode 1 is refunded, through
        		  // SpMmsReturnFeeThread, and marked with updateSubStatus; rows in other modes
        		  // stay pending.
        		  List<Map<String,String>> mmslist =  mmsdao.getReturnFeeSubList();
        		  
        		  for(int i=0;i<mmslist.size();i++){
        			  Map<String,String> map = mmslist.get(i);
        			  String spId = map.get("sp_id");
        			  String userId = map.get("user_id");
        			  String number = map.get("allnumber");
        			  String money = map.get("money");
        			  String stattime = map.get("returntime");
        			  String billing_mode = map.get("billing_mode");
        			  String id = map.get("id");
        			  
        			 Map<String, String> spinfo =  SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(spId+userId);
        			 
        			
        			 
        			 Integer return_day = SpFeeDayReturnThread.returnDay(spinfo);
        			 if (return_day == null) {
        				 logger.info("returnSpFee skipped ,spId:" + spId + ",userid:" + userId + ",spinfo:" + spinfo);
        				 continue;
        			 }
        			 if (return_day > 0) {
							Calendar c = Calendar.getInstance();  
							c.add(Calendar.DATE, -return_day);						
							String beforDay = fdt.format(c);
							if(Integer.valueOf(stattime) > Integer.valueOf(beforDay)){
								logger.info("returnSpFee ,spId:" + spId + ",stattime:" + stattime + ",beforDay:" + beforDay);
								continue;
							}
					}
        			 
        			  if (billing_mode != null && "1".equals(billing_mode)) {
        				  logger.info("returnSpFee ,spId:" + spId + ",number:" + number + ",userid:" + userId);
    					JSONObject json = new JSONObject();
    					json.put("spId", Long.valueOf(spId));
    					json.put("userId", userId);
    					json.put("allnumber", Long.valueOf(number));
    					json.put("operateType", "returnAmount");
    					SpMmsReturnFeeThread.updateSpCharge(json);
    					
    					mmsdao.updateSubStatus(id);
    					
    				
        				  
        				}
        			
        			  
        		  }
        		  
        	  }
        	
			} catch (Exception e) {
				// Errors are logged with their stack trace and the loop still sleeps before the
				// next check.
				logger.error(e.getMessage(), e);
			}
			
			try {
				Thread.sleep(10*60*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        logger.info("SpSubFeeDayReturnThread  is stop");
        down = true;
	}

}
