/*
 * Supplies the SMS arrival monitor with its alarm settings and with the daily counts it checks
 * them against. getMonitorConfig maps each enabled alarm_sp_arrive row to a SpSmsMonitorEntry. The
 * two static methods return one day's submit and arrival counts: for one sp from sms_sp_summary,
 * or for one channel summed over sms_sp_province_summary. Each method takes its own connection
 * from DbUtil and closes it in finally. Errors are logged, and an empty or partial result is
 * returned instead of an exception.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.SpSmsMonitorEntry;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpSmsArriveAlarmDao extends BaseDAO {
    /**
     * The SQL supplies defaults for unset values: alarm_interval_time 1, delay_time 5,
     * receipt_rate_time 5, and 0 for the rates and rate windows. min_num has no default and may
     * come back null.
     */
    private static final String SELECT_SQL = "SELECT id, sp_id, alarm_type, auto_switch_channel,"
            + "IFNULL(alarm_interval_time,1) alarm_interval_time, alarm_content, " +
            "IFNULL(arrive_succ_ratetime,0)  arrive_succ_ratetime,IFNULL(arrive_succ_rate,0) arrive_succ_rate,"
            + "IFNULL(submit_succ_rateTtme,0) submit_succ_rateTtme,IFNULL(submit_succ_rate,0)  submit_succ_rate,phone,email,IFNULL(delay_time,5) delay_time,"
            + "min_num,"
            + "IFNULL(receipt_rate,0) receipt_rate,IFNULL(receipt_rate_time,5) receipt_rate_time"
            + " FROM alarm_sp_arrive where " 
            + "alarm_flag=1";

    @Override
    public void init() throws SQLException {
    }

    /**
     * Builds one entry per enabled row. A failure mid-scan returns the entries read so far.
     */
    public List<SpSmsMonitorEntry> getMonitorConfig() {
        List<SpSmsMonitorEntry> res = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(SELECT_SQL);

            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()) {
                SpSmsMonitorEntry entry = new SpSmsMonitorEntry();
                long spId = rs.getLong("sp_id");
                entry.setSpId(spId);
                entry.setArriveInterval(rs.getInt("arrive_succ_ratetime"));
                entry.setArriveRate(rs.getInt("arrive_succ_rate"));
                entry.setSubmitInterval(rs.getInt("submit_succ_rateTtme"));
                entry.setSubmitRate(rs.getInt("submit_succ_rate"));
                entry.setDelayTime(rs.getInt("delay_time"));
                entry.setAlarmType(rs.getString("alarm_type"));
                // The alarm cycle is stored from alarm_interval_time, which is 1 when the column
                // is NULL.
                entry.setCycle(rs.getInt("alarm_interval_time"));
                entry.setAlarmContent(rs.getString("alarm_content"));
                entry.setPhone(rs.getString("phone"));
                entry.setEmail(rs.getString("email"));
                // min_num is kept as text, so a NULL column reaches the entry as null rather than
                // 0.
                entry.setSendNumLimit(rs.getString("min_num"));
                entry.setReceiptRate(rs.getInt("receipt_rate"));
                entry.setReceiptRateInterval(rs.getInt("receipt_rate_time"));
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

    /**
     * Returns the counts for one sp on one calendar day. The date must be "yyyy-MM-dd" text for
     * str_to_date. The range is half-open, from midnight of that day up to but not including
     * midnight of the next, so a row stamped exactly at the next midnight is excluded.
     */
    public static Map<String,Long> getStatistics(long spId, String date) {
        Map<String,Long> res = new HashMap<>();
        String sql = "SELECT id, spid,IFNULL(succ,0) succ,IFNULL(fail,0) fail, IFNULL(allnumber,0) allnumber," +
                "IFNULL(arrive_succ,0) arrive_succ,IFNULL(arrive_fail,0) arrive_fail FROM sms_sp_summary WHERE spid=? AND " +
                "stat_time >= str_to_date( ?, '%Y-%m-%d' ) AND stat_time < DATE_ADD( str_to_date( ?, '%Y-%m-%d' ), INTERVAL 1 DAY )";

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setLong(1, spId);
            selectStatement.setString(2, date);
            selectStatement.setString(3, date);

            ResultSet rs = selectStatement.executeQuery();
            // The rows are not summed. Each matching row overwrites the same keys, so the map
            // holds the values of whichever row comes last. No matching rows leaves the map empty,
            // and get then returns null.
            while(rs.next()) {
                res.put("allnumber", rs.getLong("allnumber"));
                res.put("succ", rs.getLong("succ"));
                res.put("fail", rs.getLong("fail"));
                res.put("arrive_succ", rs.getLong("arrive_succ"));
                res.put("arrive_fail", rs.getLong("arrive_fail"));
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
    
    /**
     * Returns one day's counts for a channel, summed over all provinces and sps, using the same
     * half-open day range as getStatistics. Without GROUP BY the aggregate returns one row even
     * when nothing matches. The sums are then NULL, and getLong reads them as 0, so the map holds
     * four zeros.
     */
    public static Map<String,Long> getChannelStatistics(String channelId, String date) {
        Map<String,Long> res = new HashMap<>();
        String sql = "SELECT channelid,sum(IFNULL(submit_succ,0)) succ,sum(IFNULL(submit_fail,0)) fail,sum(IFNULL(arrive_succ,0)) arrive_succ,"
        		+ "sum(IFNULL(arrive_fail,0)) arrive_fail FROM sms_sp_province_summary WHERE channelid=? AND " +
                "stat_time >= str_to_date( ?, '%Y-%m-%d' ) AND stat_time < DATE_ADD( str_to_date( ?, '%Y-%m-%d' ), INTERVAL 1 DAY )";

        Connection conn = null;
        PreparedStatement selectStatement = null;

        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setString(1, channelId);
            selectStatement.setString(2, date);
            selectStatement.setString(3, date);

            ResultSet rs = selectStatement.executeQuery();
            while(rs.next()) {
                // The keys match getStatistics except that there is no "allnumber" here. Succ and
                // fail come from the submit_succ and submit_fail columns.
                res.put("succ", rs.getLong("succ"));
                res.put("fail", rs.getLong("fail"));
                res.put("arrive_succ", rs.getLong("arrive_succ"));
                res.put("arrive_fail", rs.getLong("arrive_fail"));
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            // The statement is closed before the connection. A failure while closing is logged and
            // does not affect the returned map.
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
