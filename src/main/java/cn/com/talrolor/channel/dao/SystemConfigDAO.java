/*
 * Looks up key/value settings and template id mappings over JDBC, opening a DbUtil connection per
 * call and releasing it in finally. In the two map methods, null means no connection or a caught
 * exception, while an empty map means nothing matched. The single-key lookup returns null in both
 * cases.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统设置DAO
 */
public class SystemConfigDAO {

    private final Logger logger = LoggerFactory.getLogger(SystemConfigDAO.class);


    /**
     * 根据config_key 获取相应的参数
     * @param configKey  参数key
     * @return  参数值
     * */
    public String getSystemConfig(String configKey) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = DbUtil.getConnection();

            if (Objects.isNull(connection)) {
                logger.error("get connection failed, configKey: {}", configKey);
                return null;
            }

            String sql = "select value from sms_system_config where config_key = ?";
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, configKey);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (resultSet.next()) {
                String value = resultSet.getString("value");

                return value;
            }
        } catch (Exception e) {

            logger.error("get system config exception, configKey: {}", configKey, e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }

        // Reached both when no row matches and after a caught exception, so a null result alone
        // does not show which happened.
        return null;
    }


    /**
     * 根据config_key 获取相应的参数(批量)
     * @param configKeys  参数key 集合
     * @return  参数值
     * */
    public Map<String, String> getSystemConfig(List<String> configKeys) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = DbUtil.getConnection();

            if (Objects.isNull(connection)) {
                logger.error("get connection failed, configKey: {}", JSONObject.toJSON(configKeys));
                return null;
            }

            // Builds one placeholder per key, so three keys give "?,?,?". This keeps the IN clause
            // in step with the bind loop below, which sets parameters 1 to size in list order.
            String joinStr = String.join(",", Collections.nCopies(configKeys.size(), "?"));

            String sql = "select config_key,value from sms_system_config where config_key in ("+joinStr+")";

            preparedStatement = connection.prepareStatement(sql);

            for (int i = 0; i < configKeys.size(); i++) {
                preparedStatement.setString(i+1, configKeys.get(i));
            }

            ResultSet resultSet = preparedStatement.executeQuery();

            Map<String, String> map = new HashMap<>();

            while (resultSet.next()) {
                String config_key = resultSet.getString("config_key");
                String value = resultSet.getString("value");

                // Keys with no row are absent from the map, and a key listed twice in configKeys
                // still yields one entry.
                map.put(config_key, value);
            }

            return map;
        } catch (Exception e) {

            logger.error("get system config exception, configKey: {}", JSONObject.toJSON(configKeys), e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }

        return null;
    }

    /**
     * Maps each remote template to its local template id, keyed as spid_remoteId_channelId, and
     * skips rows whose local_id is -1. Because the join is a LEFT JOIN, a remote row with no local
     * match produces a key beginning with "null_" through string concatenation. When two rows form
     * the same key, the later row overwrites the earlier one.
     */
    public Map<String, String> getAimRemoteConfig() {
        Connection connection = null;
        PreparedStatement preparedStatement = null;

        try {
            connection = DbUtil.getConnection();

            if (Objects.isNull(connection)) {
                // Unlike the config lookups, a missing connection here is not logged.
                return null;
            }

            String sql = "SELECT km.local_id,km.remote_id,km.channel_id ,kl.spid FROM kp_template_remote km LEFT JOIN aim_template_local kl ON km.local_id = kl.id  WHERE local_id != -1";

            preparedStatement = connection.prepareStatement(sql);
            ResultSet resultSet = preparedStatement.executeQuery();

            Map<String, String> map = new HashMap<>();

            while (resultSet.next()) {
               String localId = resultSet.getString(1);
               String remoteId = resultSet.getString(2);
               String channelId = resultSet.getString(3);
                String spId = resultSet.getString(4);
               String config_key = spId+"_"+remoteId+"_"+channelId;
               map.put(config_key, localId);
            }

            return map;
        } catch (Exception e) {

            logger.error("get system config exception:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }

        return null;
    }
}
