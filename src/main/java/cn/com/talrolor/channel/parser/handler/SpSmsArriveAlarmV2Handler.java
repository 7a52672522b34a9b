/*
 * Watches one SP's SMS delivery figures and queues alarms when a rate stays too low. The instance
 * keeps state across calls: a tick counter for each of the three dimensions (submit, arrive,
 * receipt) and a count of consecutive bad windows for each. Each alarmExec call advances every
 * tick counter. When a dimension's counter reaches its configured interval, stat sums per-minute
 * Redis counters over that many minutes and compares the resulting rate with its threshold. After
 * enough consecutive low windows it fills the configured template through getAlarmMsg, wraps it
 * with getMsgContent and pushes the JSON onto the Redis list alarm_log.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.entry.SpSmsMonitorEntry;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSmsArriveAlarmV2Handler {
    private Logger logger = LoggerFactory.getLogger(SpSmsArriveAlarmV2Handler.class);
	public static final int TIME_UNIT = 1000*60;//默认1分钟
    public static final String REDIS_MSG_TOPIC="alarm_log"; 
    /**
     * The yyyyMMddHHmm pattern gives a minute-level stamp used as the suffix of every counter key
     * read in stat; FastDateFormat is thread-safe, so one static instance is shared.
     */
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmm");
    /**
     * Day stamp passed to SpSmsArriveAlarmDao.getStatistics for whole-day totals.
     */
    private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyy-MM-dd");
    
    private SpSmsMonitorEntry config = null;
    /**
     * Ticks since this dimension last ran stat; reset to 0 right after each run.
     */
    private int submitInterval;
    private int arriveInterval;
    /**
     * Consecutive below-threshold windows for the submit dimension; it persists between stat calls
     * and is reset when an alarm fires or a window passes.
     */
    private int submit_alarm_cycle;
    private int arrive_alarm_cycle;
    private int receiptInterval;
    private int receipt_alarm_cycle;
    
    private static final String ALARM_DIMENSION_SUBMIT = "submit";
    private static final String ALARM_DIMENSION_ARRIVE = "arrive";
    private static final String ALARM_DIMENSION_RECEIPT = "receipt";
    
    public SpSmsArriveAlarmV2Handler(SpSmsMonitorEntry config) {
		this.config = config;	
	}
    public int getSubmitInterval() {
        return submitInterval;
    }
    public void setSubmitInterval(int submitInterval) {
        this.submitInterval = submitInterval;
    }
    public int getArriveInterval() {
        return arriveInterval;
    }
    public void setArriveInterval(int arriveInterval) {
        this.arriveInterval = arriveInterval;
    }
    public int getReceiptInterval() {
        return receiptInterval;
    }
    public void setReceiptInterval(int receiptInterval) {
        this.receiptInterval = receiptInterval;
    }
    
    /**
     * The match test uses ==, so a configured interval of 0 or less never fires, and neither does
     * a counter already past the interval (for example after setConfig lowers it). With interval
     * 5, stat runs on the 5th, 10th, 15th call and so on.
     */
    public void alarmExec(){
        this.submitInterval = this.submitInterval + 1;
        this.arriveInterval = this.arriveInterval + 1;
        this.receiptInterval = this.receiptInterval + 1;
        
        int submitIntervalConf = config.getSubmitInterval();
        if (submitIntervalConf==this.submitInterval) {
            stat(submitIntervalConf,ALARM_DIMENSION_SUBMIT);
            // The reset comes after stat, so the next window counts a full interval of fresh
            // ticks.
            this.submitInterval = 0;
        }
        int arriveIntervalConf = config.getArriveInterval();
        if (arriveIntervalConf==this.arriveInterval) {
            stat(arriveIntervalConf,ALARM_DIMENSION_ARRIVE);
            this.arriveInterval = 0;
        }
        int receiptIntervalConf = config.getReceiptRateInterval();
        if (receiptIntervalConf==this.receiptInterval) {
            stat(receiptIntervalConf,ALARM_DIMENSION_RECEIPT);
            this.receiptInterval = 0;
        }
    }
    
    /**
     * scanInterval is the number of minutes to sum, and type picks which dimension's threshold and
     * consecutive counter are used. Every rate is computed on each call, but only the matching
     * dimension is judged.
     */
    public void stat(int scanInterval,String type){
        int alarm_cycle = config.getCycle();
        int delayInterval = config.getDelayTime();
        int submitSuccRate = config.getSubmitRate();
        int reportSuccRate = config.getArriveRate();
        int receiptRate = config.getReceiptRate();
        long spId = config.getSpId();
        
        Calendar c = Calendar.getInstance();
        int sendCount = 0;
        int subSuccCount = 0;
        int subFailCount = 0;
        int reportSuccCount = 0;
        int reportFailCount = 0;
        
        //设置延迟
        c.add(Calendar.MINUTE, -delayInterval);
        String statdate = "";
        // Walks backward one minute per pass. With scanInterval 3 and delay 2, it reads minutes
        // now-2, now-3 and now-4, and statdate ends as the oldest of these.
        for(int i=0;i<scanInterval;i++){
            String dateFmt = sdf.format(c.getTime());
            statdate = dateFmt;
            String sendCountKey = "sp_all_"+spId+"_"+dateFmt;
            String submitSuccKey = "sp_ss_"+spId+"_"+dateFmt;
            String submitFailKey = "sp_sf_"+spId+"_"+dateFmt;
            String reportSuccKey = "sp_as_"+spId+"_"+dateFmt;
            String reportFailKey = "sp_af_"+spId+"_"+dateFmt;
            String sendCountStr =  "0";
            // A missing key counts as 0. A non-numeric value makes Integer.parseInt throw, and
            // since this loop is outside the try, stat exits with the exception.
            String sendCountStr_v = JedisUtil.get(sendCountKey);
            if(sendCountStr_v != null)sendCountStr = sendCountStr_v;
            String subSuccStr =  "0";
            String subSuccStr_v = JedisUtil.get(submitSuccKey);
            if(subSuccStr_v != null)subSuccStr = subSuccStr_v;
            String subFailStr =  "0";
            String subFailStr_v = JedisUtil.get(submitFailKey);
            if(subFailStr_v != null)subFailStr = subFailStr_v;
            String reportSuccStr =  "0";
            String reportSucc_v = JedisUtil.get(reportSuccKey);
            if(reportSucc_v != null)reportSuccStr = reportSucc_v;
            String reportFailStr =  "0";
            String reportFail_v = JedisUtil.get(reportFailKey);
            if(reportFail_v != null)reportFailStr = reportFail_v;
            logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+spId+",subCount:"+sendCountStr+",subSucc:"+subSuccStr+",subFail:"+subFailStr+",reportSucc:"+reportSuccStr+",reportFail:"+reportFailStr);
            sendCount +=Integer.parseInt(sendCountStr);
            subSuccCount +=Integer.parseInt(subSuccStr);
            subFailCount +=Integer.parseInt(subFailStr);
            reportSuccCount +=Integer.parseInt(reportSuccStr);
            reportFailCount +=Integer.parseInt(reportFailStr); 
            c.add(Calendar.MINUTE, -1);
        }
        
        int reportCount = reportSuccCount+reportFailCount;//上报总数
        //没有通道返回报告的情况
        if(sendCount==0) sendCount=subSuccCount+subFailCount;
        //最小数量判断
        if(sendCount>0){
            int min_send_num = 0;
            String min_num = config.getSendNumLimit();//发送总数阔值
            // A null or empty limit means 0, so any positive sendCount passes; a non-numeric limit
            // throws from Integer.valueOf.
            if (min_num!=null && !"".equals(min_num)) {
                min_send_num = Integer.valueOf(min_num);
            }
            
            if(sendCount >= min_send_num){
                //当前提交成功率
                int curSubSuccRate = new Double((subSuccCount/(sendCount*1.0))*100).intValue();
                //当前达率
                int curReportSuccRate = new Double((reportSuccCount/(sendCount*1.0))*100).intValue();
                //当前回执接收率:(成功总量+失败总量/提交成功+失败)            
                int curReceiptRate = new Double(((reportSuccCount+reportFailCount)/((subSuccCount+subFailCount)*1.0))*100).intValue(); 
                logger.info(type+","+statdate+"=====>>>spAlarm:spId:"+spId+",subCount:"+sendCount+",subSucc:"+subSuccCount+",subFail:"+subFailCount+",reportCount:"+reportCount+",reportSucc:"+reportSuccCount+",reportFail:"+reportFailCount+",reportSuccRate:"+reportSuccRate+",submitSuccRate:"+submitSuccRate +",curReceiptRate:"+curReceiptRate);
                boolean submitFlag = false;
                boolean arriveFlag = false;
                boolean receiveFlag = false;
                // Only the branch matching type can set its flag, so at most one flag is true per
                // call.
                if (ALARM_DIMENSION_SUBMIT.equals(type)) {
                    //判断连续告警周期
                    if (curSubSuccRate<submitSuccRate) {
                        submit_alarm_cycle = submit_alarm_cycle + 1;
                        if (submit_alarm_cycle>=alarm_cycle) {
                            submitFlag = true;
                            submit_alarm_cycle = 0;
                        }else {
                            logger.info(type+","+spId+",submit连续告警周期:"+alarm_cycle+",当前周期数:"+submit_alarm_cycle);
                        }
                    }else {
                        submit_alarm_cycle = 0;
                    }
                }
                if (ALARM_DIMENSION_ARRIVE.equals(type)) {
                    //判断连续告警周期
                    if (curReportSuccRate<reportSuccRate) {
                        arrive_alarm_cycle = arrive_alarm_cycle + 1;
                        if (arrive_alarm_cycle>=alarm_cycle) {
                            arriveFlag = true;
                            arrive_alarm_cycle = 0;
                        }else {
                            logger.info(type+","+spId+",arrive连续告警周期:"+alarm_cycle+",当前周期数:"+arrive_alarm_cycle);
                        }
                    }else {
                        arrive_alarm_cycle = 0;
                    }
                }
                if (ALARM_DIMENSION_RECEIPT.equals(type)) {
                    //判断连续告警周期
                    if (curReceiptRate<receiptRate) {
                        receipt_alarm_cycle = receipt_alarm_cycle + 1;
                        if (receipt_alarm_cycle>=alarm_cycle) {
                            receiveFlag = true;
                            receipt_alarm_cycle = 0;
                        }else {
                            logger.info(type+","+spId+",receipt连续告警周期:"+alarm_cycle+",当前周期数:"+receipt_alarm_cycle);
                        }
                    }else {
                        receipt_alarm_cycle = 0;
                    }
                }
                
                if((!submitFlag) && (!arriveFlag) && (!receiveFlag)){
                    logger.info(type+","+statdate+":不满足告警条件,企业ID:"+spId+",发送总数:"+sendCount+",提交成功:"+subSuccCount+",提交失败:"+subFailCount+",到达成功:"+reportSuccCount+",到达失败:"+reportFailCount+",阀值:"+reportSuccRate+"%,本轮到达率:"+curReportSuccRate+"%");
                }
                else{
                    try {
                        String today = sdf1.format(new Date());
                        // If the map lacks a key, unboxing the null throws NullPointerException.
                        // The catch below logs it, and no alarm is pushed for that window.
                        Map<String, Long> data = SpSmsArriveAlarmDao.getStatistics(spId, today);
                        long arrive_succ = data.get("arrive_succ");
                        long allnumber = data.get("allnumber");
                        //全天提交量统计
                        int totalRate =0;
                        if (allnumber>0) {
                            totalRate = new Double(arrive_succ/(allnumber*1.0)*100).intValue();
                        }
                        //统计未知数据
                        int unknown = (subSuccCount+subFailCount)-(reportSuccCount+reportFailCount);
                        //未知占比率
                        Integer unknowRate = 0;
                        if ((subSuccCount+subFailCount)>0) {
                            unknowRate = new Double((unknown*1.0)/(subSuccCount+subFailCount)*100).intValue();
                        }
                        
                        logger.info("spId:"+spId+"未知数量:"+unknown);
                        // Each number is passed as a string, with rates already carrying a percent
                        // sign.
                        String alarmContent = getAlarmMsg(config.getAlarmContent(),sendCount+"",subSuccCount+"",subFailCount+"",reportSuccCount+"",reportFailCount+"",curSubSuccRate+"%",curReportSuccRate+"%",totalRate+"%",String.valueOf(unknown),curReceiptRate+"%",unknowRate+"%");
                        //告警原因
                        if(StringUtils.isNotBlank(alarmContent)) alarmContent = alarmContent+" -- 来自"+getAlarmDimension(type)+"维度的告警";
                        Map<String, String> msg = getMsgContent(alarmContent);
                        // The message map is serialized with fastjson and left-pushed onto
                        // alarm_log; a failure here is caught and logged like any other.
                        JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));
                        logger.info(type+",发送告警信息 企业ID:"+spId+", 告警内容:"+msg);
                    } catch (Exception e) {
                        logger.error(type+","+statdate+"=====>>>spAlarm:spId:"+spId+". 告警生成异常！",e);
                    }
                }
            }
            else{
                logger.info(type+","+statdate+":不满足告警条件,企业ID:"+spId+",发送总数:"+sendCount+",最小发送总数限制:"+min_send_num+",提交成功:"+subSuccCount+",本轮未发送");
            }
        }
        else{
            logger.info(type+","+statdate+":不满足告警条件,企业ID:"+spId+",发送总数:"+sendCount+",提交成功:"+subSuccCount+",本轮未发送");
        }
    }
    
    /**
     * Maps a dimension key to its Chinese label, or to an empty string for any other value.
     */
    private String getAlarmDimension(String dimension){
        if(ALARM_DIMENSION_SUBMIT.equals(dimension))return "提交成功率";
        else if (ALARM_DIMENSION_ARRIVE.equals(dimension))return "到达成功率";
        else if (ALARM_DIMENSION_RECEIPT.equals(dimension))return "回执接收率";
        else return "";
    }
    
    public String getAlarmMsg(String alarmContent,String sendCount,String subSuccCount,
            String subFailCount,String reportSuccCount,String reportFailCount,String submitRate,
            String arriveRate,String totalRate,String unknown,String curReceiptRate,String unknowRate) {
        String newMsg = alarmContent;
        // The array order, not the parameter order, decides which placeholder each value fills,
        // because it is matched index by index with Constants.ALARM_PARAMS. ALARM_PARAMS must not
        // have more entries than this array.
        String[] values = {sendCount,subSuccCount,subFailCount,reportSuccCount,reportFailCount,arriveRate,
                submitRate,totalRate,unknown,curReceiptRate,unknowRate};
        for (int i = 0; i < Constants.ALARM_PARAMS.length; i++) {
            String param = Constants.ALARM_PARAMS[i];
            // The contains test checks the original template, but replacements build up on newMsg.
            // replace changes every occurrence, and a null template throws, which stat's catch
            // handles.
            if(alarmContent.contains(param)) newMsg = newMsg.replace(param, values[i]);
        }
        return newMsg;
    }
    /**
     * msgType and alarmType are always "1"; the configured alarm type goes into alarmObjectType,
     * and email and phone come straight from config.
     */
    public Map<String, String> getMsgContent(String message) {
        String alarmType = config.getAlarmType();
        Map<String, String> msg = new HashMap<String, String>();
        msg.put("msgType", "1");
        msg.put("alarmType", "1");
        msg.put("alarmEmail",config.getEmail());
        msg.put("alarmMdn",config.getPhone());
        msg.put("alarmObjectType",alarmType);
        msg.put("alarmContent", message);
        return msg;
    }
    public SpSmsMonitorEntry getConfig() {
        return config;
    }
    /**
     * Swapping the config keeps all tick and cycle counters, so they are compared against the new
     * intervals from their current values.
     */
    public void setConfig(SpSmsMonitorEntry config) {
        this.config = config;
    }
}
