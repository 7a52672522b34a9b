/*
 * Serves the channel balance alarm. It reads every channel_balance_alarm row into
 * ChannelBalanceAlarm objects, sums a channel's submitted messages (successes plus failures) since
 * a given day, and appends rows to ALARM_LOG. A separate static reader builds a nested fixed-sign
 * lookup from the sms_sign_bypass rows with status 1. Each method opens and closes its own
 * connection. On failure each logs and falls back to an empty list, zero, false or an empty map,
 * so a caller cannot tell an error from having no data.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.ChannelBalanceAlarm;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Channel balance alarm: settings (channel_balance_alarm), the channel's sends since its initial
 * day (sms_sp_province_summary) and the alarm log. Also loads the fixed-sign channel table
 * (sms_sign_bypass) in the layout SignChannelHandler reads from its file.
 */
public class ChannelBalanceDao extends BaseDAO {

    /**
     * Null balance, enable, alarm_interval, alarm_times and init_value read as 0. init_day is
     * formatted yyyy-MM-dd, the layout getSendCountTotal binds against. alarm_rate, alarm_left and
     * scan_interval keep nulls and are carried as strings.
     */
    private static final String selectConfigSql = "select channel_id, IFNULL(balance,0) balance, IFNULL(enable,0) enable, alarm_rate, alarm_left,"
            + "scan_interval, alarm_type, alarm_content, IFNULL(alarm_interval,0) alarm_interval, IFNULL(alarm_times,0) alarm_times,"
            + "phone, email, DATE_FORMAT(init_day,'%Y-%m-%d') init_day, IFNULL(init_value,0) init_value from channel_balance_alarm";

    /**
     * Each row contributes submit_succ plus submit_fail, with a null taken as 0. The outer IFNULL
     * turns a channel with no matching rows into 0 instead of null. The comparison is >=, so the
     * initial day itself is counted.
     */
    private static final String selectSendCountSql = "select IFNULL(sum(IFNULL(submit_succ,0)+IFNULL(submit_fail,0)),0) total "
            + "from sms_sp_province_summary where channelid=? and stat_time>=str_to_date(?,'%Y-%m-%d')";

    /**
     * The fifth parameter is parsed with the MySQL pattern for yyyy-MM-dd HH:mm:ss; a string in
     * another layout makes str_to_date yield null.
     */
    private static final String insertAlarmSql = "INSERT INTO ALARM_LOG(ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_CONTENT, ALARM_OBJECT, ALARM_TIME) VALUES(?,?,?,?,str_to_date(?,'%Y-%m-%d %H:%i:%s'))";

    /**
     * Only status 1 rows are read. The optional columns default to empty strings, so the joined
     * entry does not contain the text "null" for them. mobile_suffix has no default and is handled
     * in code instead.
     */
    private static final String selectSignSql = "select mobilechannel, sign, mobile_suffix, IFNULL(sign_flag,'') sign_flag, IFNULL(extend_type,0) extend_type,"
            + "IFNULL(domain,'') domain, IFNULL(phones,'') phones, IFNULL(sms_template,'') sms_template from sms_sign_bypass where status=1";

    @Override
    public void init() throws SQLException {
    }

    /**
     * 通道余额告警配置
     */
    public List<ChannelBalanceAlarm> queryChannelBalanceConfigFormDb() {
        List<ChannelBalanceAlarm> list = new ArrayList<ChannelBalanceAlarm>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectConfigSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ChannelBalanceAlarm alarm = new ChannelBalanceAlarm();
                // channel_id has no IFNULL; a SQL NULL would come back from getInt as 0.
                alarm.setChannelId(rs.getInt("channel_id"));
                alarm.setBalance(rs.getLong("balance"));
                alarm.setEnable(rs.getInt("enable"));
                alarm.setAlarmRate(rs.getString("alarm_rate"));
                alarm.setAlarmLeft(rs.getString("alarm_left"));
                alarm.setScanInterval(rs.getString("scan_interval"));
                alarm.setAlarmType(rs.getString("alarm_type"));
                alarm.setAlarmContent(rs.getString("alarm_content"));
                alarm.setAlarmInterval(rs.getInt("alarm_interval"));
                alarm.setAlarmTimes(rs.getInt("alarm_times"));
                alarm.setPhone(rs.getString("phone"));
                alarm.setEmail(rs.getString("email"));
                alarm.setInitDay(rs.getString("init_day"));
                alarm.setInitValue(rs.getLong("init_value"));
                list.add(alarm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("queryChannelBalanceConfigFormDb_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * 通道自 initDay(yyyy-MM-dd) 起的发送总数（提交成功+提交失败）
     */
    public Long getSendCountTotal(Integer channelId, String initDay) {
        // Stays 0 when the query fails or returns no row.
        long total = 0L;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectSendCountSql);
            // setInt unboxes channelId, so a null channelId throws inside the try, and the method
            // logs and returns 0.
            stmt.setInt(1, channelId);
            stmt.setString(2, initDay);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                total = rs.getLong("total");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getSendCountTotal_" + channelId + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return total;
    }

    /**
     * 记录告警日志，time 为 yyyy-MM-dd HH:mm:ss
     */
    public boolean saveAlarmInfo(String alarmType, String objectType, String content, String time, String target) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(insertAlarmSql);
            stmt.setString(1, alarmType);
            stmt.setString(2, objectType);
            stmt.setString(3, content);
            // Parameters are bound in column order, not argument order: target goes to
            // ALARM_OBJECT at index 4 and time to ALARM_TIME at index 5.
            stmt.setString(4, target);
            stmt.setString(5, time);
            // True when the insert added a row; any exception falls through to the false after the
            // finally block.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("saveAlarmInfo_" + content + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }

    /**
     * 固签通道：移动通道ID -> 签名 -> "移动后缀,后缀标识,扩展类型,域名,手机号,用户后缀,短信模板" 列表。
     * 固签表没有用户后缀，该项为空。
     */
    public static Map<String, Map<String, List<String>>> getSignChannel() {
        // Only the outer map is a ConcurrentHashMap; the inner sign maps and lists are a plain
        // HashMap and ArrayList.
        Map<String, Map<String, List<String>>> channelMap = new ConcurrentHashMap<String, Map<String, List<String>>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectSignSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String mobileChannelId = rs.getString("mobilechannel");
                String words = rs.getString("sign");
                // Rows without a channel id or sign are skipped; a null key would make
                // ConcurrentHashMap.put throw.
                if (mobileChannelId == null || "".equals(mobileChannelId) || words == null || "".equals(words)) {
                    continue;
                }
                String suffix = rs.getString("mobile_suffix");
                if (suffix == null) {
                    suffix = "";
                }
                // Builds the seven-field comma string, where the empty sixth field stands for the
                // user suffix the sign table lacks. Example: suffix 01, flag 1, type 0 and an
                // empty domain, phones and template give "01,1,0,,,,".
                String entry = suffix + "," + rs.getString("sign_flag") + "," + rs.getString("extend_type") + ","
                        + rs.getString("domain") + "," + rs.getString("phones") + ",," + rs.getString("sms_template");
                // Entries are grouped first by channel and then by sign, created on first sight.
                // Several rows with the same pair accumulate in one list in result order.
                Map<String, List<String>> signMap = channelMap.get(mobileChannelId);
                if (signMap == null) {
                    signMap = new HashMap<String, List<String>>();
                    channelMap.put(mobileChannelId, signMap);
                }
                List<String> signList = signMap.get(words);
                if (signList == null) {
                    signList = new ArrayList<String>();
                    signMap.put(words, signList);
                }
                signList.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getSignChannel_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return channelMap;
    }
}
