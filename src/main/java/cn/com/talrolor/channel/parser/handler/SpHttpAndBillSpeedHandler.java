/*
 * Background thread that, once a second, turns per-second HTTP request and bill counts kept in
 * Redis into rows of the sms_http_bill_speed table. process pops a time tag from the
 * http_bill_time list. A tag equal to the current second is parked in TIME_LIST, and any other tag
 * goes straight to execute. execute reads the rq_ and bl_ hashes for that second and inserts one
 * row per enterprise. excuteList then hands parked tags to execute once their second is no longer
 * current.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpHttpAndBillSpeedHandler extends Thread {
    private final Logger logger = LoggerFactory.getLogger(SpHttpAndBillSpeedHandler.class);
    
    //存放关于redis读取的信息的key
    public static final String HTTP_BILL_TIME_KEY = "http_bill_time";
    //存放具体的发送与提交速度的key的前缀，后接时间 yyMMddHHmmss
    public static final String HTTP_REQUEST_KEY_PREFIX = "rq_";
    public static final String BILL_KEY_PREFIX = "bl_";
    
    private static final FastDateFormat FULL_DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final FastDateFormat MONITOR_DATE_FORMATTER = FastDateFormat.getInstance("HH:mm:ss");
    private static final SimpleDateFormat PARSE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final FastDateFormat SHORT_DATE_FORMATTER = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * Static, so parked tags are shared by every instance of this thread; the contains check in
     * process keeps duplicates out.
     */
    private static final LinkedList<String> TIME_LIST = new LinkedList<String>();

    @Override
    public void run() {
        while (true) {
            process();
            try {
                // An interrupt is only printed, and the loop keeps running.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void process(){
    	// rpop returns null on an empty list; in that case only the parked tags are checked.
    	String time = JedisUtil.rpop(HTTP_BILL_TIME_KEY);
        try {
			// Cutting the first two characters of yyyyMMddHHmmss gives yyMMddHHmmss, the form the
			// tags use, so equals compares like with like.
			String currentDate = SHORT_DATE_FORMATTER.format(new Date()).substring(2);
			if(time !=null && time.length()>0){
				if(currentDate.equals(time)){
				    if (!TIME_LIST.contains(time)) {
				        TIME_LIST.add(time);
				    }
				}else{
				    execute(time);
				}
			}
			//处理list中已不是当前时间的时间点
			excuteList(currentDate);
		} catch (Exception e) {
			// A tag that fails in execute has already been popped, so it is not read again.
			logger.error("获取企业发送速度参数异常:"+e.getMessage(),e);
		}
    }

    private void excuteList(String currentDate) throws ParseException {
        // The loop runs over the size taken at the start, so a tag re-added with addLast is seen
        // once per call and the loop ends.
        int size = TIME_LIST.size();
        // 遍历大小 依次判断是否已不是当前时间
        for (int i=0; i<size; i++) {
            String lastTime = TIME_LIST.poll();
            if (lastTime != null) {
                if (!lastTime.equals(currentDate)) {
                    execute(lastTime);
                }else {
                    TIME_LIST.addLast(lastTime);
                }
            }
        }
    }

    private void execute(String time) throws ParseException {
        logger.info("http spees execute task:" + time);
        // Prefixing "20" restores a four-digit year for yyyyMMddHHmmss parsing; monitorTime keeps
        // only HH:mm:ss of that second.
        Date parse = PARSE_DATE_FORMATTER.parse("20" + time);
        String monitorTime = MONITOR_DATE_FORMATTER.format(parse);
        String createTime = FULL_DATE_FORMATTER.format(parse);
        
        Map<String, String> httpData = JedisUtil.hgetAll(HTTP_REQUEST_KEY_PREFIX + time);
        Map<String, String> billData = JedisUtil.hgetAll(BILL_KEY_PREFIX+time);
        
        // Nothing is written unless both hashes are non-null, and an enterprise present only in
        // the bill hash gets no row.
        if (httpData != null && billData != null) {
        	
        	for(Map.Entry<String, String> entry : httpData.entrySet()) {
        		String spId = entry.getKey();
        		
                Integer httpSpeed = Integer.parseInt(entry.getValue());
                //由于有可能没有，所以null值转换为0
                Integer billSize = billData.get(spId) == null ? 0 : Integer.parseInt(billData.get(spId));
                // Example: rq_ maps 1001 to "50" and bl_ has no 1001, so the row gets http_speed
                // 50 and bill_speed 0.
                createHttpSpeedRecord(spId, httpSpeed, billSize, monitorTime, createTime);
        	}
        }
    }
    
    private void createHttpSpeedRecord(String spId, Integer httpData, Integer billData, String monitorTime,String createTime){
    	Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            conn = DbUtil.getConnection();
            String sql = "Insert Into sms_http_bill_speed (monitor_time, http_speed, bill_speed, create_time, sp_id) values (?, ?, ?, ?, ?)";
            // With no connection the row is skipped without logging.
            if (null != conn) {
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, monitorTime);
                preparedStatement.setInt(2, httpData);
                preparedStatement.setInt(3, billData);
                preparedStatement.setString(4, createTime);
                preparedStatement.setString(5, spId);
                preparedStatement.executeUpdate();
            }
        } catch (Exception e) {
            // Failures are logged per enterprise, so execute carries on with the remaining ones.
            logger.error("创建企业发送速度数据异常,spId:"+spId+",时间:"+createTime+","+e.getMessage(), e);
        } finally {
            if (null != preparedStatement) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
