/*
 * Loads the enabled API SMS alarm settings (alarm_flag=1) from alarm_sp_api into one
 * ApiSmsMonitorEntry per sp. In the SQL, IFNULL turns each missing numeric setting into 0. The
 * receipt interval comes from no_send_time when that value is non-zero. Otherwise it is resolved
 * from the time-window schedule in no_send_time_json against the current local time. On any
 * exception the error is logged and the entries built so far are returned.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.ApiSmsMonitorEntry;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

public class SpApiSmsMonitorAlarmDao extends BaseDAO {
    private static final String SELECT_SQL = "SELECT id, sp_id, alarm_content, IFNULL(no_send_time,0) no_send_time," +
            " IFNULL(submit_succ_ratetime,0) submit_succ_ratetime, IFNULL(submit_succ_rate,0) submit_succ_rate, audit_num_type," +
            "IFNULL(audit_num_rate,0)  audit_num_rate,IFNULL(audit_num_time,0)   audit_num_time,IFNULL(audit_num,0)  audit_num," +
            " alarm_type,IFNULL(alarm_num,0)   alarm_num,IFNULL(alarm_interval_time,0)   alarm_interval_time,phone,email,no_send_time_json FROM alarm_sp_api where " +
            "alarm_flag=1";
    /**
     * This is a date immediately followed by hour and minute with no separator. It matches
     * LocalDate.now() text concatenated with an "HH:mm" value such as "08:30".
     */
    private static final String pattern = "yyyy-MM-ddHH:mm";
    @Override
    public void init() throws SQLException {
    }
    /**
     * Returns one entry per enabled row. The list is empty if the query fails before the first
     * row.
     */
    public List<ApiSmsMonitorEntry> getApiMonitorConfig() {//api不回执预警时间
        List<ApiSmsMonitorEntry> res = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        
        try {
            // Any failure here, including an unusable connection, is caught below and leaves the
            // result list empty.
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);

            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()) {
                ApiSmsMonitorEntry entry = new ApiSmsMonitorEntry();
                long spId = rs.getLong("sp_id");
                entry.setSpId(spId);
                int no_send_time = rs.getInt("no_send_time");
                // A NULL column was already turned into 0 by IFNULL, so both NULL and 0 fall
                // through to the JSON schedule.
                if(no_send_time==0){
                    String json= rs.getString("no_send_time_json");
                    // The current time is formatted with the pattern and parsed back, which drops
                    // seconds. A window ending at 09:05 therefore still matches at 09:05:59.
                    if(StringUtils.isNotBlank(json)){
                        //json 格式为 [{"defaultInterval": 5},
                        //{"interval": 5,"sTime": "08:30","eTime": "09:05"},
                        //{"interval": 10,"sTime": "10:35","eTime": "12:05"}]
                        //前面的元素在 defaultInterval 非 0 之前都当作默认值读取
                        long currentTimestamp=DateUtils.parseDate(DateFormatUtils.format(new Date(), pattern),new String[]{pattern}).getTime();
                        JSONArray jsonArray = JSONArray.parseArray(json);
                        Integer defaultInterval=0;
                        for(int i=0;i<jsonArray.size();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Take the example schedule above. Element 0 sets defaultInterval to
                            // 5, and later elements are then treated as windows. At 10:40 the
                            // third element matches and no_send_time becomes 10. At 09:30 nothing
                            // matches and the default of 5 is used.
                            if(defaultInterval==0){
                                defaultInterval=null==jsonObject.getInteger("defaultInterval")?0:jsonObject.getInteger("defaultInterval");
                                continue;
                            }
                            Integer interval =jsonObject.getInteger("interval");
                            // Window bounds are anchored to today's date and are inclusive at both
                            // ends. A window whose sTime is later than its eTime can never match.
                            long sTimestamp=DateUtils.parseDate(LocalDate.now()+jsonObject.getString("sTime"),new String[]{pattern}).getTime();
                            long eTimestamp=DateUtils.parseDate(LocalDate.now()+jsonObject.getString("eTime"),new String[]{pattern}).getTime();
                            if(currentTimestamp>=sTimestamp && currentTimestamp<=eTimestamp){
                                // An element without "interval" fails on unboxing here, which ends
                                // the whole load through the catch block.
                                no_send_time=interval;
                                break;
                            }
                        }
                        // A value of 0 here means no window matched, or the matching window had
                        // interval 0. In either case the default is used, which is itself 0 if no
                        // element gave one.
                        no_send_time=no_send_time==0?defaultInterval:no_send_time;
                    }

                }
                // The resolved interval is logged for each sp so the chosen window can be checked.
                logger.info(spId+",revInterval--no_send_time:"+no_send_time);
                entry.setRevInterval(no_send_time);//回执时长
                entry.setSucRateInterval(rs.getInt("submit_succ_ratetime"));//发送成功时长
                entry.setSucRate(rs.getInt("submit_succ_rate"));
                entry.setAuditType(rs.getString("audit_num_type"));
                entry.setAudInterval(rs.getInt("audit_num_time"));
                entry.setAuditRate(rs.getInt("audit_num_rate"));
                entry.setAuditNo(rs.getInt("audit_num"));
                entry.setAlarmType(rs.getString("alarm_type"));                
                entry.setAlarmContent(rs.getString("alarm_content"));
                entry.setPhone(rs.getString("phone"));
                entry.setEmail(rs.getString("email"));
                res.add(entry);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            // The statement is closed before the connection. Errors while closing are only logged.
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
            	 e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }

        return res;
    }
}
