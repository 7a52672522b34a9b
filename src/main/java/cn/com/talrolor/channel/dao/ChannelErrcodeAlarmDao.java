/*
 * Reads channel error-code alarm settings and error-code descriptions with plain queries, each on
 * its own connection closed in finally. Failures are printed, logged and swallowed, so callers get
 * whatever was read before the failure, possibly an empty list or map, rather than an exception.
 * The inherited insert cycle is not used, and init() is empty.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.AlarmChannelErrcode;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 渠道错误码报警
 */
public class ChannelErrcodeAlarmDao extends BaseDAO {

    /**
     * Only rows with alarm_flag = 1 are read. The left join keeps alarms with no
     * channel_alarm_config row; their phone and email then read as null.
     */
    private final static String SELECT_SQL = "select ac.id, ac.channelid, ac.errcode, ac.alarm_type, ac.alarm_content, ac.alarm_interval_time,"
                                             + "ca.phone,ca.email from alarm_channel_errcode ac left join channel_alarm_config ca on ac.channelid=ca.channelid where ac.alarm_flag=1";
	
	/**
	 * The supplier column is matched against the channel id passed in.
	 */
	private final static String SELECT_ERRCODE_SQL = "select reason, process_mode from sms_err_code where supplier = ? and errcode = ?";

    @Override
    public void init() throws SQLException {

    }

    /**
     * 获得通道错误码报警数据
     */
    public List<AlarmChannelErrcode> getAlarmChannelErrConfig() {
        List<AlarmChannelErrcode> res = new ArrayList<AlarmChannelErrcode>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                String errcode = "";
                errcode = rs.getString("errcode");
                AlarmChannelErrcode entry = new AlarmChannelErrcode();
                entry.setErrcode(errcode);
                entry.setAlarmContent(rs.getString("alarm_content"));
                // getInt returns 0 when channelid or alarm_interval_time is SQL NULL.
                entry.setChannelId(rs.getInt("channelid"));
                entry.setAlarmIntervalTime(rs.getInt("alarm_interval_time"));
                entry.setAlarmType(rs.getString("alarm_type"));
                entry.setEmail(rs.getString("email"));
                entry.setPhone(rs.getString("phone"));
                res.add(entry);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	logger.error(ex.getMessage(), ex);
        } finally {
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
    
    /**
     * Maps each reason to its process_mode for the given supplier and error code. If several rows
     * share a reason, the last one read wins. The map is empty when nothing matches or the query
     * fails first.
     */
    public Map<String,String> getErrcodeReason(String channelid,String errcode) {
    	Map<String,String> retMap = new HashMap<String,String>();
    	 Connection conn = null;
         PreparedStatement selectStatement = null;
         try {
             conn = DbUtil.getConnection();
             selectStatement = conn.prepareStatement(SELECT_ERRCODE_SQL);
             selectStatement.setString(1, channelid);
             selectStatement.setString(2, errcode);
             ResultSet rs = selectStatement.executeQuery();
             while (rs.next()) {
            	 retMap.put(rs.getString("reason"),rs.getString("process_mode"));
             }
         } catch (Exception ex) {
         	ex.printStackTrace();
         	logger.error(ex.getMessage(), ex);
         } finally {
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
        return retMap;
    }

}
