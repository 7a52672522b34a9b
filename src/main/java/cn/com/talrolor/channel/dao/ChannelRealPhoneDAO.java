/*
 * Reads every sms_send_channel_info row into a map from channel id to its is_real_phone flag, with
 * a null flag read as "0". On failure it logs and returns what was read so far.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-channel real-phone flag: "1" means successful reports of the channel feed the real-phone
 * pool.
 */
public class ChannelRealPhoneDAO {
    /**
     * Declared here because this class does not extend BaseDAO.
     */
    private static Logger logger = LoggerFactory.getLogger(ChannelRealPhoneDAO.class);

    private static final String selectSql = "select id, IFNULL(is_real_phone,0) is_real_phone from sms_send_channel_info";

    /**
     * 通道ID -> 是否采集实号(1是)
     */
    public Map<String, String> getChannelRealPhone() {
        Map<String, String> map = new HashMap<String, String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Values are text such as "0" or "1"; a repeated id keeps the flag of the last row
                // read.
                map.put(rs.getString("id"), rs.getString("is_real_phone"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getChannelRealPhone_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return map;
    }
}
