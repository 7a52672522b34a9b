/*
 * Loads the active channel arrive-rate alarm rows and the plain list of channel ids from
 * sms_send_channel_info. Each alarm row is flattened into a string map keyed by the CONFIG_KEYS
 * column labels and indexed by channel id. Both reads open their own connection per call and keep
 * no state between calls. On any exception they log it and return whatever was collected so far,
 * which may be an empty collection but never null.
 */
package cn.com.talrolor.channel.dao;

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
 * Reads the channel arrive-rate alarm settings (alarm_channel_arrive with alarm_flag=1, joined
 * with channel_alarm_config for phone and email) and the list of channels.
 */
public class ChannelArriveAlarmDAO extends BaseDAO {

    /**
     * Row keys of the config map are these column labels. Null rates and windows read as 0, except
     * a null receipt window which reads as 5, a null delay as 5 and a null interval as 1, as in
     * alarm_sp_arrive.
     */
    private static final String CONFIG_KEYS[] = {"channelid", "alarm_type", "alarm_content", "alarm_interval_time",
            "submit_succ_rate", "submit_succ_ratetime", "arrive_succ_rate", "arrive_succ_ratetime",
            "receipt_rate", "receipt_rate_time", "delay_time", "min_num", "phone", "email"};

    /**
     * The left join keeps alarm rows that have no channel_alarm_config entry, and their phone and
     * email come back as null in the map. min_num, alarm_type and alarm_content have no IFNULL
     * default, so they can be null too.
     */
    private static final String selectConfigSql = "select ac.channelid, ac.alarm_type, ac.alarm_content, IFNULL(ac.alarm_interval_time,1) alarm_interval_time,"
            + "IFNULL(ac.submit_succ_rate,0) submit_succ_rate, IFNULL(ac.submit_succ_ratetime,0) submit_succ_ratetime,"
            + "IFNULL(ac.arrive_succ_rate,0) arrive_succ_rate, IFNULL(ac.arrive_succ_ratetime,0) arrive_succ_ratetime,"
            + "IFNULL(ac.receipt_rate,0) receipt_rate, IFNULL(ac.receipt_rate_time,5) receipt_rate_time,"
            + "IFNULL(ac.delay_time,5) delay_time, ac.min_num, ca.phone, ca.email "
            + "from alarm_channel_arrive ac left join channel_alarm_config ca on ac.channelid=ca.channelid where ac.alarm_flag=1";

    private static final String selectChannelSql = "select id from sms_send_channel_info";

    /**
     * Nothing is prepared up front; each query builds its statement when it is called.
     */
    @Override
    public void init() throws SQLException {
    }

    /**
     * 通道到达率告警配置，key为通道ID
     */
    public Map<String, Map<String, String>> getAllChannelConfig() {
        // Keyed by channelid. If two alarm rows share a channel id, the later row in result order
        // replaces the earlier one. A row with a null channelid is stored under the null key,
        // which HashMap allows.
        Map<String, Map<String, String>> res = new HashMap<String, Map<String, String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectConfigSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                // Every value is read with getString, so numeric columns such as submit_succ_rate
                // arrive as text and callers must parse them.
                for (String key : CONFIG_KEYS) {
                    map.put(key, rs.getString(key));
                }
                res.put(map.get("channelid"), map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getAllChannelConfig_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return res;
    }

    /**
     * 所有通道，key为id
     */
    public List<Map<String, String>> getAllChannelList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectChannelSql);
            ResultSet rs = stmt.executeQuery();
            // Each channel becomes a one-entry map under "id", so the list keeps result order and
            // any duplicates the table returns.
            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", rs.getString("id"));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getAllChannelList_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }
}
