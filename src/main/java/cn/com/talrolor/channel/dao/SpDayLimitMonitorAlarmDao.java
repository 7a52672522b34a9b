/*
 * Loads the enabled daily-limit alarm settings (alarm_flag=1) from alarm_day_limit, one
 * DayLimitMonitorEntry per sp. Each entry carries the alarm type and content, the phone and email
 * recipients, and the check interval. A connection is taken from DbUtil per call and closed in
 * finally. On error the returned list holds only the rows read before the failure.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.DayLimitMonitorEntry;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SpDayLimitMonitorAlarmDao extends BaseDAO {
    /**
     * IFNULL maps a missing alarm_interval_time to 0. The other columns are passed through as
     * stored and may be null.
     */
    private static final String SELECT_SQL = "SELECT id, sp_id, alarm_content, " +
            "alarm_type,IFNULL(alarm_interval_time,0)   alarm_interval_time,phone,email FROM alarm_day_limit where " +
            "alarm_flag=1";
    @Override
    public void init() throws SQLException {
    }
    public List<DayLimitMonitorEntry> getDayLimitMonitorConfig() {
        List<DayLimitMonitorEntry> res = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);

            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()) {
                DayLimitMonitorEntry entry = new DayLimitMonitorEntry();
                long spId = rs.getLong("sp_id");
                entry.setSpId(spId);

                entry.setAlarmType(rs.getString("alarm_type"));
                entry.setAlarmContent(rs.getString("alarm_content"));
                entry.setPhone(rs.getString("phone"));
                entry.setEmail(rs.getString("email"));
                // The alarm interval becomes the entry's day-limit interval, and it is 0 when
                // unset.
                entry.setDayLimitInterval(rs.getInt("alarm_interval_time"));
                res.add(entry);
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e.getMessage(), e);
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
