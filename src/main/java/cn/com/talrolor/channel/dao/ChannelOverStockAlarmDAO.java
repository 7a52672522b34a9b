/*
 * Loads every enabled channel backlog alarm, with the channel's alarm email and phone, into a map
 * keyed by channel id. Uses its own connection and leaves init() empty.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ChannelOverStockAlarmDAO extends BaseDAO {

    /**
     * 所有有效的
     */
    private final static String selectSqlCode = "select ac.id,ac.channel_id,ac.alarm_queue_size,ac.alarm_object_type,"
                                                + "ac.alarm_interval_time,ac.alarm_content,ac.alarm_flag,ac.data_scan_time,ca.email,ca.phone "
                                                + "from alarm_channel_queue_size ac left join channel_alarm_config ca on ac.channel_id=ca.channelid where alarm_flag=1";

    @Override
    public void init() throws SQLException {

    }

    /**
     * 返回所有渠道堆积预警配置
     */
    public Map<String, AlarmPaOverStock> getAllPaOverStockAlarms() {
        // Keyed by String.valueOf(channel_id); when several rows share a channel, the last row
        // read replaces earlier ones. A NULL channel_id reads as 0 and is keyed "0".
        Map<String, AlarmPaOverStock> res = new HashMap<String, AlarmPaOverStock>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(selectSqlCode);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                int channelId = 0;
                AlarmPaOverStock alarmPaOverStock = new AlarmPaOverStock();
                channelId = rs.getInt("channel_id");
                alarmPaOverStock.setId(rs.getInt("id"));
                alarmPaOverStock.setChannelId(channelId);
                alarmPaOverStock.setAlarmQueueSize(rs.getInt("alarm_queue_size"));
                alarmPaOverStock.setAlarmObjectType(rs.getString("alarm_object_type"));
                alarmPaOverStock.setAlarmIntervalTime(rs.getInt("alarm_interval_time"));
                alarmPaOverStock.setAlarmContent(rs.getString("alarm_content"));
                alarmPaOverStock.setDataScanTime(rs.getString("data_scan_time"));
                alarmPaOverStock.setEmail(rs.getString("email"));
                alarmPaOverStock.setPhone(rs.getString("phone"));
                res.put(String.valueOf(channelId), alarmPaOverStock);
            }
        } catch (Exception ex) {
        	// The failure is printed and logged, and the map built so far is still returned.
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

}
